/*
 * Shows short toasts; showToast only forwards to show.
 */
package com.jalritec.yinyueba.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时提示
 */
public class ToastUtils {

    public static void show(Context context, String message) {
        if (context == null) {
            return;
        }
        // Prefers the application context, so the toast holds no reference to an activity; a null
        // context is ignored and nothing is shown.
        Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        show(context, message);
    }
}
