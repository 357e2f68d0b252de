/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the IWXAPI that WXAPIFactory
 * creates. Each call goes to the served WeChat open SDK 6.8.0; the responses it reads from WeChat's
 * intents are handed back as the old SDK's classes.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

class OpenSdkWXAPI implements IWXAPI {

	private final com.tencent.mm.opensdk.openapi.IWXAPI api;

	OpenSdkWXAPI(com.tencent.mm.opensdk.openapi.IWXAPI api) {
		this.api = api;
	}

	@Override
	public boolean registerApp(String appId) {
		return api.registerApp(appId);
	}

	@Override
	public boolean isWXAppInstalled() {
		return api.isWXAppInstalled();
	}

	@Override
	public boolean sendReq(BaseReq req) {
		return req != null && api.sendReq(req.toOpenSdk());
	}

	@Override
	public boolean handleIntent(Intent intent, final IWXAPIEventHandler handler) {
		return api.handleIntent(intent, new com.tencent.mm.opensdk.openapi.IWXAPIEventHandler() {

			@Override
			public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {
				// WeChat's own requests (show or get a message) have no class in the old SDK
				// part the app uses, so none reaches the handler.
			}

			@Override
			public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
				BaseResp converted = convert(resp);
				if (converted != null) {
					handler.onResp(converted);
				}
			}
		});
	}

	private static BaseResp convert(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
		if (resp instanceof com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) {
			return new SendAuth.Resp((com.tencent.mm.opensdk.modelmsg.SendAuth.Resp) resp);
		}
		if (resp instanceof com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp) {
			return new SendMessageToWX.Resp((com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp) resp);
		}
		if (resp instanceof com.tencent.mm.opensdk.modelpay.PayResp) {
			return new PayResp((com.tencent.mm.opensdk.modelpay.PayResp) resp);
		}
		return null;
	}
}
