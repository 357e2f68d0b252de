package com.zennerel.appconfig;

/**
 * The app's settings: the server's base addresses and the keys of the outside services.
 *
 * Every address comes from one setting, the system property {@code app.server} (the root of the
 * server, without a trailing slash), which defaults to a server on this machine. Each base address
 * is that root plus its own path, and the callers append their paths to it ("%s%s"). Keys are read
 * from system properties too and are empty when not set.
 */
public class AppSettings {

    /** Root of the server; every base address below starts with it. */
    private static final String server = trimSlash(System.getProperty("app.server", "http://127.0.0.1:8089"));

    public static String baseUrl = server;
    public static String apiBaseUrl = server + "/api";
    public static String serviceBaseUrl = server + "/service";
    public static String gatewayUrl = server + "/gateway";
    public static String wwwBaseUrl = server + "/www";
    public static String mobileBaseUrl = server + "/m";
    public static String webUrl = server + "/web";
    public static String soupuUrl = server + "/soupu";
    public static String openBaseUrl = server + "/open";

    /** Test builds skip the signature check of linked apps and the real-name auth. */
    public static boolean testMode = Boolean.parseBoolean(System.getProperty("app.testMode", "false"));

    /** Delay in milliseconds before a screen refreshes its list the first time. */
    public static Integer shortCodeExpire = Integer.getInteger("app.shortCodeExpire", 500);

    /**
     * Qiniu storage: its upload host (host and port, without the scheme: the storage beside the
     * server), the bucket and keys that sign the upload tokens, and the server's callback
     * addresses; bucket and callbacks are used when the server sends none.
     */
    public static String QINIU_UP_HOST = server.substring(server.indexOf("://") + 3);
    public static String QINIU_BUCKET = System.getProperty("app.qiniu.bucket", "");
    public static String QINIU_CALLBACK_URL = server + "/qiniu/callback";
    public static String QINIU_PERSISTENT_NOTIFY_URL = server + "/qiniu/notify";
    public static String accessKey = System.getProperty("app.qiniu.accessKey", "");
    public static String secretKey = System.getProperty("app.qiniu.secretKey", "");

    /** Push key and the IM cloud's application settings. */
    public static String appKey = System.getProperty("app.push.appKey", "");
    public static String templateId = System.getProperty("app.im.appKey", "");
    public static String sdkAppId = System.getProperty("app.im.token", "");

    private static String trimSlash(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
