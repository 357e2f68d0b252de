/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the login parameters of a device.
 */
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

public class ECInitParams {
    public enum LoginAuthType {
        NORMAL_AUTH, PASSWORD_AUTH
    }

    public enum LoginMode {
        AUTO, FORCE_LOGIN
    }

    String userid;
    String appKey;
    String token;
    LoginAuthType authType = LoginAuthType.NORMAL_AUTH;
    LoginMode mode = LoginMode.AUTO;
    ECDevice.OnECDeviceConnectListener connectListener;
    OnChatReceiveListener chatReceiveListener;

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    public void setOnDeviceConnectListener(ECDevice.OnECDeviceConnectListener listener) {
        this.connectListener = listener;
    }

    public void setOnChatReceiveListener(OnChatReceiveListener listener) {
        this.chatReceiveListener = listener;
    }

    /** A login needs a user, an app key and a token. */
    public boolean validate() {
        return !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(token)
                && authType != null && mode != null;
    }
}
