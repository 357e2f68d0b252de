package com.jalritec.model;

import java.io.Serializable;

/**
 * A topic as listed: id and cover attachment id.
 */
public class TopicEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String cover;

    public long getId() {
        return id;
    }

    public String getCover() {
        return cover;
    }
}
