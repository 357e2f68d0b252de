/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/** Told about page loads; by default lets the web view do everything itself. */
public class WebViewClient {

    /** Returns true when the client has dealt with the link, false to let the view load it. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /** A response to use instead of loading the resource, or null to load it normally. */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onLoadResource(WebView view, String url) {
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }
}
