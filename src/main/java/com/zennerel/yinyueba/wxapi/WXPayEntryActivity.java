/*
 * Handles WeChat payment results delivered through the SDK and reconciles them with the server.
 * onCreate and onNewIntent pass intents to the SDK, which calls back onResp. A successful payment
 * queries the trade status using the tradeId from extData. A FINISHED status broadcasts success
 * and closes the activity; any other answer shows a confirm dialog whose "支付成功" button queries
 * again, so the user can retry until they pick "稍后处理". Cancelled or failed payments post a cancel
 * request for the itemId, broadcast failure, and show a result dialog that closes the activity on
 * click.
 */
package com.zennerel.yinyueba.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.zennerel.yinyueba.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous Runnable in cancelPay can pass this activity as the request
		// context.
		activity = this;
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.still_center, R.anim.fade_out);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Response types other than payment are ignored.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String message = "";
			PayResp payResp = (PayResp) resp;
			try {
				// If extData is not valid JSON, the catch below sets a failure message and
				// cancelPay is not called.
				JSONObject jsonObject = new JSONObject(payResp.extData);
				switch(resp.errCode) {
				case 0:
					//支付成功
					AccountInfoManager.sharedManager().reloadUserProperty();
					try {
						// optString gives "" for a missing key, so the query still starts, just
						// with an empty id.
						String tradeId = jsonObject.optString("tradeId");
						queryPayStatus(tradeId);
						// Returns with the activity still open; the query callbacks either close
						// it or show the confirm dialog.
						return;
					} catch (Exception e) {
						e.printStackTrace();
						// Fallback used only if queryPayStatus throws while starting.
						sendBroadcast(new Intent("wechat_pay_success"));
						showCustomToast("支付成功");
					}
					finish();
					return;
				// A cancel sends wechat_pay_cancel here and also wechat_pay_fail after the switch.
				case -2:
					message = "取消支付";
					sendBroadcast(new Intent("wechat_pay_cancel"));
					cancelPay(jsonObject.optString("itemId"));
					break;
				default:
					message = "支付失败";
					cancelPay(jsonObject.optString("itemId"));
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message = "支付失败";
			}
			
			// Reached for a cancel, for any other error code, and for unreadable extData.
			sendBroadcast(new Intent("wechat_pay_fail"));
			showSingleButtonDialog("支付结果", message, new CustomDialogInterface() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * "Yes" re-queries with the same trade id, and "no" closes the activity.
	 */
	private void showPayConfirmDialog(final String id) {
		dialogCreator = new DialogCreator(context, "提示", "如果您已经支付，可能您的订单还在处理中，请点击\"支付成功\"进行刷新，也可点击\"稍后处理\"关闭窗口，订单处理完成后我们将会把信息同步到您的设备中。\n如果您没有购买，请点击\"稍后处理\"关闭窗口。\"");
		dialogCreator.setOnEnsureListener(new OnEnsureListener() {

			@Override
			public void ensure(boolean yes) {
				if (yes) {
					queryPayStatus(id);
				} else {
					finish();
				}
			}
		});
		dialogCreator.setEnsureButtonText("支付成功");
		dialogCreator.setCanelButtonText("稍后处理");
		dialogCreator.showDialog();
	}

	private DialogCreator dialogCreator;

	private WXPayEntryActivity activity;

	public void queryPayStatus(final String id) {
		// Posted to the UI thread so callers on any thread can start the dialog and request
		// safely.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoadingDialog("请稍后");
				RoboSpiceManager manager = RoboSpiceManager.getInstance();
				String url = PFInterface.payTradeStatus(id);
				// Success needs errorCode 0 and status exactly "FINISHED". A missing errorCode
				// defaults to -1, so {"status":"FINISHED"} or {"errorCode":0,"status":"PENDING"}
				// both lead to the confirm dialog, and so does an unparseable body.
				RoboSpiceInstance instance = manager.startGetRequest(WXPayEntryActivity.this, url, false, "", 0, new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(RoboSpiceInstance instance, String resultString, String tag) {
						String status = null;
						int errorCode = -1;

						try {
							JSONObject jsonObject = new JSONObject(resultString);
							errorCode = jsonObject.optInt("errorCode", -1);
							status = jsonObject.optString("status", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (errorCode == 0 && !TextUtils.isEmpty(status) && "FINISHED".equals(status)) {
							sendBroadcast(new Intent("wechat_pay_success"));
							showCustomToast("支付成功");
							finish();
						} else {
							showPayConfirmDialog(id);
						}

						dismissLoadingDialog();
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance instance, String error) {
						// A network failure broadcasts wechat_pay_fail yet still offers a retry,
						// so a later query may go on to broadcast success as well.
						sendBroadcast(new Intent("wechat_pay_fail"));
						dismissLoadingDialog();
						showPayConfirmDialog(id);
					}

				});

				putNetworkTask(instance);
			}
		});
	}

	/**
	 * Skips empty ids and the literal text "null". Otherwise it posts userId, itemId and
	 * payChannel "wxpay". Neither callback closes the activity; closing is left to the result
	 * dialog.
	 */
	public void cancelPay(final String id) {
		if (TextUtils.isEmpty(id) || id.equals("null")) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoadingDialog("请稍后");
				RoboSpiceManager manager = RoboSpiceManager.getInstance();
				String url = PFInterface.payCancel();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
					jsonObject.put("itemId", id);
					jsonObject.put("payChannel", "wxpay");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				RoboSpiceInstance instance = manager.startPostRequest(activity, url, jsonObject.toString(), "", new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(RoboSpiceInstance instance, String resultString, String tag) {
						try {
							dismissLoadingDialog();
							new JSONObject(resultString).optInt("errorCode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance instance, String error) {
						dismissLoadingDialog();
					}
				});

				putNetworkTask(instance);
			}
		});
	}
}
