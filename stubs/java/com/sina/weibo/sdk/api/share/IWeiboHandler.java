/*
 * Stand-in for the old Sina Weibo SDK (not served): receivers of the Weibo client's answers.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {

		void onResponse(BaseResponse baseResponse);
	}
}
