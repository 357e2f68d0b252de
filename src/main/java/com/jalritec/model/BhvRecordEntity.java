/*
 * Holds one activity record of the user, with its text, image, link and creation time kept as
 * strings.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A record of the user's lesson activity (learned, bought).
 */
public class BhvRecordEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String detail;
    private String img_url;
    private String link;
    private String create_time;
    /**
     * The only numeric field: price is a double that stays 0 when unset, unlike the string prices
     * of the album beans.
     */
    private double price;

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getLink() {
        return link;
    }

    public String getCreate_time() {
        return create_time;
    }

    public double getPrice() {
        return price;
    }
}
