package com.jalritec.model;

import java.io.Serializable;

/**
 * An event attached to a work or a talk: icon, text and link.
 */
public class DynamicEventEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String icon_url;
    private String content;
    private String link;

    public String getIcon_url() {
        return icon_url;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }
}
