/*
 * Stand-in for Baidu push (not served). A push service can't be reached from here, so this is a
 * plain stand-in: it binds to no push channel and so never reports a bind; pushed messages and
 * notification clicks reach the app's PushMessageReceiver as broadcasts (see
 * PushMessageReceiver).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";

    public static void startWork(Context context, int loginType, String key) {
        Log.i(TAG, "push service not reachable; no push channel bound for key " + key);
    }

    /** Location-based pushes need the push channel too, so there is nothing to switch on. */
    public static void enableLbs(Context context) {
    }
}
