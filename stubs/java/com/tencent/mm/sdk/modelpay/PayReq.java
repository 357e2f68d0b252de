/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a WeChat Pay request, handed on
 * as the served WeChat open SDK 6.8.0's PayReq. Without a WeChat app nothing is paid.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;

	public String partnerId;

	public String prepayId;

	public String nonceStr;

	public String timeStamp;

	public String packageValue;

	public String sign;

	public String extData;

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}

	@Override
	public com.tencent.mm.opensdk.modelbase.BaseReq toOpenSdk() {
		com.tencent.mm.opensdk.modelpay.PayReq req = fill(new com.tencent.mm.opensdk.modelpay.PayReq());
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.packageValue = packageValue;
		req.sign = sign;
		req.extData = extData;
		return req;
	}

	@Override
	public String toString() {
		return "PayReq{appId=" + appId + ", partnerId=" + partnerId + ", prepayId=" + prepayId
				+ ", nonceStr=" + nonceStr + ", timeStamp=" + timeStamp + ", packageValue="
				+ packageValue + ", extData=" + extData + "}";
	}
}
