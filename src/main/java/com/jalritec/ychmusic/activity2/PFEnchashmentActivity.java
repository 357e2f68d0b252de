/*
 * Collects a payee name, an account and a whole-number amount, then posts a cash withdrawal
 * request. On create it shows a loading dialog, registers a receiver for
 * NOTIFICATION_PROPERTY_SUC, asks AccountInfoManager to reload the user's property and fetches
 * cash info whose tips HTML fills tipsView. The submit button is enabled only while all three
 * inputs hold text; a click runs the checks, and applyCash posts a JSON body tagged
 * registerRequestTag. Both requests return through onRequestSuccess and onRequestFailed, which
 * tell them apart by tag; a successful application opens the withdrawal history and closes this
 * screen.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFEnchashmentActivity extends BaseActivity implements TextWatcher, View.OnClickListener, PFHeader.PFHeaderListener,
		RoboSpiceInterface {

	private PFHeader header;
	private EditText nameInput;
	private EditText accountInput;
	private EditText amountInput;
	private Button submitButton;
	private HtmlView tipsView;

	/**
	 * amount, payeeAccount and payeeName are set by the check methods, and submit reads them only
	 * after all checks pass.
	 */
	private int amount;
	private String payeeAccount;
	private String payeeName;
	public PropertyReveiver propertyReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfenchashment);
		initViews();
		initEvents();
		showLoadingDialog("加载中,请稍后");
		propertyReceiver = new PropertyReveiver();
		// Registered before reloadUserProperty is called, so a broadcast that arrives during the
		// reload still updates the balance hint; onDestroy unregisters it.
		registerReceiver(propertyReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
		AccountInfoManager.sharedManager().reloadUserProperty();

		loadCashInfo();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(propertyReceiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.registerActivity_header);
		header.setDefaultTitle("提现", "");

		submitButton = (Button) findViewById(R.id.button_login_activity_main);
		nameInput = (EditText) findViewById(R.id.input_name);
		accountInput = (EditText) findViewById(R.id.input_email);
		tipsView = (HtmlView) findViewById(R.id.tipsView);
		amountInput = (EditText) findViewById(R.id.input_verify);
		// Shows the balance cached at this moment with two decimals, so 12.5 appears as 12.50; the
		// receiver rewrites the hint later.
		amountInput.setHint(String.format("当前余额%.2f元", AccountInfoManager.sharedManager().userPropertyRMB()));
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
		submitButton.setOnClickListener(this);
		nameInput.addTextChangedListener(this);
		accountInput.addTextChangedListener(this);
		amountInput.addTextChangedListener(this);
	}

	private void loadCashInfo() {

		String url = PFInterface.cashInfoUrl(AccountInfoManager.sharedManager().loginUserId());
		RoboSpiceInstance requestObj = RoboSpiceManager.getInstance().startGetRequest(PFEnchashmentActivity.this, url, 74, "freshRequestTag", 0, this);
		putNetworkTask(requestObj);
	}

	private boolean isNumeric(String str) {
		// matches() needs the whole string to be ASCII digits: "100" passes, while "1.5", "-3" and
		// "" fail.
		Pattern pattern = Pattern.compile("(\\d{1,})");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	private boolean isEmpty(EditText editText) {
		// Because of trim, text made only of spaces counts as empty.
		String text = editText.getText().toString().trim();
		if (text == null || text.length() <= 0) {
			return true;
		}

		return false;
	}

	private boolean checkAmount() {
		// Reset first so a failed check leaves 0; an entry of "0" passes the checks and gives an
		// amount of 0.
		amount = 0;
		if (isEmpty(amountInput)) {
			showAlertDialog("提示", "请输入金额");
			amountInput.requestFocus();
			return false;
		} else {
			String amountString = amountInput.getText().toString().trim();
			boolean result = isNumeric(amountString);
			if (result) {
				// A digit string beyond int range, such as eleven nines, makes Integer.valueOf
				// throw NumberFormatException, which is reported as an incorrect amount.
				try {
					amount = Integer.valueOf(amountString);
				} catch (NumberFormatException e) {
					showAlertDialog("提示", "金额不正确");
					amountInput.requestFocus();
					return false;
				}
			} else {
				showAlertDialog("提示", "金额不正确");
				amountInput.requestFocus();
				return false;
			}
		}

		return true;
	}

	private boolean checkAccount() {
		payeeAccount = null;
		String account = accountInput.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			showAlertDialog("提示", "请输入支付宝账号");
			accountInput.requestFocus();
			return false;
		}
		payeeAccount = account;
		return true;
	}

	private boolean checkName() {
		payeeName = null;
		String name = nameInput.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			showAlertDialog("提示", "请输入支付宝用户名");
			nameInput.requestFocus();
			return false;
		}
		payeeName = name;
		return true;
	}

	private void submit() {
		// The checks stop at the first failure in the order name, account, amount, so only that
		// field shows an alert and takes focus.
		if (checkName() && checkAccount() && checkAmount()) {
			applyCash(payeeName, payeeAccount, amount);
		}
	}

	// --------------------onclick-------------------------
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_login_activity_main) {
			submit();
		}
	}

	// ----------------------PFHeader delegate---------------------------

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// Result code 100 lets the caller tell a right-button exit apart from the left button,
		// which finishes without a result.
		this.setResult(100);
		finish();
	}

	// ----------------------apply for cash --------------

	public void applyCash(String aliPayUserName, String aliPayAccount, int money) {
		showLoadingDialog("提交中,请稍后...");
		try {
			String urlString = PFInterface.cashApplyUrl();
			JSONObject josonBody = new JSONObject();
			// The body sends the trimmed name, account and user id, and rmb carries the integer
			// from checkAmount.
			josonBody.put("alipayName", aliPayUserName);
			josonBody.put("alipayAccount", aliPayAccount);
			josonBody.put("userId", AccountInfoManager.sharedManager().loginUserId());
			josonBody.put("rmb", money);
			// This tag lets the response handlers tell the application apart from the cash info
			// request.
			RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(PFEnchashmentActivity.this, urlString, josonBody.toString(), "registerRequestTag", this);
			putNetworkTask(request);
		} catch (Exception e) {
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String json, String url) {

		// Only the dialog dismissal is posted to the UI thread; the parsing below runs on the
		// thread that calls this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		try {
			JSONObject jsonObject = new JSONObject(json);
			int errorCode = jsonObject.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase("registerRequestTag")) {
					showSingleButtonDialog("提示", "申请提现成功", new CustomDialogInterface() {
						@Override
						public void onClick(View view) {
							startActivity(PFEnchashmentHistoryActivity.class);
							finish();
						}
					});
				} else if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					// The tips arrive HTML-escaped, and unescapeHtml4 turns text such as &lt;b&gt;
					// back into <b> before it is rendered.
					if (jsonObject.has("tips")) {
						String content = StringEscapeUtils.unescapeHtml4(jsonObject.optString("tips"));
						tipsView.loadHtml(content);
					}
				}
			} else if (errorCode == 5) {
			} else {
				// errorCode 5 gets no handling beyond closing the dialog; any other non-zero code
				// goes to onRequestFailed, which closes it again and shows a toast only for the
				// application request.
				onRequestFailed(request, url);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});

		// A failed cash info request does nothing here beyond closing the dialog.
		if (request.getTag().equalsIgnoreCase("registerRequestTag")) {
			showCustomToast("请求失败，请稍后重试");
		}
	}

	// ---------------------text watch-----------------
	@Override
	public void beforeTextChanged(final CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(final Editable s) {
		// One watcher serves all three inputs, so this runs after any edit; the amount field turns
		// bold while it holds text.
		if (isEmpty(amountInput)) {
			amountInput.setTypeface(Typeface.DEFAULT);
		} else {
			amountInput.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// The button is enabled only while the trimmed name, account and amount are all non-empty.
		if (TextUtils.isEmpty(s.toString().trim()) || isEmpty(nameInput) || isEmpty(accountInput) || isEmpty(amountInput)) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}
	}

	class PropertyReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Uses the same format as initViews and runs again after each property broadcast.
			amountInput.setHint(String.format("当前余额%.2f元", AccountInfoManager.sharedManager().userPropertyRMB()));
		}
	}
}
