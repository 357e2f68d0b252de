/*
 * Handles callbacks from the Baidu push SDK. A successful bind posts the app's registration data
 * to the server through uploadPushToken. A notification tap opens the loading activity with a
 * "toPlan" action and the link taken from the custom content. The same tap may first pull instant
 * messages when the push targets the logged-in user. The other callbacks do nothing or only log.
 */
package com.jalritec.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.MusicPlatformManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.yixia.camera.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiDuPushMSGReceiver extends PushMessageReceiver {

    /**
     * 调用PushManager.startWork后，sdk将对push
     * server发起绑定请求，这个过程是异步的。绑定请求的结果通过onBind返回。 如果您需要用单播推送，需要把这里获取的channel
     * id和user id上传到应用server中，再调用server接口用channel id和user id给单个手机或者用户推送。
     *
     * @param context
     *            BroadcastReceiver的执行Context
     * @param errorCode
     *            绑定接口返回值，0 - 成功
     * @param appid
     *            应用id。errorCode非0时为null
     * @param userId
     *            应用user id。errorCode非0时为null
     * @param channelId
     *            应用channel id。errorCode非0时为null
     * @param requestId
     *            向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        // A failed bind (non-zero errorCode) has no app id to upload.
        if (errorCode == 0) {
            // The empty string becomes the apnsTag field of the upload.
            uploadPushToken(appid, userId, channelId, "");
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context
     *            上下文
     * @param message
     *            推送的消息
     * @param customContentString
     *            自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String d = String.format("onNotificationClicked: \ntitle = %s\ndescription = %s\ncustomContentString = %s", title, description, customContentString);
        Log.d("BaiDuPush", d);

        // 响应用户点击通知栏消息的广播
        Intent clickIntent = new Intent(context, PFLoadingActivity.class);
        // The action and the localLink extra are the values the loading activity receives from a
        // tapped notification.
        clickIntent.setAction("toPlan");
        clickIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A receiver context has no task of its own, so a new-task flag is needed to start an
        // activity from it.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Stays null when there is no custom content or parsing fails, and becomes an empty string
        // when params has no local_link.
        String localLink = null;

        if (!TextUtils.isEmpty(customContentString)) {
            try {
                JSONObject customJson =  new JSONObject(customContentString);
                // optJSONObject returns null when params is absent; the calls on it then throw
                // NullPointerException, which the catch below absorbs.
                JSONObject params = customJson.optJSONObject("params");

                AccountInfoManager accountManager = AccountInfoManager.sharedManager();
                if (accountManager.isUserLogined()) {
                    // Missing keys count as 0. For example, a push with user_id 42 and is_pull_im
                    // 1 for logged-in user 42 triggers a message pull, but the same push for user
                    // 7 does not.
                    boolean isMine = params.optInt("user_id", 0) == accountManager.loginUserId();
                    boolean pullIM = params.optInt("is_pull_im", 0) == 1;
                    if (isMine && pullIM) {
                        MusicPlatformManager.pullMessage();
                    }
                }

                localLink = params.optString("local_link", "");
            } catch (Exception e) {
                // Catching Exception covers both bad JSON and a missing params object, and the
                // activity is still started afterwards.
                e.printStackTrace();
            }
        }
        clickIntent.putExtra("localLink", localLink);

        context.startActivity(clickIntent);
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        String d = String.format("onNotificationArrived: \ntitle = %s\ndescription = %s\ncustomContentString = %s", title, description, customContentString);
        Log.d("BaiDuPush", d);
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags
     *            设置成功的tag
     * @param failTags
     *            设置失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags
     *            成功删除的tag
     * @param failTags
     *            删除失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示列举tag成功；非0表示失败。
     * @param tags
     *            当前应用设置的所有tag。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }


    /**
     * Posts the push registration for the current user, along with app and device details, to the
     * token upload URL. The server's reply is ignored.
     */
    public void uploadPushToken(String appId, String baeUserId, String baeChannelId,  String token) {
        String url = PFInterface.tokenUploadUrl();

        JSONObject putParams = new JSONObject();
        try {
            // If any put throws, the catch below only logs it, and the fields added before it are
            // still posted.
            putParams.put("userId", AccountInfoManager.sharedManager().loginUserId());
            putParams.put("bid", MusicApplication.getInstance().getPackageName());
            putParams.put("bvrs", MusicApplication.getInstance().getAppVersion());
            putParams.put("deviceToken", "token");
            putParams.put("osType", "Android");
            putParams.put("osVersion", MusicApplication.getInstance().getOsVersion());
            putParams.put("deviceType", MusicApplication.getInstance().getDeviceType());
            putParams.put("language", MusicApplication.getInstance().getLanguage());
            putParams.put("apnsTag", token);

            // baidu push sdk
            putParams.put("baeAppId", Integer.valueOf(appId).intValue());
            putParams.put("baeChannelId", baeChannelId);
            putParams.put("baeUserId", baeUserId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String tag = "freshRequestTag";
        RoboSpiceManager.getInstance().startPostRequest(null,
                url,
                putParams.toString(),
                tag,
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                    }
                });
    }
}
