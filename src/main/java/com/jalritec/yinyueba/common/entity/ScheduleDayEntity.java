/*
 * Plain holder for a schedule day; only getDatas adds behaviour beyond storing fields.
 */
package com.jalritec.yinyueba.common.entity;

import java.util.ArrayList;

/**
 * 课表中的一天：第几天和当天的课程。selected 只是界面状态（当前选中的日期），服务器不下发。
 */
public class ScheduleDayEntity {

    private int day;
    private ArrayList<ScheduleCreationEntity> datas;
    private boolean selected;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * 当天的课程，服务器未下发时为空列表。
     */
    public ArrayList<ScheduleCreationEntity> getDatas() {
        // The created list is stored, so lessons added through the returned list stay on this day;
        // after setDatas(null), the next call creates a fresh empty list.
        if (datas == null) {
            datas = new ArrayList<>();
        }
        return datas;
    }

    public void setDatas(ArrayList<ScheduleCreationEntity> datas) {
        this.datas = datas;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
