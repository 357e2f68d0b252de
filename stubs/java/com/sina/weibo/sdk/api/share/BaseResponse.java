/*
 * Stand-in for the old Sina Weibo SDK (not served): the Weibo client's answer to a share
 * (errCode 0 shared, 1 cancelled, 2 failed).
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
}
