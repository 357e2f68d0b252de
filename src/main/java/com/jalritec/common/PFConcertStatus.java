/*
 * Maps concert status strings from the server to constants. Each constant has a display label, a
 * badge background drawable and an always-white text color. ValueOf turns null or unknown text
 * into NULL. isOrderable checks the status and compares a given timestamp with ServerTimeSync's
 * server clock.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

public enum PFConcertStatus {
    FINANCING("FINANCING"),
    FAILED("FAILED"),
    SUCCESSFUL("SUCCESSFUL"),
    FINISHED("FINISHED"),
    NULL("NULL");

    private String name;

    public String getName() {
        return name;
    }

    public int getColorRes() {
        return R.color.white;
    }

    public int getBackgroundRes() {
        // FAILED and NULL both end up with the gray badge.
        int result = R.drawable.shape_status_gray_bg;
        switch (this) {
            case FINANCING:
                result = R.drawable.shape_status_blue_bg;
                break;
            case FAILED:
                result = R.drawable.shape_status_gray_bg;
                break;
            case SUCCESSFUL:
                result = R.drawable.shape_status_red_bg;
                break;
            case FINISHED:
                result = R.drawable.shape_status_green_bg;
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        // NULL keeps the empty label.
        String result = "";
        switch (this) {
            case FINANCING:
                result = "筹资中";
                break;
            case FAILED:
                result = "失败";
                break;
            case SUCCESSFUL:
                result = "成功";
                break;
            case FINISHED:
                result = "已结束";
                break;
        }
        return result;
    }

    private PFConcertStatus(String name) {
        this.name = name;
    }

    /**
     * Only FINANCING and FAILED can be orderable, and only while the timestamp is not before
     * current server time; a timestamp equal to it still counts.
     */
    public boolean isOrderable(long timestamp) {
        boolean expired = timestamp < ServerTimeSync.currentServerTime();
        boolean result = false;
        if (name.equals("FINANCING") || name.equals("FAILED")) {
            result = !expired;
        }
        return result;
    }

    /**
     * Exact, case-sensitive match; e.g. "financing" gives NULL.
     */
    public static PFConcertStatus ValueOf(String status) {
        if (status == null) return NULL;

        if (status.equals("FINANCING")) {
            return FINANCING;
        } else if (status.equals("FAILED")) {
            return FAILED;
        } else if (status.equals("SUCCESSFUL")) {
            return SUCCESSFUL;
        } else if (status.equals("FINISHED")) {
            return FINISHED;
        } else {
            return NULL;
        }
    }
}
