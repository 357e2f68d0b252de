/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the answer to a WeChat Pay
 * request, filled from the served WeChat open SDK 6.8.0's PayResp.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	public String prepayId;

	public String returnKey;

	public String extData;

	public PayResp() {
	}

	public PayResp(com.tencent.mm.opensdk.modelpay.PayResp resp) {
		fill(resp);
		prepayId = resp.prepayId;
		returnKey = resp.returnKey;
		extData = resp.extData;
	}

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}
}
