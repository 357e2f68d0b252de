/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): sends and receives IM messages
 * through the in-process cloud of ECDevice, records voice clips with the microphone and fetches
 * attachments from where the cloud keeps them (a local path). A group's members are those the app's
 * server (setting app.server) holds for the group, as the server registers its groups with the cloud.
 */
package com.yuntongxun.ecsdk;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int total, int progress);
    }

    public interface OnRecordTimeoutListener {
        /** The clip reached the longest allowed length and recording stopped. */
        void onRecordingTimeOut(long duration);

        void onRecordingAmplitude(double amplitude);
    }

    public interface OnStopVoiceRecordingListener {
        void onRecordingComplete();
    }

    /** Longest voice clip, in milliseconds. */
    private static final long MAX_RECORD_MILLIS = 60000;
    private static final String FILE_NAME_KEY = "?fileName=";

    /** Messages kept by the cloud for accounts not logged in here, by account. */
    private static final Map<String, List<ECMessage>> waiting = new HashMap<String, List<ECMessage>>();

    /** The last message id given: ids are numbers that grow with each message sent. */
    private static long lastMsgId;

    private MediaRecorder recorder;
    private ECVoiceMessageBody recordingBody;
    private long recordStart;

    ECChatManager() {
    }

    static synchronized List<ECMessage> takeWaiting(String account) {
        List<ECMessage> list = waiting.remove(account);
        return list == null ? new ArrayList<ECMessage>() : list;
    }

    private static synchronized void keep(String account, ECMessage message) {
        List<ECMessage> list = waiting.get(account);
        if (list == null) {
            list = new ArrayList<ECMessage>();
            waiting.put(account, list);
        }
        list.add(message);
    }

    /**
     * Returns the message id, or null when nobody is logged in or the message has no addressee.
     * The result arrives at the listener; the addressee gets the message when logged in here, or
     * at its next login.
     */
    public String sendMessage(final ECMessage message, final OnSendMessageListener listener) {
        final String me = ECDevice.currentUser();
        if (me == null || message == null || TextUtils.isEmpty(message.getTo())) {
            return null;
        }
        String msgId;
        synchronized (ECChatManager.class) {
            lastMsgId = Math.max(lastMsgId + 1, System.currentTimeMillis() * 1000);
            msgId = String.valueOf(lastMsgId);
        }
        message.setMsgId(msgId);
        message.setForm(me);
        message.setNickName(me);
        message.setSessionId(message.getTo());
        message.setMsgTime(System.currentTimeMillis());

        ECError result = new ECError(200, "success");
        if (message.getBody() instanceof ECFileMessageBody) {
            ECFileMessageBody file = (ECFileMessageBody) message.getBody();
            if (file.getLocalUrl() != null && new File(file.getLocalUrl()).isFile()) {
                file.setRemoteUrl(file.getLocalUrl() + FILE_NAME_KEY + file.getFileName());
            } else {
                result = new ECError(170003, "attachment not found");
            }
        }
        final ECError error = result;
        if (error.errorCode == 200 && message.getTo().startsWith("g")) {
            sendToGroup(message, me, listener);
            return msgId;
        }
        if (error.errorCode == 200) {
            final ECMessage delivered = message.copyFor(me);
            if (message.getTo().equals(me)) {
                final ECInitParams login = ECDevice.login;
                ECDevice.post(new Runnable() {
                    @Override
                    public void run() {
                        if (login != null && login == ECDevice.login && login.chatReceiveListener != null) {
                            login.chatReceiveListener.OnReceivedMessage(delivered);
                        }
                    }
                });
            } else {
                keep(message.getTo(), delivered);
            }
        }
        if (listener != null) {
            ECDevice.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSendMessageComplete(error, message);
                }
            });
        }
        return msgId;
    }

    /**
     * A group message (group ids start with "g"): each member but the sender gets a copy in the
     * group's conversation, then the sender hears the result.
     */
    private static void sendToGroup(final ECMessage message, final String me, final OnSendMessageListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray found = null;
                String root = System.getProperty("app.server", "http://127.0.0.1:8089").replaceAll("/+$", "");
                try (InputStream in = new URL(root + "/service/im/group/members?id="
                        + URLEncoder.encode(message.getTo(), "UTF-8")).openStream()) {
                    found = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("members");
                } catch (Exception e) {
                    // the cloud knows no such group
                }
                final JSONArray members = found;
                ECDevice.post(new Runnable() {
                    @Override
                    public void run() {
                        ECInitParams login = ECDevice.login;
                        for (int i = 0; members != null && i < members.length(); i++) {
                            String member = members.optString(i);
                            if (member.equals(me)) {
                                continue;
                            }
                            // a member who logged in here meanwhile gets it now, the others at their login
                            if (login != null && member.equals(login.userid)) {
                                if (login.chatReceiveListener != null) {
                                    login.chatReceiveListener.OnReceivedMessage(message.copyFor(message.getTo()));
                                }
                            } else {
                                keep(member, message.copyFor(message.getTo()));
                            }
                        }
                        if (listener != null) {
                            listener.onSendMessageComplete(members != null ? new ECError(200, "success")
                                    : new ECError(170005, "group not found"), message);
                        }
                    }
                });
            }
        }).start();
    }

    /** Copies the attachment from where the cloud keeps it to the body's local URL. */
    public void downloadMediaMessage(final ECMessage message, final OnDownloadMessageListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ECError error;
                try {
                    ECFileMessageBody body = (ECFileMessageBody) message.getBody();
                    String remote = body.getRemoteUrl();
                    int key = remote.indexOf(FILE_NAME_KEY);
                    File from = new File(key >= 0 ? remote.substring(0, key) : remote);
                    File to = new File(body.getLocalUrl());
                    if (!from.getCanonicalPath().equals(to.getCanonicalPath())) {
                        copy(from, to, message.getMsgId(), listener);
                    } else if (!from.isFile()) {
                        throw new IOException("missing " + from);
                    }
                    error = new ECError(200, "success");
                } catch (Exception e) {
                    error = new ECError(170011, "download failed: " + e.getMessage());
                }
                final ECError result = error;
                ECDevice.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDownloadMessageComplete(result, message);
                        }
                    }
                });
            }
        }).start();
    }

    private static void copy(File from, File to, final String msgId, final OnDownloadMessageListener listener)
            throws IOException {
        File dir = to.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        final int total = (int) from.length();
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    final int progress = done;
                    if (listener != null) {
                        ECDevice.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(msgId, total, progress);
                            }
                        });
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Records from the microphone into the body's file (AMR), reporting the loudness every 100 ms
     * and stopping by itself after 60 seconds.
     */
    public void startVoiceRecording(ECVoiceMessageBody body, final OnRecordTimeoutListener listener) {
        stopRecorder();
        File file = new File(body.getLocalUrl());
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(file.getAbsolutePath());
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            mr.release();
            throw new IllegalStateException("voice recording failed", e);
        }
        recorder = mr;
        recordingBody = body;
        recordStart = SystemClock.elapsedRealtime();
        final MediaRecorder current = mr;
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (recorder != current) {
                    return;
                }
                long elapsed = SystemClock.elapsedRealtime() - recordStart;
                if (elapsed >= MAX_RECORD_MILLIS) {
                    stopRecorder();
                    if (listener != null) {
                        listener.onRecordingTimeOut(elapsed);
                    }
                    return;
                }
                if (listener != null) {
                    int amplitude = 0;
                    try {
                        amplitude = current.getMaxAmplitude();
                    } catch (Exception e) {
                        // the recorder stopped meanwhile
                    }
                    listener.onRecordingAmplitude(amplitude);
                }
                ECDevice.postDelayed(this, 100);
            }
        });
    }

    /** Stops the recording; the file is complete when the listener hears of it. */
    public void stopVoiceRecording(OnStopVoiceRecordingListener listener) {
        stopRecorder();
        if (listener != null) {
            listener.onRecordingComplete();
        }
    }

    private void stopRecorder() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (Exception e) {
            // stopped right after starting: nothing was recorded
        }
        recorder.release();
        recorder = null;
        if (recordingBody != null) {
            recordingBody.setDuration((int) ((SystemClock.elapsedRealtime() - recordStart) / 1000));
            recordingBody = null;
        }
    }

    void release() {
        stopRecorder();
    }
}
