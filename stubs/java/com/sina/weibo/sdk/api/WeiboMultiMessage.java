/*
 * Stand-in for the old Sina Weibo SDK (not served): a Weibo share of text and a picture.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;

	public ImageObject imageObject;
}
