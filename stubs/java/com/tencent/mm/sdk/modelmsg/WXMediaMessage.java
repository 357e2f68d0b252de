/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a message to share, handed on
 * as the served WeChat open SDK 6.8.0's WXMediaMessage.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public final class WXMediaMessage {

	/**
	 * What a message carries (a web page, ...), as the served open SDK's media object.
	 */
	public interface IMediaObject {

		com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject toOpenSdk();
	}

	public String title;

	public String description;

	public byte[] thumbData;

	public IMediaObject mediaObject;

	/**
	 * Keeps the bitmap as the thumbnail, compressed the way the served open SDK does it.
	 */
	public void setThumbImage(Bitmap bitmap) {
		com.tencent.mm.opensdk.modelmsg.WXMediaMessage msg = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage();
		msg.setThumbImage(bitmap);
		thumbData = msg.thumbData;
	}

	com.tencent.mm.opensdk.modelmsg.WXMediaMessage toOpenSdk() {
		com.tencent.mm.opensdk.modelmsg.WXMediaMessage msg = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage(
				mediaObject == null ? null : mediaObject.toOpenSdk());
		msg.title = title;
		msg.description = description;
		msg.thumbData = thumbData;
		return msg;
	}
}
