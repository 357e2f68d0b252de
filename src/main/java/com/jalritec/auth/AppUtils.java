package com.jalritec.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.jalritec.common.ServerTimeSync;
import com.jalritec.common.UrlBase64;
import com.jalritec.ychmusic.MusicApplication;

import java.security.MessageDigest;

/**
 * The app's request identity: the user agent, the app version and the X-MEET-API-TOKEN that signs
 * each request.
 */
public class AppUtils {

    /** The web view's user agent, set once the main screen has a web view. */
    public static String userAgent;

    public static String getUserAgent() {
        String base = !TextUtils.isEmpty(userAgent) ? userAgent : System.getProperty("http.agent", "");
        Context context = MusicApplication.getInstance();
        String app = context == null ? "app" : context.getPackageName();
        return String.format("%s %s/%s", base == null ? "" : base, app, getAppVersion()).trim();
    }

    /** The version name of the installed app, "" when it can't be read. */
    public static String getAppVersion() {
        try {
            Context context = MusicApplication.getInstance();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The request's signature: "time.digest", where time is the server time in seconds (see
     * ServerTimeSync) and digest the URL-safe Base64 of SHA-1 over "url:time". The server takes a
     * request as fresh while its time is near its own clock.
     */
    public static String signRequest(String url) {
        if (url == null) {
            return null;
        }
        long time = ServerTimeSync.currentServerTime();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest((url + ":" + time).getBytes("UTF-8"));
            return time + "." + UrlBase64.encode(hash);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
