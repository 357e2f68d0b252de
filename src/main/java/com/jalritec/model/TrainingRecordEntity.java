/*
 * Holds one training session as read, with only getters: its creation time, its duration and the
 * event it belongs to, so its values come from deserialization.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * A training session of the user.
 */
public class TrainingRecordEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String create_time;
    private int duration;
    private DynamicEventEntity event;

    public String getCreate_time() {
        return create_time;
    }

    public int getDuration() {
        return duration;
    }

    public DynamicEventEntity getEvent() {
        return event;
    }
}
