/*
 * Sends a picture as a group text message in two stages off the calling thread. sendPicture checks
 * and parses the picture and user JSON, removes the user's picture field, and queues a task on a
 * pool of two threads. The task uploads the local file, writes the returned attachment id into the
 * picture JSON in place of the local path, and sends that JSON as the message body. Outcomes are
 * written to the local message database under the id sendPicture returned, and failures are also
 * broadcast with an error code.
 */
package com.jalritec.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.jalritec.model.im.ImageInfo;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.PFPublishActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.ui.CCPHelper;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPictureMessageSender {
    private static PFPictureMessageSender instance;

    /**
     * Lazily created shared instance, so every sender shares the same two-thread pool.
     */
    public static PFPictureMessageSender getInstance() {
        if(instance == null) {
            instance = new PFPictureMessageSender();
        }
        return instance;
    }


    /**
     * At most two uploads run at the same time; further tasks wait in the pool's queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(2);


    public void submit(SenderTask task) {
        // The Thread object only serves as a Runnable here. The pool calls its run(), which calls
        // the task's run().
        executor.execute(new Thread(task));
    }

    public String sendPicture(Context context, String toGroupId, String pictureInfo, String userInfo) {


        // The local id is the database's generated id with the current millis appended as text. It
        // is returned to the caller and is the key for later database updates and broadcasts.
        String messageId = IMDatabaseManager.generateMessageId() + System.currentTimeMillis();
        String path = null;
        String width = null;
        String height = null;
        Gson gson = new Gson();
        if(pictureInfo != null) {
            try {
                JSONObject picture = new JSONObject(pictureInfo);
                JSONObject info = picture.getJSONObject("img_info");
                // Only path, width and height are taken from img_info. Width and height are turned
                // into strings, so 640 becomes "640".
                ImageInfo imageInfo = gson.fromJson(info.toString(), ImageInfo.class);
                path = imageInfo.getPath();
                width = "" + imageInfo.getWidth();
                height = "" + imageInfo.getHeight();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("PFPictureMessageSender", "parame error: " + pictureInfo);
            messageId = null;
        }

        // A null return means nothing was queued. Any missing argument, or a picture without a
        // path, ends here.
        if(toGroupId == null || userInfo == null || messageId == null || path == null || pictureInfo == null) {
            Log.i("PFPictureMessageSender", "parame error: ");
            messageId = null;
        } else {
            // 去掉userInfo的picture.
            try {
                // A userInfo that is not valid JSON is sent unchanged; only a parsed object loses
                // its picture key.
                JSONObject object = new JSONObject(userInfo);
                if(object.has("picture")) {
                    object.remove("picture");
                    userInfo = object.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            SenderBean bean = new SenderBean();
            bean.groupId = toGroupId;
            bean.userData = userInfo;
            bean.pictureData = pictureInfo;
            bean.messageId = messageId;
            bean.path = path;
            bean.width = width;
            bean.height = height;
            SenderTask task = new SenderTask(context, bean);
            submit(task);
        }

        return messageId;
    }


    static class SenderBean {
        String messageId;
        String groupId;
        String userData;
        String pictureData;
        String path;
        String width;
        String height;
        /**
         * Rewrites img_info so the uploaded id replaces the local path. On a JSON error
         * pictureData stays exactly as it was.
         */
        public void updateAttachmentId(String id) {
            try {
                JSONObject pictureObject = new JSONObject(pictureData);
                JSONObject img_info = pictureObject.getJSONObject("img_info");
                img_info.put("id", id);

                if(img_info.has("path")) {
                    img_info.remove("path");
                }
                pictureObject.remove("img_info");
                pictureObject.put("img_info", img_info);
                pictureData = pictureObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static class SenderTask implements Runnable {



        private Context context;
        SenderBean bean;
        public SenderTask(Context context, SenderBean bean) {
            this.bean = bean;
            this.context = context;
        }

        private UploadManager uploadManager;

        int attachmentId;
        /**
         * Runs on a pool thread. put returns before the upload ends, and the completion handler
         * carries on to sendMessage.
         */
        void uploadPicture() {
            UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
            Log.i("qiniu", "workImagePath = " + bean.path);
            String token = QiniuTokenProvider.getImageUploadToken();
            File file = new File(bean.path);
            if (file.exists()) {
                Log.i("qiniu", "record File Exists");
            }
            // The whole file is read into memory and uploaded without a key.
            byte[] imageData = PFPublishActivity.readFileBytes(file);
            uploadManager = CommonUtils2.createUploadManager(context);
            uploadManager.put(imageData, null, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                    Log.i("qiniu", respInfo.toString());
                    if (respInfo.isOK()) {
                        Log.i("qiniu", jsonData.toString());
                        // The response's id field must parse as an integer before it is written
                        // back as text, so "1234" becomes 1234 and then "1234".
                        attachmentId = Integer.valueOf(jsonData.optString("id"));
                        bean.updateAttachmentId("" + attachmentId);
                        sendMessage();
                    } else {
                        // This upload failure and the send failure in sendMessage are told apart
                        // by error code, 733 here and 706 there. Both set the stored state to 2.
                        notifySendResult(bean.messageId, 733);
                        try {
                            IMDatabaseManager.getInstance().updateMessageState(bean.messageId, 2);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, options);
        }

        void sendMessage() {
            ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
            message.setTo(bean.groupId);
            message.setUserData(bean.userData);
            ECTextMessageBody body = new ECTextMessageBody(bean.pictureData);
            message.setBody(body);
            // A non-null id means the chat manager accepted the message. The local record, found
            // by the generated id, is given that id through updateMessageContent.
            String sentId = ECDevice.getECChatManager().sendMessage(message, CCPHelper.getInstance());
            if(sentId != null) {
                try {
                    IMDatabaseManager.getInstance().updateMessageContent(bean.messageId, sentId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                notifySendResult(bean.messageId, 706);
                try {
                    IMDatabaseManager.getInstance().updateMessageState(bean.messageId, 2);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        void notifySendResult(String messageId, int error) {
            // Receivers match this action string and read errorCode and messageId. This class
            // broadcasts only failures.
            Intent broadcast = new Intent("NOTIFICATION_PICUTRE_MESSAGE");
            broadcast.putExtra("errorCode", error);
            broadcast.putExtra("messageId", messageId);
            MusicApplication.getInstance().sendBroadcast(broadcast);
        }

        @Override
        public void run() {
            // Only starts the upload; the message itself is sent from the upload's completion
            // handler.
            uploadPicture();
        }
    }
}
