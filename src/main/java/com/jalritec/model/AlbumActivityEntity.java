package com.jalritec.model;

import java.io.Serializable;

/**
 * The welfare activity of an album: button text, description and link.
 */
public class AlbumActivityEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String btn;
    private String description;
    private String link;

    public String getBtn() {
        return btn;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }
}
