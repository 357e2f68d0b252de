package com.jalritec.model;

import java.io.Serializable;

/**
 * A row of the lesson list: type "template" carries a SectionBean, other types an AlbumBean.
 */
public class LessonEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private Object data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
