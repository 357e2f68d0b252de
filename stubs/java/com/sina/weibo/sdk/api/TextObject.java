/*
 * Stand-in for the old Sina Weibo SDK (not served): the text of a Weibo share.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

	public String text;
}
