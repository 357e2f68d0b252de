package com.jalritec.model.im;

/**
 * The "link_info" object of a link message: the page it opens, its title and description, and the
 * attachment id of its icon.
 */
public class LinkInfo {
    private String url;
    private String title;
    private String description;
    private String icon;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }
}
