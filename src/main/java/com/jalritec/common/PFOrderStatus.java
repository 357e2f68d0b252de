/*
 * Order states, each with a wire name, a display color and a Chinese label, plus checks on which
 * actions each state allows. ValueOf maps a server string to a constant by exact match and falls
 * back to NULL for anything unknown. isRemarkable also compares an order's start time with the
 * server clock from ServerTimeSync.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

/**
    * 功能描述：  订单状态
    */
public enum PFOrderStatus {
    ORDER("ORDER"),//订单提交，未确认
    ACCEPTED("ACCEPTED"),//已接单，进行中
    REJECTED("REJECTED"),//已拒绝
    PAID("PAID"),//已付款
    FINISHED("FINISHED"),//订单完成
    CANCELED("CANCELED"),//已取消
    NULL("NULL");
    private String name;
    public String getName(){
        return name;
    }

    public int getColorRes(){
        // ORDER is red, ACCEPTED and PAID are green, and every other state, NULL included, keeps
        // black_light.
        int res = R.color.black_light;
        switch (this){
            case ORDER:
                res = R.color.state_red;
                break;
            case ACCEPTED:
            case PAID:
                res = R.color.state_green;
                break;
        }
        return res;
    }
    
    @Override
    public String toString() {
        // NULL keeps the empty string, and REJECTED and CANCELED share the same label.
        String result = "";
        switch (this){
            case ORDER:
                result = "需要确认";
                break;
            case ACCEPTED:
                result = "进行中";
                break;
            case PAID:
                result = "已支付";
                break;
            case REJECTED:
                result = "已取消";
                break;
            case FINISHED:
                result = "已完成";
                break;
            case CANCELED:
                result = "已取消";
                break;
        }
        return result;
    }

    PFOrderStatus(String name){
        this.name = name;
    }

    public boolean isRemarkable(long startTimestamp){
        // The order counts as overdue when its start time is before the current server time. For
        // ORDER, a start 1000 ms in the past returns false and a future start returns true.
        // ACCEPTED and PAID return true whatever the time, and every other state returns false.
        boolean overdue = startTimestamp < ServerTimeSync.currentServerTime();
        if(name.equals(ORDER.getName())){
            return !overdue;
        }else if(name.equals(ACCEPTED.getName())
                ||name.equalsIgnoreCase(PAID.getName())){
            return true;
        }
        return false;
    }

    public boolean isCancelable(){
        // Only ORDER and ACCEPTED can be cancelled.
        return name.equals(ORDER.getName())||name.equals(ACCEPTED.getName());
    }

    /**
     * Matching is case-sensitive, so "paid" yields NULL, and a null argument throws
     * NullPointerException from name.equals. Unlike Enum.valueOf, an unknown name returns NULL
     * instead of throwing.
     */
    public static PFOrderStatus ValueOf(String name){
        PFOrderStatus result = NULL;
        if(name.equals(ORDER.getName())){
            result = ORDER;
        }else if(name.equals(ACCEPTED.getName())){
            result = ACCEPTED;
        }else if(name.equals(REJECTED.getName())){
            result = REJECTED;
        }else if(name.equals(PAID.getName())){
            result = PAID;
        }else if(name.equals(FINISHED.getName())){
            result = FINISHED;
        }else if(name.equals(CANCELED.getName())){
            result = CANCELED;
        }
        return result;
    }
}
