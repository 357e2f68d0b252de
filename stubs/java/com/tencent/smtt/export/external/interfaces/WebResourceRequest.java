/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

import java.util.Map;

/** A request the page makes, as the web view client sees it. */
public interface WebResourceRequest {
    Uri getUrl();

    Map<String, String> getRequestHeaders();
}
