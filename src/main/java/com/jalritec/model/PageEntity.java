package com.jalritec.model;

import java.io.Serializable;

/**
 * A page of a list: the URL of the next page and whether there is one.
 */
public class PageEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    public boolean next;

    public String getUrl() {
        return url;
    }

    public boolean hasNext() {
        return next;
    }
}
