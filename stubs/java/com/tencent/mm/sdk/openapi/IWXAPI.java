/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the WeChat API the app talks
 * to. WXAPIFactory hands it on to the served WeChat open SDK 6.8.0, which finds no WeChat app
 * here: isWXAppInstalled answers false and sendReq fails.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
