/*
 * Stand-in for the old Sina Weibo SDK (not served): the users part of the Weibo open API. The
 * Weibo service is not reachable from here, so each call reports an error.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {

	private final String appKey;
	private final Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.appKey = appKey;
		this.accessToken = accessToken;
	}

	public void show(long uid, RequestListener listener) {
		if (listener != null) {
			listener.onWeiboException(new WeiboException(
					"{\"error\":\"weibo service unavailable\",\"error_code\":\"-1\",\"request\":\"users/show\"}"));
		}
	}
}
