package com.jalritec.model;

import java.io.Serializable;
import java.util.List;

/**
 * A lesson tag; its filters are added to the filter dialog while it is selected.
 */
public class TagEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private List<LessonFilterEntity> filters;
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<LessonFilterEntity> getFilters() {
        return filters;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
