/*
 * Starts the push SDK with the app key from AppSettings, then switches on its location-based
 * notifications.
 */
package com.jalritec.push;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.zennerel.appconfig.AppSettings;

public class PushHelper {
    public static void startPush(Context context) {
        PushManager.startWork(context, 0, AppSettings.appKey);
        // 打开LBS定位的通知开关
        PushManager.enableLbs(context);
    }
}
