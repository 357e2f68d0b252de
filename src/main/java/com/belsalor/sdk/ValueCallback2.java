/*
 * Callback that receives a single double result through onValue.
 */
package com.belsalor.sdk;

public interface ValueCallback2 {
    void onValue(double result);
}
