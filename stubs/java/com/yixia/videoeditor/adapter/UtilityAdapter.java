/*
 * Stand-in for the yixia video editor's native adapter (native code, not served): the filter
 * parser that the recorder screens create on resume and free on pause. There are no native
 * filters here, so it only keeps whether a parser is open.
 */
package com.yixia.videoeditor.adapter;

public class UtilityAdapter {

	private static boolean filterParserOpen;

	public static synchronized void initFilterParser() {
		filterParserOpen = true;
	}

	public static synchronized void freeFilterParser() {
		filterParserOpen = false;
	}
}
