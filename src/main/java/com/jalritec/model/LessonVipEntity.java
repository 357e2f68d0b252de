package com.jalritec.model;

import java.io.Serializable;

/**
 * The VIP offer shown in a lesson: description, button text and the plan.
 */
public class LessonVipEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String description;
    private String btn;
    private VIPInfoEntity item;

    public String getDescription() {
        return description;
    }

    public String getBtn() {
        return btn;
    }

    public VIPInfoEntity getItem() {
        return item;
    }
}
