/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the login parameters of a device.
 * The in-process cloud of ECDevice hosts one application only, so it logs in any account the app
 * names (the IM account that the app's server gives with the login); the app key and token are
 * kept but there is no application registry to check them against.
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

    /** A login needs the account, an auth type and a mode. */
    public boolean validate() {
        return !TextUtils.isEmpty(userid) && authType != null && mode != null;
    }
}
