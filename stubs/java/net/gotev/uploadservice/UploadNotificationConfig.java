/*
 * Stand-in for gotev's android-upload-service as this app uses it (not served): a multipart
 * upload over HttpURLConnection on a background thread, with a progress notification, reporting
 * progress, errors and completion through a broadcast that UploadServiceBroadcastReceiver turns
 * into callbacks.
 */
package net.gotev.uploadservice;

/** What the upload notification shows. */
public class UploadNotificationConfig {
    final int iconResourceId = android.R.drawable.stat_sys_upload;
    final int completedIconResourceId = android.R.drawable.stat_sys_upload_done;
    final String title = "上传";
    final String inProgressMessage = "正在上传";
    final String completedMessage = "上传完成";
    final String errorMessage = "上传失败";

    public UploadNotificationConfig() {
    }
}
