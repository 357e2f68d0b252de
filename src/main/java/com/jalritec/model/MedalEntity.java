package com.jalritec.model;

import java.io.Serializable;

/**
 * A medal shown beside a user.
 */
public class MedalEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String icon_url;

    public String getIcon_url() {
        return icon_url;
    }
}
