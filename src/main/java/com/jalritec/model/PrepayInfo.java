/*
 * Describes one payment channel offered for an order: its channel key, title and icon.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A payment channel offered for an order.
 */
public class PrepayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The fields keep snake-case names and have getters only.
     */
    private String pay_channel;
    private String title;
    private String icon;

    public String getPay_channel() {
        return pay_channel;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
