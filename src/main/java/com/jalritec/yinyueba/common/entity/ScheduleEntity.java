/*
 * Plain data holder for a schedule's id, title, cycle, difficulty tag, purchase value and optional
 * learning record; it performs no checks of its own.
 */
package com.jalritec.yinyueba.common.entity;

/**
 * 课表。record 是当前用户的学习记录，未定制（没有记录）时为 null。
 */
public class ScheduleEntity {

    private long id;
    private String title;
    // 课程周期
    private String cycle;
    // 课程难度
    private String difficulty_tag;
    // 是否已购买（会员），大于 0 为已购买
    private int purchased;
    /**
     * Null means there is no record, so callers must check it before reading progress.
     */
    private Record record;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getDifficulty_tag() {
        return difficulty_tag;
    }

    public void setDifficulty_tag(String difficulty_tag) {
        this.difficulty_tag = difficulty_tag;
    }

    /**
     * Returns the raw value: any value above 0 counts as purchased, so 0 and negative values both
     * mean not purchased.
     */
    public int getPurchased() {
        return purchased;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * 课表学习记录
     */
    public static class Record {
        /**
         * This is the record's own id, separate from the schedule id.
         */
        private long id;
        // 学习进度百分比 0..100
        private int progress_percentage;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getProgress_percentage() {
            return progress_percentage;
        }

        public void setProgress_percentage(int progress_percentage) {
            this.progress_percentage = progress_percentage;
        }
    }
}
