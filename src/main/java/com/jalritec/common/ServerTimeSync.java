/*
 * Stores the server clock's offset from the local clock in seconds, 0 until setServerTime.
 */
package com.jalritec.common;

public class ServerTimeSync {
	private static long offsetSeconds;

	public static void setServerTime(long t) {
		offsetSeconds = t - System.currentTimeMillis() / 1000;
	}

	public static long currentServerTime() {
		return (System.currentTimeMillis() / 1000) + offsetSeconds;
	}
}
