/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.sdk;

/** The web view's cookie store: Android's CookieManager. */
public class CookieManager {
    private static CookieManager instance;

    private final android.webkit.CookieManager cookies = android.webkit.CookieManager.getInstance();

    private CookieManager() {
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    public void setAcceptCookie(boolean accept) {
        cookies.setAcceptCookie(accept);
    }

    public void removeSessionCookie() {
        cookies.removeSessionCookies(null);
    }

    public void removeAllCookie() {
        cookies.removeAllCookies(null);
    }

    public void setCookie(String url, String value) {
        cookies.setCookie(url, value);
    }
}
