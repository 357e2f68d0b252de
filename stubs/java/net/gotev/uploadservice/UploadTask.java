/*
 * Stand-in for gotev's android-upload-service as this app uses it (not served): a multipart
 * upload over HttpURLConnection on a background thread, with a progress notification, reporting
 * progress, errors and completion through a broadcast that UploadServiceBroadcastReceiver turns
 * into callbacks.
 */
package net.gotev.uploadservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends one multipart upload, one upload at a time, and broadcasts its status. */
class UploadTask implements Runnable {
    private static final String TAG = "UploadTask";
    private static final String CHANNEL_ID = "upload";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String LINE_END = "\r\n";
    /**
     * Runs uploads one at a time on a single worker thread. The library's upload service runs
     * several uploads at once on a thread pool.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** A file field of the upload. */
    static class FilePart {
        final File file;
        final String parameterName;
        final String fileName;
        final String contentType;

        FilePart(File file, String parameterName, String fileName, String contentType) {
            this.file = file;
            this.parameterName = parameterName;
            this.fileName = fileName;
            this.contentType = TextUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
        }
    }

    private final Context context;
    private final String uploadId;
    private final String url;
    private final Map<String, String> headers;
    private final List<String[]> parameters;
    private final List<FilePart> files;
    private final UploadNotificationConfig notificationConfig;
    private final int maxRetries;
    private final int notificationId;
    private final String boundary = "-------UploadService" + System.currentTimeMillis();
    private int lastProgress = -1;

    UploadTask(Context context, String uploadId, String url, Map<String, String> headers,
            List<String[]> parameters, List<FilePart> files, UploadNotificationConfig notificationConfig,
            int maxRetries) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
        this.headers = headers;
        this.parameters = parameters;
        this.files = files;
        this.notificationConfig = notificationConfig;
        this.maxRetries = Math.max(0, maxRetries);
        this.notificationId = uploadId == null ? 0 : uploadId.hashCode();
    }

    static void start(UploadTask task) {
        EXECUTOR.execute(task);
    }

    @Override
    public void run() {
        Exception failure = null;
        // Tries again straight after each failed attempt, up to maxRetries more times. The library
        // waits between retries, with a delay that grows after each failure.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                send();
                return;
            } catch (IOException e) {
                Log.w(TAG, "upload " + uploadId + " attempt " + (attempt + 1) + " failed", e);
                failure = e;
            }
        }
        notifyDone(false);
        Intent intent = status(UploadServiceBroadcastReceiver.STATUS_ERROR);
        intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_EXCEPTION, failure);
        context.sendBroadcast(intent);
    }

    private void send() throws IOException {
        lastProgress = -1;
        byte[] closing = ("--" + boundary + "--" + LINE_END).getBytes(UTF8);
        long total = closing.length;
        byte[][] fieldParts = new byte[parameters.size()][];
        for (int i = 0; i < parameters.size(); i++) {
            String[] field = parameters.get(i);
            fieldParts[i] = ("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + field[0] + "\"" + LINE_END
                    + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                    + field[1] + LINE_END).getBytes(UTF8);
            total += fieldParts[i].length;
        }
        byte[][] fileHeaders = new byte[files.size()][];
        byte[] lineEnd = LINE_END.getBytes(UTF8);
        for (int i = 0; i < files.size(); i++) {
            FilePart part = files.get(i);
            fileHeaders[i] = ("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + part.parameterName + "\"; filename=\""
                    + part.fileName + "\"" + LINE_END
                    + "Content-Type: " + part.contentType + LINE_END + LINE_END).getBytes(UTF8);
            total += fileHeaders[i].length + part.file.length() + lineEnd.length;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(total);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (!TextUtils.isEmpty(header.getValue())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            long sent = 0;
            OutputStream out = connection.getOutputStream();
            for (byte[] field : fieldParts) {
                out.write(field);
                sent += field.length;
            }
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                out.write(fileHeaders[i]);
                sent += fileHeaders[i].length;
                InputStream in = new FileInputStream(files.get(i).file);
                try {
                    int count;
                    // The copy loop checks no stop flag, so an upload that has started runs to its
                    // end. The library lets a running upload be stopped, and it checks for that
                    // while sending the file.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        sent += count;
                        progress(sent, total);
                    }
                } finally {
                    in.close();
                }
                out.write(lineEnd);
                sent += lineEnd.length;
            }
            out.write(closing);
            out.flush();
            out.close();
            progress(total, total);

            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String message = body == null ? "" : read(body);
            notifyDone(code >= 200 && code < 300);
            Intent intent = status(UploadServiceBroadcastReceiver.STATUS_COMPLETED);
            intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_RESPONSE_CODE, code);
            intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_RESPONSE_MESSAGE, message);
            context.sendBroadcast(intent);
        } finally {
            connection.disconnect();
        }
    }

    private void progress(long sent, long total) {
        int percent = total <= 0 ? 100 : (int) (sent * 100 / total);
        if (percent == lastProgress) {
            return;
        }
        lastProgress = percent;
        if (notificationConfig != null) {
            notification(percent, notificationConfig.inProgressMessage, notificationConfig.iconResourceId, true);
        }
        Intent intent = status(UploadServiceBroadcastReceiver.STATUS_IN_PROGRESS);
        intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_PROGRESS, percent);
        context.sendBroadcast(intent);
    }

    private void notifyDone(boolean success) {
        if (notificationConfig != null) {
            notification(-1, success ? notificationConfig.completedMessage : notificationConfig.errorMessage,
                    notificationConfig.completedIconResourceId, false);
        }
    }

    private void notification(int percent, String message, int icon, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, notificationConfig.title,
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(notificationConfig.title)
                .setContentText(message)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true);
        if (percent >= 0) {
            builder.setProgress(100, percent, false);
        }
        manager.notify(notificationId, builder.build());
    }

    private Intent status(int status) {
        Intent intent = new Intent(UploadServiceBroadcastReceiver.getAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_ID, uploadId);
        intent.putExtra(UploadServiceBroadcastReceiver.EXTRA_STATUS, status);
        return intent;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
