/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): creates the WeChat API, handed
 * on to the served WeChat open SDK 6.8.0's WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new OpenSdkWXAPI(com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context, appId, checkSignature));
	}
}
