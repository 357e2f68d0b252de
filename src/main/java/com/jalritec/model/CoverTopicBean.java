package com.jalritec.model;

import java.io.Serializable;

/**
 * The topic shown on top of a list screen: title, detail, cover attachment id and link.
 */
public class CoverTopicBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String detail;
    private String cover;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getCover() {
        return cover;
    }

    public String getLink() {
        return link;
    }
}
