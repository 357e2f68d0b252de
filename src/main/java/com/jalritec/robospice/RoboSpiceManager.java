/*
 * Holds the process-wide SpiceManager that every RoboSpiceInstance executes through, plus factory
 * methods that log and build those instances. The SpiceManager is created in the constructor, so
 * getInstance must run before any RoboSpiceInstance is built, or the static field is still null.
 */
package com.jalritec.robospice;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;

public class RoboSpiceManager {
	/**
	 * Lazily created by getInstance; each run of the constructor replaces spiceManager.
	 */
	public static RoboSpiceManager roboSpiceManager = null;
	public static SpiceManager spiceManager = null;	

	private final static String TAG = "RoboSpiceManager";	
	
	public RoboSpiceManager() {
		spiceManager = new SpiceManager(MultiJacksonGoogleHttpClientSpiceService.class);
	}
	
	public static RoboSpiceManager getInstance() {
		if (roboSpiceManager == null) {
			roboSpiceManager = new RoboSpiceManager();
		}
		return roboSpiceManager;
	}

	private static void MLOG(String msg) {
		Log.i(TAG, msg);
	}
	
	/**
	 * Each start method builds an instance whose constructor already executes the request; the
	 * returned object serves for cancel or listener changes.
	 */
	public RoboSpiceInstance startGetRequest(Context context, String urlStr, boolean isCache, String tag, int cacheTimeout, RoboSpiceInterface listener)
	{
		MLOG("RoboSpice GetRequest");
		RoboSpiceInstance roboSpiceInstance = new RoboSpiceInstance(context, urlStr, isCache, tag, cacheTimeout, listener);
		return roboSpiceInstance;
	}
	
	public RoboSpiceInstance startGetRequest(Context context, String urlStr, int cacheFlag, String tag, int cacheTimeout, RoboSpiceInterface listener)
	{
		MLOG("RoboSpice GetRequest With CachePolicy");
		RoboSpiceInstance roboSpiceInstance = new RoboSpiceInstance(context, urlStr, cacheFlag, tag, cacheTimeout, listener);
		return roboSpiceInstance;
	}
	
	
	public RoboSpiceInstance startPostRequest(Context context, String url, String postData, String tag, RoboSpiceInterface listener)
	{
		MLOG("startPostRequest");
		RoboSpiceInstance roboSpiceInstance = new RoboSpiceInstance(context, url, postData, tag, listener);
		return roboSpiceInstance;		
	}	
}
