/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a web page to share, handed on
 * as the served WeChat open SDK 6.8.0's WXWebpageObject.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject toOpenSdk() {
		return new com.tencent.mm.opensdk.modelmsg.WXWebpageObject(webpageUrl);
	}
}
