/*
 * Plain data holder for a schedule filter tag: its id, name, next-level title and target schedule
 * id, set and read through accessors.
 */
package com.jalritec.yinyueba.common.entity;

/**
 * 课表筛选标签（乐器等）。schedule_id 大于 0 时标签直接对应一个课表，否则继续下一级筛选。
 */
public class ScheduleTagEntity {

    private long id;
    private String name;
    // 下一级筛选页的标题
    private String sub_title;
    private long schedule_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    /**
     * A value of 0 or below means the tag leads to another filter level rather than to a schedule.
     */
    public long getSchedule_id() {
        return schedule_id;
    }

    public void setSchedule_id(long schedule_id) {
        this.schedule_id = schedule_id;
    }
}
