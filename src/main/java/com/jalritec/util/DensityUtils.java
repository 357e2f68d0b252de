/*
 * Static helpers with one piece of shared state, lastClickTime, which isFastClick updates;
 * CommonUtils.isFastClick calls the same method, so both use one guard.
 */
package com.jalritec.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * dp/px conversion, screen size, soft keyboard and double-tap guard.
 */
public class DensityUtils {

    /** Taps closer together than this (ms) count as one. */
    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * Starts at 0, so the first call is accepted; it is updated only when a tap is accepted.
     */
    private static long lastClickTime;

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel; 10 dp at density
        // 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * dp2px, dipToPx and dpToPx all return exactly what dip2px does.
     */
    public static int dp2px(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    public static int dipToPx(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    public static int dpToPx(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // Fills the fresh metrics from the default display; without a WindowManager, the
            // resources' metrics are used instead.
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * True when the previous call was less than FAST_CLICK_INTERVAL ago, so the caller drops the tap.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // With a tap accepted at 1000 ms, a call at 1400 is dropped and leaves the time unchanged,
        // while a call at 1600 is accepted and stores 1600.
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Focus comes first so that the keyboard is shown for this view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Hides the keyboard of the window the view belongs to, whichever view has focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
