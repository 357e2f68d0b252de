/*
 * Plain data holder for one lesson of a schedule: its id, title, day number and learned flag, read
 * and written through getters and setters.
 */
package com.jalritec.yinyueba.common.entity;

import java.io.Serializable;

/**
 * 课表中的一节课（作品）。Gson 按服务器字段名填充；可序列化，以便整天的列表放进 Bundle/Intent。
 */
public class ScheduleCreationEntity implements Serializable {
    /**
     * A fixed version id keeps serialized copies readable after compatible changes to this class's
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private long music_id;
    private String title;
    // 第几天的课程
    private int day;
    // 是否已学习
    private boolean viewed;

    public long getMusic_id() {
        return music_id;
    }

    public void setMusic_id(long music_id) {
        this.music_id = music_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
