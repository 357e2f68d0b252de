/*
 * Drives in-app purchases through two payment channels, Alipay and WeChat. Each concrete payer is
 * built with the hosting BaseActivity and the order bean. startPay calls loadOrder, which posts
 * the order to the server, and the reply in onRequestSuccess carries the data handed to the
 * channel SDK. The Alipay payers run PayTask on a worker thread and post its raw result to a
 * main-looper Handler. That Handler parses the result with PayResult and, on status 9000, polls
 * the server's trade-status endpoint before reporting success. The WeChat payers build and send a
 * PayReq and report nothing to the PayerListener themselves; results reach the caller only through
 * the listener set with setListener.
 */
package com.jalritec.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PFPayer {
	/**
	 * Order being paid, set by each subclass constructor. Its id is read when building the order
	 * request, and the coin payers also read rmb and quantity.
	 */
	PFInsertCoinActivity.Bean order_obj;

	public void setListener(PayerListener listener) {
		this.listener = listener;
	}

	/**
	 * May stay null; every call site in this file checks it before invoking a callback.
	 */
	PayerListener listener;

	/**
	 * Outcome callbacks. In the Alipay payers, the Error passed to onPayFailed is the one chosen
	 * by PayResult.sortAlipayError.
	 */
	public interface PayerListener {
		public void onPayFailed(PFPayer op, Error e);

		public void onPaySeccuss(PFPayer payer);
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 *
	 * @param content
	 *            待签名订单信息
	 */
	public static String sign(String content, String public_key) {
		// Delegates to RsaSigner. The Alipay payers call this only when the server reply has no
		// sign field, and they pass null as the key.
		return RsaSigner.sign(content, public_key);
	}

	/**
	 * Implementations post the order JSON and register themselves as the RoboSpice callback, so
	 * the reply lands in their own onRequestSuccess or onRequestFailed.
	 */
	public abstract void loadOrder();

	public abstract void startPay();

	public abstract void cancelPay();

	/**
	 * Message.what code used when the payment thread posts PayTask's raw result string to the
	 * main-looper Handler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Splits the raw string returned by PayTask.pay into its resultStatus, result and memo parts.
	 */
	public class PayResult {
		private String resultStatus;
		private String result;
		private String memo;

		public PayResult(String rawResult) {

			// Empty or null input leaves all three fields null; sortAlipayError then maps that to
			// the generic failure message.
			if (TextUtils.isEmpty(rawResult))
				return;

			// Each ';' segment is matched by its key prefix, and the braced value is cut out by
			// gatValue.
			String[] resultParams = rawResult.split(";");
			for (String resultParam : resultParams) {
				if (resultParam.startsWith("resultStatus")) {
					resultStatus = gatValue(resultParam, "resultStatus");
				}
				if (resultParam.startsWith("result")) {
					result = gatValue(resultParam, "result");
				}
				if (resultParam.startsWith("memo")) {
					memo = gatValue(resultParam, "memo");
				}
			}
		}

		@Override
		public String toString() {
			return "resultStatus={" + resultStatus + "};memo={" + memo
					+ "};result={" + result + "}";
		}

		/**
		 * Takes the text between the first "key={" and the last '}'. Example: "memo={ok}" with key
		 * memo has a 6-character prefix at index 0 and its last brace at 8, so substring(6, 8)
		 * gives "ok". A segment with no '}' makes lastIndexOf return -1, and substring then
		 * throws.
		 */
		private String gatValue(String content, String key) {
			String prefix = key + "={";
			return content.substring(content.indexOf(prefix) + prefix.length(),
					content.lastIndexOf("}"));
		}

		public String getResultStatus() {
			return resultStatus;
		}

		public String getMemo() {
			return memo;
		}

		public String getResult() {
			return result;
		}

		/**
		 * 6001 maps to the cancelled message and 6002 to the network-error message. Any other
		 * status, including null, maps to the generic payment-failed message.
		 */
		protected Error sortAlipayError() {
			if (TextUtils.equals(resultStatus, "6001")) {
				return new Error("支付已取消");
			}

			if (TextUtils.equals(resultStatus, "6002")) {
				return new Error("网络连接出错");
			}
			return new Error("支付失败");
		}
	};

	// 阿里支付
	public static class PFPayerTradeAlipay extends PFPayer implements
			RoboSpiceInterface {

		/**
		 * Trade endpoint supplied by the caller; loadOrder posts here instead of to a fixed
		 * PFInterface URL.
		 */
		private String url;
		protected BaseActivity mContext;
		/**
		 * Bound to the activity's main looper, so PayTask results sent from the worker thread are
		 * handled on the UI thread.
		 */
		private Handler mHandler;

		/**
		 * On the UI thread, shows a loading dialog and GETs the trade-status URL for id. A reply
		 * with errorCode 0 closes the prompt and reports success. Any other code, or a transport
		 * failure, shows the prompt instead. When the prompt's ensure fires with isCanceled true,
		 * this method is called again with the same id, so the user can retry as often as they
		 * like. Each call builds a new prompt.
		 */
		public void checkTradeStatusWithId(final String id) {
			mContext.runOnUiThread(new Runnable() {

				public void run() {
					OnEnsureListener o = new OnEnsureListener() {

						@Override
						public void ensure(boolean isCanceled) {
							if (isCanceled) {
								checkTradeStatusWithId(id);
							}
						}
					};
					final DialogCreator dialog = new DialogCreator(mContext,
							"提示",
							"如果您已经支付，可能您的订单还在处理中，请点击\"支付成功\"进行刷新，也可点击\"稍后处理\"关闭窗口，订单处理完成后我们将会把信息同步到您的设备中。\n如果您没有购买，请点击\"稍后处理\"关闭窗口。\"");
					dialog.setOnEnsureListener(o);
					mContext.showLoadingDialog("请稍后");

					String url = PFInterface.payTradeStatus(id);
					mContext.putNetworkTask(RoboSpiceManager.getInstance()
							.startGetRequest(mContext, url, false, "", 0,
									new RoboSpiceInterface() {

										@Override
										public void onRequestSuccess(
												RoboSpiceInstance requestInstance,
												String content,
												String rawResponseJsonData) {
											try {
												mContext.dismissLoadingDialog();
												JSONObject root = new JSONObject(
														content);
												// optInt returns 0 when errorCode is absent, so a
												// reply without that field counts as success.
												int errorCode = root.optInt(
														"errorCode");
												if (errorCode == 0) {
													if (dialog != null) {
														dialog.dismissDialog();
													}
													if (listener != null)
														listener.onPaySeccuss(PFPayerTradeAlipay.this);
												} else {
													// A non-zero code is routed into the failure
													// callback so that the retry prompt appears.
													onRequestFailed(
															requestInstance,
															content);
												}
											} catch (JSONException e) {
												// Unparseable content is only logged. The loading
												// dialog is already gone, and neither the prompt nor
												// the listener is triggered.
												e.printStackTrace();
											}
										}

										@Override
										public void onRequestFailed(
												RoboSpiceInstance requestInstance,
												String rawResponseJsonData) {
											mContext.dismissLoadingDialog();
											dialog.showDialog();
										}
									}));
				}
			});

		}

		public PFPayerTradeAlipay(BaseActivity context,
				PFInsertCoinActivity.Bean obj, String url) {
			super();
			this.url = url;
			mContext = context;
			this.order_obj = obj;
			// Runs on the main thread. Status 9000 refreshes account properties and then verifies
			// the trade with the tradeId from the message bundle. Any other status reports failure
			// to the listener, with an extra toast first for 8000.
			mHandler = new Handler(mContext.getMainLooper()) {
				@SuppressWarnings("unused")
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case SDK_PAY_FLAG: {
						PayResult payResult = new PayResult((String) msg.obj);

						// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
						String resultInfo = payResult.getResult();

						String resultStatus = payResult.getResultStatus();

						// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
						if (TextUtils.equals(resultStatus, "9000")) {
							// Properties are reloaded as soon as PayTask reports 9000, before the
							// server has confirmed the trade.
							AccountInfoManager.sharedManager()
									.reloadUserProperty();
							Bundle b = msg.getData();
							// Holds payTradeId from the order reply, which onRequestSuccess copied
							// into the bundle.
							String tradeId = b.getString("tradeId");
							checkTradeStatusWithId(tradeId);
						} else {
							// 判断resultStatus 为非"9000"则代表可能支付失败
							// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
							if (TextUtils.equals(resultStatus, "8000")) {
								Toast.makeText(mContext, "支付结果确认中",
										Toast.LENGTH_SHORT).show();
							}
							
							if (listener != null)
								listener.onPayFailed(PFPayerTradeAlipay.this,
										payResult.sortAlipayError());

						}
						break;
					}
					case SDK_CHECK_FLAG: {
						if (msg.obj.toString().equals("false")) {
						}
						break;
					}
					default:
						break;
					}
				}
			};

		}

		/**
		 * Returns whether the Alipay app package is installed. If it is not, shows an alert whose
		 * ensure callback with isCanceled true opens a market chooser for that package, and the
		 * caller does not start payment.
		 */
		public boolean check() {

			boolean havePkg = isPkgInstalled("com.eg.android.AlipayGphone");
			if (!havePkg) {
				mContext.showAlertDialog("提示", "在你的设备中没有找到支付宝，请确认安装",
						new OnEnsureListener() {

							@Override
							public void ensure(boolean isCanceled) {
								if (isCanceled) {
									Uri uri = Uri
											.parse("market://details?id=com.eg.android.AlipayGphone");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(Intent.createChooser(
											intent, "安装应用"));
								}
							}
						});
			}
			return havePkg;
		}

		/**
		 * getPackageInfo throws NameNotFoundException for a missing package; that leaves
		 * packageInfo null, so the method returns false.
		 */
		private boolean isPkgInstalled(String pkgName) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = mContext.getPackageManager().getPackageInfo(
						pkgName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (packageInfo == null) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public void startPay() {
			// The order is requested only after the app check passes.
			if (check())
				loadOrder();
		}

		@Override
		public void cancelPay() {
		}

		/**
		 * Puts order_obj.id under six trade-id keys, so one body fits whichever trade kind the
		 * endpoint in url handles. Any exception is swallowed, and no request is sent.
		 */
		@Override
		public void loadOrder() {
			try {
				String url = this.url;
				JSONObject param = new JSONObject();
				param.put("concertTradeId", order_obj.id);
				param.put("weikeTradeId", order_obj.id);
				param.put("itemTradeId", order_obj.id);
				param.put("questionTradeId", order_obj.id);
				param.put("albumTradeId", order_obj.id);
				param.put("musicTradeId", order_obj.id);
				Log.i("start pay", param.toString());

				// This payer is the callback, so the reply comes back to the two methods below.
				RoboSpiceManager.getInstance().startPostRequest(mContext, url,
						param.toString(), "", this);
			} catch (Exception ex) {

			}
		}

		/**
		 * Expects JSON containing content (the order string), optional sign and signType, and
		 * payTradeId and itemTradeId. PayTask.pay blocks, so it runs on a new thread, and its
		 * result is posted to mHandler. A reply that is not valid JSON is swallowed silently.
		 */
		@Override
		public void onRequestSuccess(RoboSpiceInstance requestInstance,
				String content, String rawResponseJsonData) {
			Log.i("start pay", "start " + content);
			try {
				JSONObject object = new JSONObject(content);
				final JSONObject root = object;
				final Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// Gives the worker thread a looper before PayTask is created; the matching
						// Looper.loop runs after the result has been posted.
						Looper.prepare();
						PayTask alipay = new PayTask(mContext);
						String payInfo = root.optString("content");
						String sign = root.optString("sign", "");
						// With no server sign, the order string is signed locally and then
						// URL-encoded as UTF-8. A server-supplied sign is used as it is.
						if (TextUtils.isEmpty(sign)) {
							sign = PFPayer.sign(payInfo, null);
							try {
								sign = URLEncoder.encode(sign, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						// Example: content a=1, sign S and signType RSA give
						// a=1&sign="S"&sign_type="RSA". A missing signType becomes an empty quoted
						// value, because optString returns "".
						String text = alipay.pay(payInfo + "&sign=\"" + sign
								+ "\"&sign_type=\"" + root.optString("signType")
								+ "\"");

						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = text;

						Bundle bundle = new Bundle();
						// Both ids ride in the message bundle so the main-thread handler can read
						// them alongside the raw result.
						bundle.putString("tradeId",
								root.optString("payTradeId"));
						bundle.putString("itemId",
								root.optString("itemTradeId"));
						msg.setData(bundle);
						mHandler.sendMessage(msg);

						Looper.loop();
					}
				};

				mContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Thread payThread = new Thread(payRunnable);
						payThread.start();

					}
				});
			} catch (Exception e) {
			}
		}

		/**
		 * A failed order request is only logged; the listener is not told.
		 */
		@Override
		public void onRequestFailed(RoboSpiceInstance requestInstance,
				String rawResponseJsonData) {
			Log.i("start pay", rawResponseJsonData);
		}
	}

	// 阿里支付
	public static class PFPlayerAlipay extends PFPayer implements
			RoboSpiceInterface {

		protected BaseActivity mContext;
		private Handler mHandler;
		/**
		 * Most recent retry prompt; each showTipsDialog call replaces it.
		 */
		private DialogCreator tipsDialog;

		/**
		 * Builds a fresh prompt with "支付成功" and "稍后处理" buttons. When ensure fires with isCanceled
		 * true, it re-polls the trade status, so this method and checkTradeStatusWithId form a
		 * retry loop driven by the user.
		 */
		private void showTipsDialog(final String tradeId) {
			tipsDialog = new DialogCreator(mContext, "提示",
					"如果您已经支付，可能您的订单还在处理中，请点击\"支付成功\"进行刷新，也可点击\"稍后处理\"关闭窗口，订单处理完成后我们将会把信息同步到您的设备中。\n如果您没有购买，请点击\"稍后处理\"关闭窗口。\"");
			tipsDialog.setOnEnsureListener(new OnEnsureListener() {

				@Override
				public void ensure(boolean isCanceled) {
					if (isCanceled) {
						checkTradeStatusWithId(tradeId);
					}

				}
			});
			tipsDialog.setEnsureButtonText("支付成功");
			tipsDialog.setCanelButtonText("稍后处理");
			tipsDialog.showDialog();
		}

		/**
		 * Stricter than the trade payer: success needs errorCode 0 and status FINISHED. errorCode
		 * defaults to -1, so a missing field or unparseable reply shows the prompt. Example:
		 * {"errorCode":0,"status":"PENDING"} also shows the prompt.
		 */
		public void checkTradeStatusWithId(final String tradeId) {
			mContext.runOnUiThread(new Runnable() {

				public void run() {
					mContext.showLoadingDialog("请稍后");
					String url = PFInterface.payTradeStatus(tradeId);
					mContext.putNetworkTask(RoboSpiceManager.getInstance()
							.startGetRequest(mContext, url, false, "", 0,
									new RoboSpiceInterface() {

										@Override
										public void onRequestSuccess(
												RoboSpiceInstance requestInstance,
												String content,
												String rawResponseJsonData) {
											JSONObject root;
											int errorCode = -1;
											String status = null;
											try {
												root = new JSONObject(content);
												errorCode = root.optInt(
														"errorCode", -1);
												status = root.optString(
														"status", "");
											} catch (JSONException e) {
												e.printStackTrace();
											}

											if (errorCode == 0
													&& !TextUtils
															.isEmpty(status)
													&& "FINISHED"
															.equals(status)) {
												if (listener != null)
													listener.onPaySeccuss(PFPlayerAlipay.this);
											} else {
												showTipsDialog(tradeId);
											}
											// The loading dialog is dismissed on both branches,
											// after any prompt has been shown.
											mContext.dismissLoadingDialog();
										}

										@Override
										public void onRequestFailed(
												RoboSpiceInstance requestInstance,
												String rawResponseJsonData) {
											mContext.dismissLoadingDialog();
											showTipsDialog(tradeId);
										}
									}));
				}
			});

		}

		/**
		 * POSTs userId, itemId and payChannel to the cancel endpoint. The reply only dismisses the
		 * loading dialog; nothing is reported to the listener.
		 */
		public void cancelTradeWithItemId(final String itemId) {
			mContext.runOnUiThread(new Runnable() {

				public void run() {
					mContext.showLoadingDialog("请稍后");

					String url = PFInterface.payCancel();
					JSONObject root = new JSONObject();
					try {
						root.put("userId", AccountInfoManager.sharedManager()
								.loginUserId());
						// Integer.valueOf throws NumberFormatException for an empty or non-numeric
						// itemId, and the JSONException catch does not handle that.
						root.put("itemId", Integer.valueOf(itemId));
						root.put("payChannel", "alpay");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mContext.putNetworkTask(RoboSpiceManager.getInstance()
							.startPostRequest(mContext, url,
									root.toString(), "", new RoboSpiceInterface() {

										@Override
										public void onRequestSuccess(
												RoboSpiceInstance requestInstance,
												String content,
												String rawResponseJsonData) {
											try {
												mContext.dismissLoadingDialog();
												JSONObject root = new JSONObject(
														content);
												int errorCode = root.optInt(
														"errorCode");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onRequestFailed(
												RoboSpiceInstance requestInstance,
												String rawResponseJsonData) {
											mContext.dismissLoadingDialog();
										}
									}));
				}
			});

		}

		/**
		 * No URL parameter: loadOrder always posts to the fixed coin-trade URL.
		 */
		public PFPlayerAlipay(BaseActivity context,
				PFInsertCoinActivity.Bean obj) {
			super();

			mContext = context;
			this.order_obj = obj;
			// Same result handling as the trade payer, except that a failure other than 8000 first
			// cancels the server trade using the bundle's itemId and then notifies the listener.
			mHandler = new Handler(mContext.getMainLooper()) {
				@SuppressWarnings("unused")
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case SDK_PAY_FLAG: {
						PayResult payResult = new PayResult((String) msg.obj);

						// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
						String resultInfo = payResult.getResult();

						String resultStatus = payResult.getResultStatus();

						// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
						if (TextUtils.equals(resultStatus, "9000")) {
							AccountInfoManager.sharedManager()
									.reloadUserProperty();
							Bundle b = msg.getData();
							String tradeId = b.getString("tradeId");
							checkTradeStatusWithId(tradeId);
						} else {
							// 判断resultStatus 为非"9000"则代表可能支付失败
							// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
							if (TextUtils.equals(resultStatus, "8000")) {
								Toast.makeText(mContext, "支付结果确认中",
										Toast.LENGTH_SHORT).show();
							} else {
								Bundle b = msg.getData();
								String itemId = b.getString("itemId");
								cancelTradeWithItemId(itemId);
							}
							if (listener != null)
								listener.onPayFailed(PFPlayerAlipay.this,
										payResult.sortAlipayError());

						}
						break;
					}
					case SDK_CHECK_FLAG: {
						if (msg.obj.toString().equals("false")) {
						}
						break;
					}
					default:
						break;
					}
				}
			};

		}

		public boolean check() {

			boolean havePkg = isPkgInstalled("com.eg.android.AlipayGphone");
			if (!havePkg) {
				mContext.showAlertDialog("提示", "在你的设备中没有找到支付宝，请确认安装",
						new OnEnsureListener() {

							@Override
							public void ensure(boolean isCanceled) {
								if (isCanceled) {
									Uri uri = Uri
											.parse("market://details?id=com.eg.android.AlipayGphone");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(Intent.createChooser(
											intent, "安装应用"));
								}
							}
						});
			}
			return havePkg;
		}

		private boolean isPkgInstalled(String pkgName) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = mContext.getPackageManager().getPackageInfo(
						pkgName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (packageInfo == null) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public void startPay() {
			if (check())
				loadOrder();
		}

		@Override
		public void cancelPay() {
		}

		/**
		 * Posts userId, itemId, price and, when present, quantity. Example: quantity "3" is sent
		 * as the integer 3. A non-numeric quantity throws, the catch swallows it, and no request
		 * goes out.
		 */
		@Override
		public void loadOrder() {
			try {
				String url = PFInterface.alipayCoinTradeUrl();
				JSONObject param = new JSONObject();
				param.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				param.put("itemId", order_obj.id);
				param.put("price", order_obj.rmb);
				if (order_obj.quantity != null) {
					param.put("quantity", Integer.valueOf(order_obj.quantity));
				}
				Log.i("start pay", param.toString());

				RoboSpiceManager.getInstance().startPostRequest(mContext, url,
						param.toString(), "", this);
			} catch (Exception ex) {

			}
		}

		/**
		 * Same PayTask flow as the trade payer. Here the bundled itemTradeId is what the handler
		 * passes to cancelTradeWithItemId.
		 */
		@Override
		public void onRequestSuccess(RoboSpiceInstance requestInstance,
				String content, String rawResponseJsonData) {
			Log.i("start pay", "start " + content);
			try {
				JSONObject object = new JSONObject(content);
				final JSONObject root = object;
				final Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						PayTask alipay = new PayTask(mContext);
						String payInfo = root.optString("content");

						String sign = root.optString("sign", "");

						if (TextUtils.isEmpty(sign)) {
							sign = PFPayer.sign(payInfo, null);
							try {
								sign = URLEncoder.encode(sign, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						String text = alipay.pay(payInfo + "&sign=\"" + sign
								+ "\"&sign_type=\"" + root.optString("signType")
								+ "\"");

						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = text;

						Bundle bundle = new Bundle();
						bundle.putString("tradeId",
								root.optString("payTradeId"));
						bundle.putString("itemId",
								root.optString("itemTradeId"));
						msg.setData(bundle);
						mHandler.sendMessage(msg);

						Looper.loop();
					}
				};

				mContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Thread payThread = new Thread(payRunnable);
						payThread.start();

					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		public void onRequestFailed(RoboSpiceInstance requestInstance,
				String rawResponseJsonData) {
			Log.i("start pay", rawResponseJsonData);
		}
	}

	// 微信支付
	public static class PFPayerWeichat extends PFPayer implements
			RoboSpiceInterface {

		BaseActivity mContext;

		/**
		 * Creates the IWXAPI and registers the app id before any request. The same id is sent to
		 * the server in loadOrder and set on the PayReq.
		 */
		public PFPayerWeichat(BaseActivity context,
				PFInsertCoinActivity.Bean order_obj) {
			super();

			mContext = context;
			msgApi = WXAPIFactory.createWXAPI(context, null);
			msgApi.registerApp("YOUR_WECHAT_APP_ID");
			this.order_obj = order_obj;
		}

		/**
		 * Final, so it must be assigned in the constructor, as it is.
		 */
		final IWXAPI msgApi;

		/**
		 * Request built from the latest successful order reply; overwritten on each reply.
		 */
		PayReq request;

		/**
		 * Unlike the Alipay payers, there is no app-installation check; the order is requested
		 * directly.
		 */
		@Override
		public void startPay() {

			Log.i("start pay", "start");
			loadOrder();
			
		}

		
		@Override
		public void cancelPay() {
		}

		/**
		 * Same body as the Alipay coin payer, plus wxAppId, posted to the WeChat coin-trade URL.
		 */
		@Override
		public void loadOrder() {
			try {
				String url = PFInterface.weixinPayCoinTradeUrl();
				JSONObject param = new JSONObject();
				param.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				param.put("wxAppId", "YOUR_WECHAT_APP_ID");
				param.put("itemId", order_obj.id);
				param.put("price", order_obj.rmb);
				if (order_obj.quantity != null) {
					param.put("quantity", Integer.valueOf(order_obj.quantity));
				}

				Log.i("start pay", param.toString());
				RoboSpiceManager.getInstance().startPostRequest(mContext, url,
						param.toString(), "", this);
			} catch (Exception ex) {

			}
		}

		/**
		 * Only errorCode 0, which is also the default when the field is absent, builds a PayReq
		 * from prepayTrade. The JSON key package goes into packageValue. If prepayTrade is
		 * missing, trade is null, the resulting exception is swallowed, and nothing is sent.
		 */
		@Override
		public void onRequestSuccess(RoboSpiceInstance requestInstance,
				String content, String rawResponseJsonData) {

			try {
				JSONObject root = new JSONObject(content);
				int errorCode = root.optInt("errorCode");
				if (errorCode == 0) {
					JSONObject trade = root.optJSONObject("prepayTrade");
					request = new PayReq();
					request.appId = "YOUR_WECHAT_APP_ID";
					request.partnerId = trade.optString("partnerId");
					request.prepayId = trade.optString("prepayId");
					request.packageValue = trade.optString("package");
					request.nonceStr = trade.optString("nonceStr");
					request.timeStamp = trade.optString("timeStamp");
					request.sign = trade.optString("sign");

					// payTradeId and itemTradeId travel with the request as JSON in extData, for
					// example {"tradeId":"T1","itemId":"5"}.
					JSONObject extra = new JSONObject();
					extra.put("tradeId", root.optString("payTradeId"));
					extra.put("itemId", root.optString("itemTradeId"));
					request.extData = extra.toString();

					// sendReq's boolean result is only logged; a false result does not reach the
					// listener.
					boolean br = msgApi.sendReq(request);
					Log.i("start pay", request.toString());
					Log.i("start pay", "start " + br);
				}

			} catch (Exception e) {

			}

		}

		/**
		 * A failed order request is only logged.
		 */
		@Override
		public void onRequestFailed(RoboSpiceInstance requestInstance,
				String rawResponseJsonData) {
			Log.i("start pay", rawResponseJsonData);

		}
	}

	// 微信支付
	public static class PFPayerTradeWeichat extends PFPayer implements
			RoboSpiceInterface {


		/**
		 * Caller-supplied trade endpoint that loadOrder posts to.
		 */
		private String mUrl;
		BaseActivity mContext;

		public PFPayerTradeWeichat(BaseActivity context,
				PFInsertCoinActivity.Bean order_obj, String url) {
			super();
			this.mUrl = url;
			mContext = context;
			msgApi = WXAPIFactory.createWXAPI(context, null);
			msgApi.registerApp("YOUR_WECHAT_APP_ID");
			this.order_obj = order_obj;
		}

		final IWXAPI msgApi;

		PayReq request;

		@Override
		public void startPay() {

			Log.i("start pay", "start");
			loadOrder();

		}

		@Override
		public void cancelPay() {
		}

		/**
		 * The same six trade-id keys as PFPayerTradeAlipay, plus wxAppId; exceptions are
		 * swallowed, and then no request is sent.
		 */
		@Override
		public void loadOrder() {
			try {
				String url = this.mUrl;

				JSONObject param = new JSONObject();
				param.put("concertTradeId", order_obj.id);
				param.put("weikeTradeId", order_obj.id);
				param.put("itemTradeId", order_obj.id);
				param.put("questionTradeId", order_obj.id);
				param.put("wxAppId", "YOUR_WECHAT_APP_ID");
				param.put("albumTradeId", order_obj.id);
				param.put("musicTradeId", order_obj.id);
				Log.i("start pay", param.toString());
				RoboSpiceManager.getInstance().startPostRequest(mContext, url,
						param.toString(), "", this);
			} catch (Exception ex) {

			}
		}

		/**
		 * Same handling as PFPayerWeichat.onRequestSuccess: a PayReq is built and sent only when
		 * errorCode is 0.
		 */
		@Override
		public void onRequestSuccess(RoboSpiceInstance requestInstance,
				String content, String rawResponseJsonData) {

			try {
				JSONObject root = new JSONObject(content);
				int errorCode = root.optInt("errorCode");
				if (errorCode == 0) {
					JSONObject trade = root.optJSONObject("prepayTrade");
					request = new PayReq();
					request.appId = "YOUR_WECHAT_APP_ID";
					request.partnerId = trade.optString("partnerId");
					request.prepayId = trade.optString("prepayId");
					request.packageValue = trade.optString("package");
					request.nonceStr = trade.optString("nonceStr");
					request.timeStamp = trade.optString("timeStamp");
					request.sign = trade.optString("sign");

					JSONObject extra = new JSONObject();
					extra.put("tradeId", root.optString("payTradeId"));
					extra.put("itemId", root.optString("itemTradeId"));
					request.extData = extra.toString();

					boolean br = msgApi.sendReq(request);
					Log.i("start pay", request.toString());
					Log.i("start pay", "start " + br);
				}

			} catch (Exception e) {

			}

		}

		/**
		 * A failed order request is only logged.
		 */
		@Override
		public void onRequestFailed(RoboSpiceInstance requestInstance,
				String rawResponseJsonData) {
			Log.i("start pay", rawResponseJsonData);

		}
	}

}
