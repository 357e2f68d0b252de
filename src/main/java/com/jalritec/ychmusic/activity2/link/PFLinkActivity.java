/*
 * Handles an incoming link on behalf of another app: on each resume it either returns to that app
 * or asks the server to verify the caller's package signature. On verification errorCode 0 the
 * flow runs handleLinkIntent, then verifyLink, then checkLinkParams, which opens the "link"
 * parameter and records the intent in the static PackageUtils.pendingIntent. The next onResume
 * finds that intent, clears it and finishes by launching the "bid" package. Other server answers,
 * and network or JSON failures, go to finishAndOpenApp.
 */
package com.jalritec.ychmusic.activity2.link;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.zennerel.appconfig.AppSettings;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class PFLinkActivity extends BaseActivity {

	/**
	 * Codes passed to finishWithCode; the shown code uses only STATE_OK and ERROR_LINK.
	 */
	public static int STATE_NONE = -1,STATE_OK = 0;
	public static int ERROR_LINK = 10001;

	public static int REQUEST_AUTH = 11001;
	
	/**
	 * Filled from getIntent on first use; later methods read it without a null check, so
	 * requestAppVerify or handleLinkIntent must have set it first.
	 */
	private Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfauth);
		
		initViews();
		initEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Non-null only after checkLinkParams opened a link, so reaching this branch means the
		// user came back from that link; clearing it first keeps the next resume from finishing
		// again.
		if(PackageUtils.pendingIntent != null) {
			PackageUtils.pendingIntent = null;
			finishWithCode(STATE_OK);
		} else {
			requestAppVerify();
		}
	}

	private void handleLinkIntent() {
		if(intent == null ) {
			intent = getIntent();
		}
		
		verifyLink();
	}
	
	private String getSignature(String bundleID) {
		/*
		 * 在测试环境 中返回 (sign) 而在真实环境中返回真实的签名
		 */
		return AppSettings.testMode ? "sign" : PackageUtils.getSignatureMd5(PFLinkActivity.this, bundleID);
	}
	
	private void requestAppVerify() {
		if(intent == null) intent = getIntent();
		
		if(!PackageUtils.isActivityRunning(this, MainActivity.class)) {
		}

		// The caller's package comes from the "pkg" extra, falling back to the "bid" query
		// parameter of the data URI.
		String bundleId = intent.getStringExtra("pkg");
		if(TextUtils.isEmpty(bundleId) 
				&& intent.getData().getQueryParameterNames().contains("bid")) {
			bundleId = intent.getData().getQueryParameter("bid");
		}
		
		// With no package to verify there is nothing to return to, so the loading screen is
		// started in a new task and this screen closes.
		if(TextUtils.isEmpty(bundleId)) {
			Intent loadingIntent = new Intent(this, PFLoadingActivity.class);
			loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loadingIntent);
			finish();
			return;
		}
		String signature = getSignature(bundleId);
		String uri = PFInterface.appVerifySignUrl(bundleId, signature);
		RoboSpiceManager.getInstance().startGetRequest(this, uri, false, "", 0, 
			new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String result, String uri) {
				PFLinkActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(result);
							int errorCode = json.optInt("errorCode");
							
							// optInt yields 0 when "errorCode" is absent, so a reply without it
							// counts as success; 201, any other code and unparsable JSON all end
							// in finishAndOpenApp.
							switch (errorCode) {
							case 0:
								handleLinkIntent();
								break;
							case 201:
								finishAndOpenApp();
								break;
							/*
							 * 其他错误
							 */
							default:
								onRequestFailed(request, uri);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onRequestFailed(request, uri);
						}
					}
				});
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance request, String uri) {
				PFLinkActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishAndOpenApp();
					}
				});
			}
		});
	}
	
	private void verifyLink() {
		checkLinkParams();
	}
	
	private void checkLinkParams() {

		// All three query parameters must be present; if any one of bid, appId or link is missing,
		// the screen finishes with ERROR_LINK.
		boolean valid = 
				intent.getData().getQueryParameterNames().contains("bid")
				&& intent.getData().getQueryParameterNames().contains("appId")
				&& intent.getData().getQueryParameterNames().contains("link");
		
		if(!valid) {
			finishWithCode(ERROR_LINK);
		} else {
			String link = intent.getData().getQueryParameter("link");
			String decodeLink = link;
			
			// Only when the link opens is the intent parked for onResume to pick up; otherwise the
			// screen finishes at once.
			if(HtmlViewHelper.openLink(decodeLink, this, false)) {
				PackageUtils.pendingIntent = intent;
			} else {
				finishWithCode(ERROR_LINK);
			}
		}
	}

	/**
	 * The package to launch is the "bid" query parameter, or the "pkg" extra when the URI is
	 * missing or has no bid.
	 */
	private void finishAndOpenApp() {
		finish();	
		String pkg = intent.getData() != null ? intent.getData().getQueryParameter("bid") : null;
		if(TextUtils.isEmpty(pkg)) pkg = intent.getStringExtra("pkg");
		PackageUtils.launchApp(this, pkg);
	}
	
	/**
	 * Whatever the code, the screen finishes and launches the package in the "bid" query
	 * parameter, which requires the intent to carry a data URI.
	 */
	private void finishWithCode(int code) {
		String pkg = intent.getData().getPath();
		String state = intent.getData().getQueryParameter("state");
		String result = getReturnState(code);
		
		finish();
		
		pkg = intent.getData().getQueryParameter("bid");
		PackageUtils.launchApp(this, pkg);
	}
	
	private String getReturnState(int code) {
		
		return "";
	}
	
	@Override
	protected void initViews() {
		
		// Logs the process id.
		Log.d("PFLinkActivity", "pid = " + Process.myPid());
	}

	@Override
	protected void initEvents() {
		
	}

}
