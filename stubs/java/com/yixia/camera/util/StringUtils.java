/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the string
 * helpers the app calls, written from its callers.
 */
package com.yixia.camera.util;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
