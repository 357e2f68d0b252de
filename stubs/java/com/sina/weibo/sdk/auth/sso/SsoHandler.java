/*
 * Stand-in for the old Sina Weibo SDK (not served): single sign-on through the Weibo client. No
 * Weibo client can be reached here, so it reports none installed and a sign-in ends as cancelled.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private final Activity activity;
	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public boolean isWeiboAppInstalled() {
		return false;
	}

	public void authorize(WeiboAuthListener listener) {
		if (listener != null) {
			listener.onCancel();
		}
	}

	/**
	 * No sign-in is ever started in the Weibo client, so no result of one arrives here.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
