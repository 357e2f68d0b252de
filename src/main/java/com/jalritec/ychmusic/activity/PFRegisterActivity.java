/*
 * Collects email, password and nickname from a registration form, checks them in that order, and
 * posts them as JSON to the register endpoint through RoboSpiceManager. Each validator stores its
 * trimmed value in a field that register later reads, so attemptRegister must run the validators
 * before calling register. A successful register reply saves the login through AccountInfoManager
 * and starts a second request for the user's info. onRequestSuccess tells the two replies apart by
 * their request tags. After the info reply, the activity either returns RESULT_SUCCESS_CODE to its
 * caller or opens PFCompleteInfoActivity, whose result code 200 also ends this screen with
 * success.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRegisterActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
	
	
	private PFHeader header;

	private EditText emailInput;
	private EditText nicknameInput;
	private EditText passwordInput;
	
	private Button loginButton;
	
	/**
	 * Set only by the matching validate method. Each validator first resets its field to null, so
	 * a failed check leaves no old value behind.
	 */
	private String email, nickname, password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		header = (PFHeader)findViewById(R.id.registerActivity_header);
		header.setDefaultTitle("注册", "subtitlebsubtitle");
		// The button with the login id acts as the register submit button, and onClick matches on
		// this same id.
		loginButton = (Button)findViewById(R.id.button_login_activity_main);
		emailInput = (EditText)findViewById(R.id.input_email);
		passwordInput = (EditText)findViewById(R.id.input_pwd);
		nicknameInput = (EditText) findViewById(R.id.input_nickname);
	}
	
	@Override
	protected void initEvents() {
		header.setListener(this);
		loginButton.setOnClickListener(this);
	}
	
	private boolean isValidEmail(String email) {
		Pattern emailPattern = Pattern.compile("\\w[\\w.-]*@[\\w.-]+\\.\\w+");
		Matcher emailMatcher = emailPattern.matcher(email);
		return emailMatcher.matches();
	}
	
	/**
	 * The text is trimmed before the length check, so input of only spaces counts as empty.
	 */
	private boolean isEmpty(EditText editText) {
		boolean emptyFlag = true;
		String inputString = editText.getText().toString().trim();
		if (inputString != null && inputString.length() > 0) {
			emptyFlag = false;
		}
		return emptyFlag;
	}
	
	private boolean validateEmail() {
		boolean validFlag = false;
		email = null;
		if (isEmpty(emailInput)) {
			showCustomToast("请输入邮箱");
			emailInput.requestFocus();
		} else {
			String emailAddr = emailInput.getText().toString().trim();
			if (isValidEmail(emailAddr)) {
				validFlag = true;
				email = emailAddr;
			} else {
				showCustomToast("邮箱格式不正确");
				emailInput.requestFocus();
			}
		}
		return validFlag;
	}
	
	private boolean validateNickname() {
		boolean validFlag = false;
		nickname = null;
		if (isEmpty(nicknameInput)) {
			showCustomToast("请输入用户昵称");
			nicknameInput.requestFocus();
		} else {
			validFlag = true;
			nickname = nicknameInput.getText().toString().trim();
		}
		return validFlag;
	}
	
	/**
	 * Length is measured after trimming, and 4 to 16 characters inclusive pass. So "abc" gets the
	 * too-short message and a 17-character string gets the too-long one. There is no separate
	 * empty check, so empty input falls under the too-short message.
	 */
	private boolean validatePassword() {
		boolean validFlag = false;
		password = null;
		String pwdString = passwordInput.getText().toString().trim();
		if (pwdString.length() < 4) {
			showCustomToast("密码不能小于4位");
			passwordInput.requestFocus();
		} else if (pwdString.length() > 16) {
			showCustomToast("密码不能大于16位");
			passwordInput.requestFocus();
		} else {
			password = pwdString;
			validFlag = true;
		}
		return validFlag;
	}
	
	private void attemptRegister() {
		// Short-circuit order means only the first failing field shows its toast and takes focus:
		// email first, then password, then nickname.
		if (!validateEmail() || !validatePassword() || !validateNickname()) {
			return ;
		}
		register(email, nickname, password);
	}
	
	/**
	 * Result code reported to the caller on each successful exit: from the header's right button,
	 * from the info screen's result, or directly after the user info loads.
	 */
	private static final int RESULT_SUCCESS_CODE = 100;
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.button_login_activity_main) {
			attemptRegister();
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		setResult(RESULT_SUCCESS_CODE);
		finish();
	}

	/**
	 * Only a result code of 200 from the launched activity closes this screen with success. The
	 * requestCode is not checked.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200) {
        	setResult(RESULT_SUCCESS_CODE);
        	finish();
        }
    }
	
	public void openCompleteInfo() {
		Intent intent = new Intent(this, PFCompleteInfoActivity.class);
		startActivityForResult(intent, 200);
	}
	
	/**
	 * Any stored account is cleared via logout before the request is sent. The tag
	 * registerRequestTag is what onRequestSuccess matches to recognise this reply.
	 */
	public void register(String email, String nickname, String pwd) {
		showLoadingDialog("正在注册,请稍后...");
		try {
			AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
			String url =  PFInterface.registAccountUrl();
			JSONObject params = new JSONObject();
			params.put("email", email);
			params.put("password", pwd);
			params.put("nickname", nickname);
			String jsonString = params.toString();
			RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonString, "registerRequestTag", this);
			putNetworkTask(instance);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Called from onRequestSuccess after registration succeeds, with the same loading message. Its
	 * tag infoRequestTag routes the reply to the user info branch.
	 */
	public void loadUserInfo(int userId) {
		showLoadingDialog("正在注册,请稍后...");
		try {
			String url =  PFInterface.userInfoUrl(userId);
			RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url, false, "infoRequestTag", 0, this);
			putNetworkTask(instance);
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String responseStr,
			String url) {
		// The dialog is dismissed on the UI thread through runOnUiThread. For a register reply,
		// loadUserInfo shows it again for the follow-up request.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		try {
			JSONObject obj = new JSONObject(responseStr);
			// optInt yields 0 when errorCode is absent, so a reply without that key is treated as
			// success.
			int errorCode = obj.optInt("errorCode");
			if (errorCode == 0) {
				if (instance.getTag().equalsIgnoreCase("registerRequestTag")) {
					// update the account info here
					AccountInfoManager.sharedManager().saveAccountInfoWithLogin(obj);
					// The user id is read after the register reply has been saved, so the
					// follow-up info request uses the id from that save.
					loadUserInfo(AccountInfoManager.sharedManager().loginUserId());
					sendBroadcast(new Intent("NOTIFICATION_USER_LOG_IN"));
				} else if (instance.getTag().equalsIgnoreCase("infoRequestTag")) {
					AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(obj);
					AccountInfoManager.sharedManager().reloadUserProperty();
					// A non-null teacher object under user marks a teacher. Album access is then
					// saved as off unless teacher.album_enable equals "1" ignoring case. For
					// example, "1" turns it on, while "0" or a null value leaves it off.
					if (obj.optJSONObject("user").isNull("teacher") == false) {
						AccountInfoManager.sharedManager().saveTeacher(true);
						AccountInfoManager.sharedManager().saveAlbumEnable(false);
						if (!obj.optJSONObject("user").optJSONObject("teacher").isNull("album_enable"))
						{
							if (obj.optJSONObject("user").optJSONObject("teacher").optString("album_enable").equalsIgnoreCase("1")) {
								AccountInfoManager.sharedManager().saveAlbumEnable(true);
							}
						}
					} else {
						AccountInfoManager.sharedManager().saveTeacher(false);
					}
					CommonUtils2.syncLoginSession(context);
					sendBroadcast(new Intent("NOTIFICATION_PROPERTY_SUC"));
					// A stored portrait value above 0 ends registration here. Otherwise
					// PFCompleteInfoActivity is opened, and onActivityResult decides later whether
					// to finish.
					if (AccountInfoManager.sharedManager().loginUserPortrait() > 0) {
						setResult(RESULT_SUCCESS_CODE);
			        	finish();
					} else {
						openCompleteInfo(); 
					}
				}
			} else if (errorCode == 5) {
				// error code 5 is not reported as a failure
			} else {
				// Any error code other than 0 and 5 goes to onRequestFailed, which dismisses the
				// dialog and shows the network failure toast.
				this.onRequestFailed(instance, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("网络请求失败，请稍后重试");
			}
		});
	}
}
