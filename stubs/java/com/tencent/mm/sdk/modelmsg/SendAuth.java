/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the sign-in request and its
 * answer, handed on to the served WeChat open SDK 6.8.0.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;

		public String state;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}

		@Override
		public com.tencent.mm.opensdk.modelbase.BaseReq toOpenSdk() {
			com.tencent.mm.opensdk.modelmsg.SendAuth.Req req = fill(new com.tencent.mm.opensdk.modelmsg.SendAuth.Req());
			req.scope = scope;
			req.state = state;
			return req;
		}
	}

	public static class Resp extends BaseResp {

		public String code;

		public String state;

		public Resp() {
		}

		public Resp(com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp) {
			fill(resp);
			code = resp.code;
			state = resp.state;
		}

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}
	}
}
