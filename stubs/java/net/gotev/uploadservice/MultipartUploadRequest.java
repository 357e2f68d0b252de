/*
 * Stand-in for gotev's android-upload-service as this app uses it (not served): a multipart
 * upload over HttpURLConnection on a background thread, with a progress notification, reporting
 * progress, errors and completion through a broadcast that UploadServiceBroadcastReceiver turns
 * into callbacks.
 */
package net.gotev.uploadservice;

import android.content.Context;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.auth.AppUtils;
import com.jalritec.robospice.RoboSpiceConsts;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The upload of one work: a multipart POST of its fields and files to the server's work upload
 * address (PFInterface.musicSaveUrl2, under the configured service base URL), signed with the
 * same headers as the app's other requests. Its id is the work's id, which every status
 * broadcast carries.
 */
public class MultipartUploadRequest {
    private final Context context;
    private final String uploadId;
    private final List<String[]> parameters = new ArrayList<>();
    private final List<UploadTask.FilePart> files = new ArrayList<>();
    private UploadNotificationConfig notificationConfig;
    private int maxRetries;

    public MultipartUploadRequest(Context context, String uploadId) {
        this.context = context.getApplicationContext();
        this.uploadId = uploadId;
    }

    /** Adds a text field. */
    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value == null ? "" : value});
        return this;
    }

    /**
     * Adds a file field; fileName null uses the file's own name.
     *
     * @throws FileNotFoundException if there is no file at path
     */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName, String contentType)
            throws FileNotFoundException {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("Could not find file at path: " + path);
        }
        files.add(new UploadTask.FilePart(file, parameterName, fileName == null ? file.getName() : fileName, contentType));
        return this;
    }

    /** Adds the work's duration field. */
    public MultipartUploadRequest addDuration(int duration) {
        return addParameter("duration", String.valueOf(duration));
    }

    /** Shows the upload's progress in a notification. */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return this;
    }

    /** How many times a failed send is tried again. */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /** Starts the upload in the background; its status comes by broadcast. */
    public String startUpload() {
        String url = PFInterface.musicSaveUrl2();
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-MEET-API-VERSION", "1.0");
        headers.put("X-MEET-APP-ID", "3");
        headers.put("X-MEET-API-TOKEN", AppUtils.signRequest(url));
        headers.put("X-MEET-USER-ID", "" + AccountInfoManager.sharedManager().loginUserId());
        headers.put("X-MEET-USER-TOKEN", AccountInfoManager.sharedManager().loginUserToken());
        headers.put("User-Agent", AppUtils.getUserAgent());
        headers.put("Cookie", RoboSpiceConsts.cookie);
        UploadTask.start(new UploadTask(context, uploadId, url, headers,
                new ArrayList<>(parameters), new ArrayList<>(files), notificationConfig, maxRetries));
        return uploadId;
    }
}
