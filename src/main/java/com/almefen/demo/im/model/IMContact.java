package com.almefen.demo.im.model;

/**
 * A chat contact: its IM account and the user data JSON that holds its profile under that
 * account.
 */
public class IMContact {
    private final String account;
    private final String userData;

    public IMContact(String account, String userData) {
        this.account = account;
        this.userData = userData;
    }

    public String getAccount() {
        return account;
    }

    public String getUserData() {
        return userData;
    }
}
