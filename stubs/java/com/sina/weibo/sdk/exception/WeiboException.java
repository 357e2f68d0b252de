/*
 * Stand-in for the old Sina Weibo SDK (not served): the error its calls report.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
