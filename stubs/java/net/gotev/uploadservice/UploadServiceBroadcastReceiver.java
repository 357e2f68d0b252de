/*
 * Stand-in for gotev's android-upload-service as this app uses it (not served): a multipart
 * upload over HttpURLConnection on a background thread, with a progress notification, reporting
 * progress, errors and completion through a broadcast that UploadServiceBroadcastReceiver turns
 * into callbacks.
 */
package net.gotev.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Hears the status broadcasts of uploads and calls the matching method. */
public class UploadServiceBroadcastReceiver extends BroadcastReceiver {
    static final String ACTION_SUFFIX = ".uploadservice.broadcast.status";
    static final String EXTRA_ID = "id";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_PROGRESS = "progress";
    static final String EXTRA_EXCEPTION = "errorException";
    static final String EXTRA_RESPONSE_CODE = "serverResponseCode";
    static final String EXTRA_RESPONSE_MESSAGE = "serverResponseMessage";
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;
    static final int STATUS_CANCELLED = 4;

    static String getAction(Context context) {
        return context.getPackageName() + ACTION_SUFFIX;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !getAction(context).equals(intent.getAction())) {
            return;
        }
        String uploadId = intent.getStringExtra(EXTRA_ID);
        switch (intent.getIntExtra(EXTRA_STATUS, 0)) {
            case STATUS_IN_PROGRESS:
                onProgress(uploadId, intent.getIntExtra(EXTRA_PROGRESS, 0));
                break;
            case STATUS_COMPLETED:
                onCompleted(uploadId, intent.getIntExtra(EXTRA_RESPONSE_CODE, 0),
                        intent.getStringExtra(EXTRA_RESPONSE_MESSAGE));
                break;
            case STATUS_ERROR:
                onError(uploadId, (Exception) intent.getSerializableExtra(EXTRA_EXCEPTION));
                break;
            case STATUS_CANCELLED:
                onCancelled(uploadId);
                break;
            default:
                break;
        }
    }

    /** Starts hearing this app's upload broadcasts. */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(getAction(context));
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    /** Share of the upload sent so far, 0 to 100. */
    public void onProgress(String uploadId, int progress) {
    }

    /** The upload could not be sent (after its retries). */
    public void onError(String uploadId, Exception exception) {
    }

    /** The server answered, with its status code and body. */
    public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
    }

    public void onCancelled(String uploadId) {
    }
}
