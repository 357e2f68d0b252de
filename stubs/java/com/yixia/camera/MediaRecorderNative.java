/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the recorder
 * the app creates. Its native capture is not here; it records as MediaRecorderBase does.
 */
package com.yixia.camera;

public class MediaRecorderNative extends MediaRecorderBase {
}
