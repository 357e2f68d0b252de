/*
 * Stand-in for the AppPickImageV3 photo picker library (not served by any registry here): ScreenUtils,
 * written from the app's callers.
 */
package com.chinark.apppickimagev3.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size of the device, read once by init.
 */
public class ScreenUtils {
    private static int screenWidth;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
    }

    /** Width in pixels; 0 before init. */
    public static int getScreenWidth() {
        return screenWidth;
    }
}
