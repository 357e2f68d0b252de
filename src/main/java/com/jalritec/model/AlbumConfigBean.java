package com.jalritec.model;

import java.io.Serializable;

/**
 * Limits for making an album, from the system configuration.
 */
public class AlbumConfigBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int musicMax;
    public int priceMin;
    public int priceMax;
    public String[] difficultyTags;
}
