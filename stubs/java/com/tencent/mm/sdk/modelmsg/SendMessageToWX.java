/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): sharing a message to a chat or
 * the timeline, handed on to the served WeChat open SDK 6.8.0.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {

		public static final int WXSceneSession = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession;

		public static final int WXSceneTimeline = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline;

		public WXMediaMessage message;

		public int scene;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}

		@Override
		public com.tencent.mm.opensdk.modelbase.BaseReq toOpenSdk() {
			com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = fill(new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req());
			req.message = message == null ? null : message.toOpenSdk();
			req.scene = scene;
			return req;
		}
	}

	public static class Resp extends BaseResp {

		public Resp() {
		}

		public Resp(com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Resp resp) {
			fill(resp);
		}

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}
	}
}
