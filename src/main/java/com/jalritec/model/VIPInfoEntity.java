/*
 * Holds one VIP plan as read, with only getters: id, title, details, icon, price and link.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A VIP plan that can be bought.
 */
public class VIPInfoEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String title;
    private String details;
    private String icon;
    /**
     * The price is kept as a String, so it is shown as given and never parsed or checked here.
     */
    private String rmb;
    private String link;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getIcon() {
        return icon;
    }

    public String getRmb() {
        return rmb;
    }

    public String getLink() {
        return link;
    }
}
