package com.jalritec.api;

import android.util.Log;

import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;

/**
 * Calls on the platform server that are not tied to a screen.
 */
public class MusicPlatformManager {
	private static final String TAG = "MusicPlatformManager";

	/**
	 * Asks the server to deliver the logged-in user's pending IM messages again (GET /im/pull).
	 * The messages arrive through the IM channel, so the answer is only logged. Does nothing
	 * without a logged-in user.
	 */
	public static void pullMessage() {
		int userId = AccountInfoManager.sharedManager().loginUserId();
		if (userId <= 0) {
			return;
		}
		RoboSpiceManager.getInstance().startGetRequest(null, PFInterface.impullUrl(userId), false, "", 0,
				new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
						Log.i(TAG, "pullMessage -> " + responseStr);
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
						Log.i(TAG, "pullMessage failed");
					}
				});
	}
}
