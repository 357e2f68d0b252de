package com.jalritec.robospice;

/**
 * Answer of a request started through RoboSpiceManager. Both calls run on the UI thread when the
 * request was started with an Activity.
 */
public interface RoboSpiceInterface {
	/**
	 * @param instance the request
	 * @param responseStr the response body (from the network or the cache)
	 * @param urlStr the requested URL
	 */
	void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr);

	void onRequestFailed(RoboSpiceInstance instance, String urlStr);
}
