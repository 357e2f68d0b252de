/*
 * Stand-in for the Alipay SDK's PayTask (a pay service, not served): no payment can be made here,
 * so every order is answered as cancelled by the user, in the result format the SDK uses.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Answers the order as not paid: resultStatus 6001, cancelled. */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
