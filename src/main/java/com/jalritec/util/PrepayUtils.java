/*
 * Runs an in-app payment flow driven by a prepay JSON string. startPay stores that string and
 * posts it for the available payment channels, shows them in a dialog, and the chosen item routes
 * to the Alipay, WeChat or cash handler. Each handler posts the same prepay data to its own
 * endpoint and ends by calling the PayListener. Alipay runs its blocking PayTask on a worker
 * thread and hands the result back through resultHandler. That handler either confirms the trade
 * with the server, whose confirm dialog can repeat the check, or cancels the order. The paying
 * flag is shared by all these paths to block re-entry.
 */
package com.jalritec.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.RsaSigner;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.PrepayInfo;
import com.jalritec.model.PrepayOptions;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.PayChannelAdapter;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PrepayUtils {
	private Context context;
	/**
	 * Set true only in startPay and cleared by the terminal branches below; while it is true,
	 * startPay returns without any callback.
	 */
	private boolean paying;
	private PayListener payListener;
	/**
	 * Sent unchanged as the body for the options, Alipay and cash requests; payByWechat instead
	 * parses it as a JSON object and adds a field.
	 */
	private String prepayData;
	
	/**
	 * Created lazily in startPay, so requestPayOptions relies on startPay having run first.
	 */
	private Gson gson;
	private IWXAPI wxApi;
	private DialogCreator dialogCreator;
	/**
	 * Kept as a field so the item click listener can dismiss the dialog after a channel is chosen.
	 */
	private AlertDialog payDialog;
	
	public interface PayListener{
		/**
		 * 支付成功
		 */
		public void onSuccess(String message);
		/**
		 * 操作取消
		 */
		public void onCancel(String message);
		/**
		 * 其他情况
		 */
		public void onOther(String message);
		/**
		 * 支付失败
		 */
		public void onFail(String message);
	}
	
	/**
	 * Built with the no-arg Handler constructor, so it is bound to the looper of the thread that
	 * creates this object. The Alipay worker thread posts here so that listener callbacks and
	 * follow-up dialogs run on that thread.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AlipayResult payResult = new AlipayResult((String)msg.obj);
				payResult.parse();
				String resultStatus = payResult.getResultStatus();
				
				// On this status the listener is not told of success yet: user properties are
				// reloaded and checkPayStatus asks the server, which reports onSuccess only once
				// the trade is FINISHED.
				if(TextUtils.equals(resultStatus, "9000")){
					AccountInfoManager.sharedManager().reloadUserProperty();
					String tradeId = msg.getData().getString("tradeId");
					checkPayStatus(tradeId);
				}else if ("8000".equals(resultStatus) || "6004".equals(resultStatus)) {
					if(payListener != null){
						payListener.onOther("结果确认中");
					}
					paying = false;
				}else if("6001".equals(resultStatus)){
					if(payListener != null){
						payListener.onCancel("取消支付");
					}
					paying = false;
					// itemId is the prepayId that payByAlipay put into the message Bundle; it
					// identifies the server-side order to cancel.
					String itemId = msg.getData().getString("itemId");
					cancelPayOrder(itemId);
				}else{
					if(payListener != null){
						payListener.onFail("支付失败");
					}
					paying = false;
					String itemId = msg.getData().getString("itemId");
					cancelPayOrder(itemId);
				}
				break;

			default:
				break;
			}
		}
	};
	
	public PrepayUtils(Context context){
		this.context = context;
	}
	
	public void setPayListener(PayListener payListener){
		this.payListener = payListener;
	}
	
	public boolean isPaying(){
		return paying;
	}
	
	public void resetPaying(){
		paying = false;
	}
	
	public void startPay(String prepayData){
		// A repeated call while a payment is running is dropped silently, with no listener
		// callback.
		if(isPaying()){
			return;
		}
		if(TextUtils.isEmpty(prepayData)){
			if(payListener != null){
				payListener.onFail("预付数据不能为空");
			}
			paying = false;
			return;
		}
		
		paying = true;
		this.prepayData = prepayData;
		if(gson == null){
			gson = new Gson();
		}
		
		requestPayOptions();
	}
	
	private void requestPayOptions(){
		RoboSpiceManager.getInstance().startPostRequest(context, PFInterface.prepayOptions(), prepayData, "", new RoboSpiceInterface() {
			@Override
			public void onRequestSuccess(RoboSpiceInstance cachedSpiceRequest, String result, String timestamp) {
				PrepayOptions options = null;
				try {
					JSONObject dataObject = new JSONObject(result);
					// A missing errorCode defaults to -1 and counts as failure.
					int errorCode = dataObject.optInt("errorCode", -1); 
					if(errorCode == 0 && !dataObject.isNull("options")){
						// Parse errors are caught below, so options stays null and the failure
						// branch runs.
						options = gson.fromJson(dataObject.optString("options"), new TypeToken<PrepayOptions>(){}.getType());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A null options object, a null channel list or an empty list all end the same
				// way: onFail and paying cleared.
				if(options == null || options.getPayOptions() == null || options.getPayOptions().size() <= 0){
					if(payListener != null){
						payListener.onFail("支付方式获取失败");
					}
					paying = false;
				}else{
					showPayOptionsDialog(options);
				}
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance cachedSpiceRequest, String error) {
				if(payListener != null){
					payListener.onFail("网络不给力，请稍后再试");
				}
				paying = false;
			}
		});
	}
	
	/**
	 * Choosing the confirm button re-runs checkPayStatus with the same id, so the user can poll
	 * repeatedly. Choosing the other button reports onFail and clears paying.
	 */
	private void showConfirmDialog(final String id){
		dialogCreator = new DialogCreator(context, "提示", "如果您已经支付，可能您的订单还在处理中，请点击\"支付成功\"进行刷新，也可点击\"稍后处理\"关闭窗口，订单处理完成后我们将会把信息同步到您的设备中。\n"
				+ "如果您没有购买，请点击\"稍后处理\"关闭窗口。\"");
		dialogCreator.setOnEnsureListener(new OnEnsureListener() {
			@Override
			public void ensure(boolean isEnsure) {
				if(isEnsure){
					checkPayStatus(id);
				}else{
					if(payListener != null){
						payListener.onFail("验证订单状态失败，请稍后再试");
					}
					paying = false;
				}
			}
		});
		dialogCreator.setEnsureButtonText("支付成功");
		dialogCreator.setCanelButtonText("稍后处理");
		dialogCreator.showDialog();
	}
	
	private void showPayOptionsDialog(final PrepayOptions options){
		payDialog = new AlertDialog.Builder(context).create();
		// A tap outside cancels the dialog and fires the OnCancelListener below. The dismiss() in
		// the item click does not fire it, because dismissing is not cancelling.
		payDialog.setCanceledOnTouchOutside(true);
		payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if(payListener != null){
					payListener.onCancel("支付取消");
				}
				paying = false;
			}
		});
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_question_pay, null);
		payDialog.setView(contentView);
		HtmlView htmlView = (HtmlView) contentView.findViewById(R.id.pay_tips);
		if(TextUtils.isEmpty(options.getPayTips())){
			htmlView.setVisibility(View.GONE);
		}else{
			htmlView.setVisibility(View.VISIBLE);
			// The tips may arrive HTML-escaped, so they are unescaped before loading; for example
			// "&lt;b&gt;Hi&lt;/b&gt;" becomes "<div><b>Hi</b></div>".
			String html = String.format("<div>%s</div>", StringEscapeUtils.unescapeHtml4(options.getPayTips()));
			htmlView.loadHtml(html);
		}
		PayChannelAdapter payChannelAdapter = new PayChannelAdapter(context, options.getPayOptions());
		ListView payListView = (ListView) contentView.findViewById(R.id.pay_list);
		payListView.setAdapter(payChannelAdapter);
		payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same list handed to the adapter, so it maps straight to the
				// tapped channel.
				PrepayInfo info = options.getPayOptions().get(position);
				switch (info.getPay_channel()) {
				case "alipay":
					payByAlipay();
					break;
				case "wxpay":
					payByWechat();
					break;
				case "CASH_RMB":
					payByCash();
					break;
				default:
					if(payListener != null){
						payListener.onFail("不支持的支付方式");
					}
					break;
				}
				paying = false;
				payDialog.dismiss();
			}
		});
		CommonUtils2.enableImmersiveMode(payListView);
		payDialog.show();
	}
	
	private void payByAlipay(){
		// Checks that the Alipay app is installed before any order request is made.
		if(!CommonUtils.isPackageInstalled(context, "com.eg.android.AlipayGphone")){
			if(payListener != null){
				payListener.onFail("您还没有安装支付宝");
			}
			paying = false;
			return;
		}
		RoboSpiceManager.getInstance().startPostRequest(context, PFInterface.prepayALipay(), prepayData, "", new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance cachedSpiceRequest, String result, String timestamp) {				
				Runnable payRunnable = null;
				try {
					JSONObject dataObject = new JSONObject(result);
					int errorCode = dataObject.optInt("errorCode", -1); 
					if(errorCode == 0){
						// Copied into a final local so the anonymous Runnable can capture it.
						final JSONObject object = dataObject;
						payRunnable = new Runnable() {
							
							@Override
							public void run() {
								// PayTask takes an activity, so context must be a BaseActivity;
								// otherwise this cast throws on the worker thread.
								PayTask payTask = new PayTask((BaseActivity)context);
								String content = object.optString("content");
								String sign = object.optString("sign", "");
								// When the server sends no signature, the content is signed
								// locally and URL-encoded; if encoding fails the signature becomes
								// empty.
								if(TextUtils.isEmpty(sign)){
									String signContent = RsaSigner.sign(content, null);
									try {
										sign = URLEncoder.encode(signContent, "UTF-8");
									} catch (Exception e) {
										e.printStackTrace();
										sign = "";
									}
								}
								// For content a=1, sign xyz and signType RSA this yields
								// a=1&sign="xyz"&sign_type="RSA".
								String prepayContent = String.format("%s&sign=\"%s\"&sign_type=\"%s\"", content, sign, object.optString("signType", ""));
								// pay blocks until the Alipay flow returns, which is why this runs
								// on its own Thread and reports back through resultHandler.
								String result = payTask.pay(prepayContent);
								Message msg = new Message();
								msg.what = 1;
								msg.obj = result;
								Bundle data = new Bundle();
								// These Bundle keys are the ones resultHandler reads for the
								// status check and the cancel request.
								data.putString("tradeId", object.optString("payTradeId"));
								data.putString("itemId", object.optString("prepayId"));
								msg.setData(data);
								resultHandler.sendMessage(msg);
							}
						};
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A null runnable covers both a nonzero errorCode and a response that could not be
				// parsed.
				if(payRunnable == null){
					if(payListener != null){
						payListener.onFail("支付宝支付订单获取失败，请稍后再试");
					}
					paying = false;
				}else{
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance cachedSpiceRequest, String error) {
				if(payListener != null){
					payListener.onFail("网络不给力，请稍后再试");
				}
				paying = false;
			}
		});
	}
	
	private void payByCash(){
		RoboSpiceManager.getInstance().startPostRequest(context, PFInterface.prepayCashpay(), prepayData, "", new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance cachedSpiceRequest, String result, String timestamp) {
				// Starts at -1 so an unparsable response counts as failure.
				int errorCode = -1;
				try {
					JSONObject dataObject = new JSONObject(result);
					errorCode = dataObject.optInt("errorCode", -1); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(errorCode == 0){
					AccountInfoManager.sharedManager().reloadUserProperty();
					if(payListener != null){
						payListener.onSuccess("支付成功");
					}
				}else{
					if(payListener != null){
						payListener.onFail("支付失败");
					}
				}
				paying = false;
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance cachedSpiceRequest, String error) {
				if(payListener != null){
					payListener.onFail("网络不给力，请稍后再试");
				}
				paying = false;
			}
		});
	}
	
	private void payByWechat(){
		JSONObject object = null;
		try {
			// prepayData must parse as a JSON object; the extra wxAppId field is added to it
			// before it is posted.
			object = new JSONObject(prepayData);
			object.put("wxAppId", "YOUR_WX_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(object == null){
			if(payListener != null){
				payListener.onFail("预付参数格式错误");
			}
			paying = false;
			return;
		}
		// The API object is created and registered on the first WeChat payment, then reused.
		if(wxApi == null){
			wxApi = WXAPIFactory.createWXAPI(context, null);
			wxApi.registerApp("YOUR_WX_APP_ID");
		}
		if(!wxApi.isWXAppInstalled()){
			if(payListener != null){
				payListener.onFail("您还没有安装微信");
			}
			paying = false;
			return;
		}
		RoboSpiceManager.getInstance().startPostRequest(context, PFInterface.prepayWXpay(), object.toString(), "", new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance cachedSpiceRequest, String result, String timestamp) {				
				PayReq wechatRequest = null;
				try {
					JSONObject dataObject = new JSONObject(result);
					int errorCode = dataObject.optInt("errorCode", -1); 
					// All three keys must be present and non-null; if any is missing,
					// wechatRequest stays null and onFail is reported.
					if(errorCode == 0 && !dataObject.isNull("wxPrepayTrade") && !dataObject.isNull("payTradeId") && !dataObject.isNull("prepayId")){
						wechatRequest = new PayReq();
						wechatRequest.appId = "YOUR_WX_APP_ID";
						JSONObject wechatObject = dataObject.optJSONObject("wxPrepayTrade");
						wechatRequest.partnerId = wechatObject.optString("partnerId");
						wechatRequest.prepayId = wechatObject.optString("prepayId");
						wechatRequest.packageValue = wechatObject.optString("package");
						wechatRequest.nonceStr = wechatObject.optString("nonceStr");
						wechatRequest.timeStamp = wechatObject.optString("timeStamp");
						wechatRequest.sign = wechatObject.optString("sign");
						JSONObject wechatExt = new JSONObject();
						wechatExt.put("tradeId", dataObject.optString("payTradeId"));
						wechatExt.put("itemId", dataObject.optString("prepayId"));
						// The trade and prepay ids travel with the request as a JSON string in
						// extData.
						wechatRequest.extData = wechatExt.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(wechatRequest == null){
					if(payListener != null){
						payListener.onFail("微信支付订单获取失败，请稍后再试");
					}
					paying = false;
				}else if(!wxApi.sendReq(wechatRequest)){
					if(payListener != null){
						payListener.onFail("调起微信支付失败，请稍后再试");
					}
					paying = false;
				}
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance cachedSpiceRequest, String error) {
				if(payListener != null){
					payListener.onFail("网络不给力，请稍后再试");
				}
				paying = false;
			}
		});
	}
	
	/**
	 * The request is sent with a null callback, so its outcome is ignored. A JSONException while
	 * building the body is caught and whatever was built is still sent.
	 */
	private void cancelPayOrder(String itemId){
		String url = PFInterface.payCancel();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
			jsonObject.put("itemId", itemId);
			jsonObject.put("payChannel", "alpay");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		RoboSpiceManager.getInstance().startPostRequest(context, url, jsonObject.toString(), "", null);
	}
	
	private void checkPayStatus(final String id){
		String url = PFInterface.payTradeStatus(id);
		RoboSpiceManager.getInstance().startGetRequest(context, url, false, "", 0, new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance cachedSpiceRequest, String result, String timestamp) {
				int errorCode = -1;
				String errorInfo = null;
				try {
					JSONObject jsonObject = new JSONObject(result);
					errorCode = jsonObject.optInt("errorCode", -1);
					if(errorCode == 0){
						errorInfo = jsonObject.optString("status", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Success requires errorCode 0 and a status of exactly FINISHED. Any other status,
				// an unparsable reply or a failed request opens the confirm dialog.
				if(errorCode == 0 && !TextUtils.isEmpty(errorInfo) && "FINISHED".equals(errorInfo)){
					if(payListener != null){
						payListener.onSuccess("支付成功");
					}
					paying = false;
				}else{
					showConfirmDialog(id);
				}
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance cachedSpiceRequest, String error) {
				showConfirmDialog(id);
			}
		});
	}
}
