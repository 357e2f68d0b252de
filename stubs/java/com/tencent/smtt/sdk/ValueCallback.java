/*
 * Stand-in for the Tencent X5 web view SDK (not served; its renderer needs native code that does
 * not load here): a plain replacement built on Android's own android.webkit classes, handing
 * each call on.
 */
package com.tencent.smtt.sdk;

/** Receives a value once it is ready, e.g. the result of a script. */
public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
