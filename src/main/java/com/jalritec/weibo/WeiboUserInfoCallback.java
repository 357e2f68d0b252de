/*
 * Reports whether the Weibo profile fetch succeeded or failed.
 */
package com.jalritec.weibo;

public interface WeiboUserInfoCallback {

    public void onUserAPIInfoGet();
    public void onUserAPIInfoFailed();

}
