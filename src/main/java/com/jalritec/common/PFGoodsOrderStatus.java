/*
 * Maps goods order status strings to constants that carry a display label and a text color
 * resource. isRemarkable and isCancelable decide which actions a status allows. isRemarkable also
 * compares a timestamp with ServerTimeSync's server time, so an unpaid order stops qualifying once
 * that time has passed.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

public enum PFGoodsOrderStatus {
    ORDER("ORDER"),
    PAID("PAID"),
    REFUNDING("REFUNDING"),
    REFUNDED("REFUNDED"),
    SENT("SENT"),
    CANCELED("CANCELED"),
    CLOSED("CLOSED"),
    FINISHED("FINISHED"),
    NULL("NULL");

    private String name;

    public String getName() {
        return name;
    }

    /**
     * ORDER is red and PAID green; every other constant, NULL included, uses black_light.
     */
    public int getColorRes() {
        int result = R.color.black_light;
        switch (this) {
            case ORDER:
                result = R.color.state_red;
                break;
            case PAID:
                result = R.color.state_green;
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        // NULL keeps the empty label.
        String result = "";
        switch (this) {
            case ORDER:
                result = "未付款";
                break;
            case PAID:
                result = "等待发货";
                break;
            case REFUNDING:
                result = "退款中";
                break;
            case REFUNDED:
                result = "已退款";
                break;
            case SENT:
                result = "已发货";
                break;
            case CANCELED:
                result = "已取消";
                break;
            case CLOSED:
                result = "已关闭";
                break;
            case FINISHED:
                result = "交易完成";
                break;
        }
        return result;
    }

    private PFGoodsOrderStatus(String name) {
        this.name = name;
    }

    /**
     * ORDER qualifies only while the timestamp is not before current server time, PAID always
     * qualifies, and every other constant returns false. E.g. ORDER with a timestamp one second in
     * the past gives false.
     */
    public boolean isRemarkable(long timestamp) {
        boolean expired = timestamp < ServerTimeSync.currentServerTime();
        boolean result = true;
        if (name.equals("ORDER")) {
            result = !expired;
        } else if (name.equals("ACCEPTED") || name.equalsIgnoreCase("PAID")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Among the constants, only ORDER returns true.
     */
    public boolean isCancelable() {
        boolean result = false;
        if (name.equals("ORDER") || name.equals("ACCEPTED")) {
            result = true;
        }
        return result;
    }

    /**
     * Case-sensitive match; status must be non-null, since equals is called on it. Unknown text
     * gives NULL.
     */
    public static PFGoodsOrderStatus ValueOf(String status) {
        if (status.equals("ORDER")) {
            return ORDER;
        } else if (status.equals("PAID")) {
            return PAID;
        } else if (status.equals("REFUNDING")) {
            return REFUNDING;
        } else if (status.equals("REFUNDED")) {
            return REFUNDED;
        } else if (status.equals("SENT")) {
            return SENT;
        } else if (status.equals("CANCELED")) {
            return CANCELED;
        } else if (status.equals("CLOSED")) {
            return CLOSED;
        } else if (status.equals("FINISHED")) {
            return FINISHED;
        } else {
            return NULL;
        }
    }
}
