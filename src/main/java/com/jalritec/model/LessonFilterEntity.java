package com.jalritec.model;

import java.io.Serializable;
import java.util.List;

/**
 * A filter group of the lesson list: its query key, title, type ("check" for multiple choice) and tags.
 */
public class LessonFilterEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String title;
    private String type;
    private List<TagEntity> tags;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<TagEntity> getTags() {
        return tags;
    }
}
