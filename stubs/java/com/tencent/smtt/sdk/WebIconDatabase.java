/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.sdk;

/**
 * The store of page icons: Android's WebIconDatabase, which is only needed (and only works) up to
 * Android 4.3; later web views keep page icons themselves.
 */
public class WebIconDatabase {
    private static WebIconDatabase instance;

    private WebIconDatabase() {
    }

    public static synchronized WebIconDatabase getInstance() {
        if (instance == null) {
            instance = new WebIconDatabase();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void open(String path) {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            android.webkit.WebIconDatabase.getInstance().open(path);
        }
    }
}
