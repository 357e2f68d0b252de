/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the result of an SDK operation,
 * 200 meaning success.
 */
package com.yuntongxun.ecsdk;

public class ECError {
    public int errorCode;
    public String errorMsg;

    public ECError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "ECError{errorCode=" + errorCode + ", errorMsg=" + errorMsg + "}";
    }
}
