/*
 * Handles the server reply to an order request for a goods-detail screen. It always hides that
 * screen's loading dialog first, then reads errorCode from the JSON body. Zero refreshes the
 * screen's list and reloads the account's properties; any other code or an unparseable body shows
 * a failure toast.
 */
package com.jalritec.ychmusic.activity2;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

class OrderResultCallback implements RoboSpiceInterface {
    final PFGoodsDetailActivity activity;
    OrderResultCallback(PFGoodsDetailActivity owner){
        activity = owner;
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String data, String url) {
        activity.dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(data);
            // optInt yields 0 when the key is absent or not numeric, so a reply without errorCode
            // counts as success.
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0) {
                activity.listView.autoRefresh();
                AccountInfoManager.sharedManager().reloadUserProperty();
                activity.showCustomToast("成功");
            } else {
                activity.showCustomToast("失败\n错误详情:" + json.optString("errorDetail"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.showCustomToast("失败");
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String errDetail) {
        activity.dismissLoadingDialog();
        activity.showCustomToast("网络失败");
    }
}
