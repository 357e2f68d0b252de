/*
 * Holds one advertisement as read from the server, as private fields with getters.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * An advertisement (banner) of a screen, as the server sends it; banner is an attachment id.
 */
public class AdvertiseEntity implements Serializable {
    /**
     * An explicit serialVersionUID keeps serialized objects readable after compatible edits to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String ad_id;
    private String title;
    private String description;
    private String banner;
    private String link;
    private String position;

    public String getAd_id() {
        return ad_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBanner() {
        return banner;
    }

    /**
     * The only setter here, so banner can be replaced after the object is filled; every other
     * field has a getter only.
     */
    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getLink() {
        return link;
    }

    public String getPosition() {
        return position;
    }
}
