/*
 * Stand-in for Baidu push (not served): the receiver that the app extends. It turns the push
 * broadcasts (actions below, extras as named in the constants) into calls of its callbacks.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";

    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_ERROR_CODE = "error_msg";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_FAIL_TAGS = "fail_tags";
    public static final String EXTRA_MESSAGE = "message_string";
    public static final String EXTRA_TITLE = "notification_title";
    public static final String EXTRA_CONTENT = "notification_content";
    public static final String EXTRA_CUSTOM_CONTENT = "extra_extra_custom_content";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationArrived(context, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra(EXTRA_METHOD);
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            // In the Baidu SDK, onBind follows PushManager.startWork. Here it runs only when a
            // method_bind broadcast reaches this receiver, and this stub's PushManager sends none.
            if ("method_bind".equals(method)) {
                onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID),
                        intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
            } else if ("method_unbind".equals(method)) {
                onUnbind(context, errorCode, requestId);
            } else if ("method_set_tags".equals(method)) {
                onSetTags(context, errorCode, list(intent, EXTRA_TAGS), list(intent, EXTRA_FAIL_TAGS), requestId);
            } else if ("method_del_tags".equals(method)) {
                onDelTags(context, errorCode, list(intent, EXTRA_TAGS), list(intent, EXTRA_FAIL_TAGS), requestId);
            } else if ("method_list_tags".equals(method)) {
                onListTags(context, errorCode, list(intent, EXTRA_TAGS), requestId);
            }
        }
    }

    private static List<String> list(Intent intent, String key) {
        ArrayList<String> values = intent.getStringArrayListExtra(key);
        return values == null ? new ArrayList<String>() : values;
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
                                String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
                                   String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
                                   String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);
}
