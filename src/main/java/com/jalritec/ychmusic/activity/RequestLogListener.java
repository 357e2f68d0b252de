package com.jalritec.ychmusic.activity;

import android.util.Log;

import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;

/**
 * Logs each request outcome at error level, the body under tag Success and the URL under tag
 * Failed.
 */
class RequestLogListener implements RoboSpiceInterface {

	final MainActivity mainActivity;

	RequestLogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String urlStr) {
		Log.e("Success", result);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
		Log.e("Failed", urlStr);
	}

}
