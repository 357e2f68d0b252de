/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): its log
 * helper, handing on to android.util.Log.
 */
package com.yixia.camera.util;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
