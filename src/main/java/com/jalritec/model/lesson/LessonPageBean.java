package com.jalritec.model.lesson;

import java.io.Serializable;

/**
 * A page of the works to make a lesson from.
 */
public class LessonPageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String url;
    public String count;
}
