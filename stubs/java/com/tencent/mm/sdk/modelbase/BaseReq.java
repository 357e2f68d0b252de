/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): base of the requests sent to
 * WeChat. Each request is handed on as its counterpart of the served WeChat open SDK 6.8.0.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;

	public abstract int getType();

	/**
	 * The same request as the served open SDK's class, for sending it through that SDK.
	 */
	public abstract com.tencent.mm.opensdk.modelbase.BaseReq toOpenSdk();

	protected <T extends com.tencent.mm.opensdk.modelbase.BaseReq> T fill(T req) {
		req.transaction = transaction;
		return req;
	}
}
