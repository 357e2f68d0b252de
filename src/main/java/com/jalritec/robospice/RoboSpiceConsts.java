package com.jalritec.robospice;

/**
 * Values shared by all requests.
 */
public class RoboSpiceConsts {
	/**
	 * The last cookie the server set (first "set-cookie" header of a response); sent with every
	 * later request and handed to the web views.
	 */
	public static String cookie = null;
}
