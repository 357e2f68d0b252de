/*
 * Runs the phone-number check that comes before registration. The user enters a number and asks
 * for a verification code through a GET request, and a static ResendHandler then counts down on
 * the resend label. Next posts the phone number and code for checking; on success it opens
 * PFPhoneRegisterActivity with request code 233. When that screen returns RESULT_OK, this activity
 * returns RESULT_OK too and finishes. validatePhone and validateVerifyCode store the trimmed input
 * in the phone and checkCode fields, which the network calls read, so they must run before any
 * request.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PhoneVerifyActivity extends BaseActivity {
	private EditText phoneEdit, verifyCodeEdit;
	private TextView getVerifyCodeView;
	private PFHeader topBar;
	private String phone, checkCode;
	/**
	 * Static, and replaced by a new instance on each initViews, so it always refers to the handler
	 * of the most recently created screen.
	 */
	private static ResendHandler resendHandler;

	/**
	 * Counts down once per second on the main thread. Starting from resendTime 60, each message
	 * lowers it and shows the result, so the label reads 59, 58 … 1 while disabled. The message
	 * that finds it at 1 resets it to 60 and re-enables the label.
	 */
	private static class ResendHandler extends Handler {
		private int resendTime = 60;
		private WeakReference<TextView> tvGetVerifyCodeWR;

		ResendHandler(TextView tvGetVerifyCode) {
			// Held weakly so a pending delayed message does not keep the TextView alive; if it has
			// been cleared, the countdown still runs but skips the UI updates.
			tvGetVerifyCodeWR = new WeakReference<TextView>(tvGetVerifyCode);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			TextView tvGetVerifyCode = tvGetVerifyCodeWR.get();
			if (resendTime > 1) {
				resendTime--;
				if (tvGetVerifyCode != null) {
					tvGetVerifyCode.setEnabled(false);
					tvGetVerifyCode.setText("重发(" + resendTime + ")");
				}
				// Reschedules through the static field, so the next tick goes to whichever handler
				// that field holds at this moment.
				resendHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				// Resets before re-enabling, so the next successful code request starts a full
				// countdown again.
				resendTime = 60;
				if (tvGetVerifyCode != null) {
					tvGetVerifyCode.setEnabled(true);
					tvGetVerifyCode.setTextColor(Color.rgb(255, 117, 127));
					tvGetVerifyCode.setText("重  发");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verify);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		topBar = (PFHeader) findViewById(R.id.top_bar);
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		verifyCodeEdit = (EditText) findViewById(R.id.et_verify_code);
		getVerifyCodeView = (TextView) findViewById(R.id.tv_get_verify_code);

		topBar.setDefaultTitle("验证手机号码", "");
		topBar.getmRightBtn().setVisibility(View.GONE);
		resendHandler = new ResendHandler(getVerifyCodeView);
	}

	@Override
	protected void initEvents() {
		topBar.setListener(new PFHeader.PFHeaderListener() {
			@Override
			public void onRightClicked() {

			}

			@Override
			public void onLeftClicked() {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// 233 is the request code used when PFPhoneRegisterActivity is launched after a
				// successful check, so finishing registration also closes this screen.
				case 233: {
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Click handler with the clicked View as its parameter; the code is requested only when the
	 * number passes validatePhone.
	 */
	public void onGetVerifyCode(View view) {
		if (validatePhone()) {
			requestVerifyCode(phone);
		}
	}

	public void onNext(View view) {
		// Both checks must pass, and their order matters: validatePhone runs first, so an invalid
		// phone number is reported before an empty code.
		if (validatePhone() && validateVerifyCode()) {
			submitPhoneRegister();
		}
	}

	public void onAgreement(View v) {
		startActivity(
				WebViewActivity.buildIntent(context, PFInterface.agreementRegister())
		);
	}

	public void submitPhoneRegister() {
		showLoadingDialog("正在处理，请稍后...");
		try {
			// Clears the stored account and logs out before the check is posted, so the
			// registration flow starts with no signed-in account.
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			JSONObject jsonAccount = new JSONObject();
			jsonAccount.put("phone", phone);
			jsonAccount.put("checkCode", checkCode);
			String postData = jsonAccount.toString();

			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					PFInterface.registerPhoneCheck(),
					postData, "",
					new RoboSpiceInterface() {
						@Override
						public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String responseBody, String urlStr) {
							try {
								JSONObject json = new JSONObject(responseBody);
								int errorCode = json.optInt("errorCode");

								// errorCode 0 means the server accepted the phone/code pair; the
								// pair is passed on as extras so the next screen does not ask for
								// them again.
								if (errorCode == 0) {
									Intent intent = new Intent(context, PFPhoneRegisterActivity.class);
									intent.putExtra("phone", phone);
									intent.putExtra("checkCode", checkCode);
									startActivityForResult(intent, 233);
									dismissLoadingDialog();
									return;
								}
								// errorCode 5 brings the server's own message.
								if (errorCode == 5) {
									dismissLoadingDialog();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Any other errorCode or an unparsable body closes the dialog and
							// shows a failure message.
							dismissLoadingDialog();
							showCustomToast("验证失败，请重试");
						}

						@Override
						public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
							dismissLoadingDialog();
							showCustomToast("请检查网络");
						}
					}));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 获取验证码
	private void requestVerifyCode(String phoneNumber) {
		showLoadingDialog("加载中");

		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				PFInterface.checkCodeUrl(phoneNumber),
				false, "", 0, new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String responseBody, String urlStr) {
						try {
							JSONObject json = new JSONObject(responseBody);
							int errorCode = json.optInt("errorCode");

							// Only errorCode 0 starts the countdown; sendEmptyMessage fires the
							// first tick right away, so the label shows 59 almost at once.
							if (errorCode == 0) {
								showCustomToast("验证码已发送");
								getVerifyCodeView.setTextColor(Color.rgb(180, 180, 180));
								resendHandler.sendEmptyMessage(0);
								dismissLoadingDialog();
								return;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// A nonzero errorCode or an unparsable body falls through to the same path
						// as a network failure: the dialog is closed and the network toast is
						// shown.
						onRequestFailed(roboSpiceInstance, urlStr);
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
						dismissLoadingDialog();
						showCustomToast("请检查网络");
					}
				}));
	}

	private boolean validatePhone() {
		boolean validate = true;

		// Stores the trimmed text even when it fails the check, so phone always holds the last
		// value that was entered.
		phone = phoneEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone) || !CommonUtils.isPhoneNumber(phone)) {
			validate = false;

			showCustomToast("请输入正确的手机号码");
			phoneEdit.requestFocus();
		}

		return validate;
	}

	private boolean validateVerifyCode() {
		boolean validate = true;

		checkCode = verifyCodeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(checkCode)) {
			validate = false;

			showCustomToast("请输入您的验证码");
			verifyCodeEdit.requestFocus();
		}

		return validate;
	}

}
