/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): base of the responses WeChat
 * sends back. They are filled from the responses that the served WeChat open SDK 6.8.0 reads.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode extends com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode {
	}

	public int errCode;

	public String transaction;

	public abstract int getType();

	protected void fill(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
		errCode = resp.errCode;
		transaction = resp.transaction;
	}
}
