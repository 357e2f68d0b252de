/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.export.external.interfaces;

import java.io.InputStream;

/** A response a web view client supplies in place of loading the resource itself. */
public class WebResourceResponse {
    private final String mimeType;
    private final String encoding;
    private final InputStream data;

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }

    /** The same response in Android's own type. */
    public android.webkit.WebResourceResponse toWebkit() {
        return new android.webkit.WebResourceResponse(mimeType, encoding, data);
    }
}
