/*
 * Holds one VIP privilege as read, with only getters: a title and an image URL.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A privilege of VIP members.
 */
public class VIPPrerogativeEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String img_url;

    public String getTitle() {
        return title;
    }

    public String getImg_url() {
        return img_url;
    }
}
