/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.export.external.interfaces;

/** A load error, as the web view client sees it. */
public abstract class WebResourceError {
}
