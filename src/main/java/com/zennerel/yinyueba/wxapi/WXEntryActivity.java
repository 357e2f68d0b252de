/*
 * Receives the results that the WeChat SDK hands back to this activity and turns them into app
 * broadcasts or a server call. onCreate and onNewIntent pass each incoming intent to the SDK
 * handle, which calls back onResp on this activity. A login result broadcasts its auth code inside
 * this app's package. A share result broadcasts an outcome action, except when a successful share
 * carries a positive task id in its transaction JSON: that posts the task step to the server and
 * lets the request callbacks close the activity. Every close goes through the overridden finish,
 * which swaps in a fade transition.
 */
package com.zennerel.yinyueba.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.zennerel.yinyueba.R;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	/**
	 * Created in onCreate and reused by onNewIntent, so it must exist before any intent is
	 * handled.
	 */
	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// handleIntent reads the SDK data from the intent and calls onReq or onResp on this
		// handler.
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later calls to getIntent return this newest intent rather than the
		// launching one.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override  
    public void onReq(BaseReq req) {
    }

	@Override
	public void onResp(BaseResp resp) {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			finish();
		}
		String result = "";
		switch (resp.getType()) {
		// Payment responses take no action in this class.
		case ConstantsAPI.COMMAND_PAY_BY_WX:	       
			break;
		case ConstantsAPI.COMMAND_SENDAUTH:
			if (resp.errCode == 0) {
				String code = ((SendAuth.Resp) resp).code;
				String state = ((SendAuth.Resp) resp).code;
				// setPackage below limits delivery of the auth code to receivers in this app's own
				// package.
				Intent intent = new Intent("NOTIFICATION_FRESH_WEIXIN_CODE");
				intent.putExtra("code", code);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
			// Closes after both successful and failed logins.
			finish();
			break;
		case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				SendMessageToWX.Resp sendResp = (SendMessageToWX.Resp) resp;
				try {
					// The transaction must be a JSON string whose "object" field is itself a
					// JSON-encoded string; for example {"object":"{\"taskId\":7,\"taskStep\":2}"}
					// leads to postTaskStep(7, 2). A parse error or a missing key is caught below
					// and falls through to the plain success broadcast.
					JSONObject transaction = new JSONObject(sendResp.transaction);
					JSONObject obj = new JSONObject(transaction.getString("object"));
					int taskId = obj.getInt("taskId");
					int taskStep = obj.getInt("taskStep");
					// A task id of zero or below means there is no task, so only the success
					// broadcast is sent.
					if (taskId > 0) {
						try {
							postTaskStep(taskId, taskStep);
							// the task request finishes the activity itself
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when there is no task, when parsing failed, or when postTaskStep threw
				// before returning.
				result = "NOTIFICATION_WX_SHARE_SUCCESS";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = "NOTIFICATION_WX_SHARE_CANCEL";
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "NOTIFICATION_WX_SHARE_FAIL";
				break;
			default:
				result = "NOTIFICATION_WX_SHARE_OTHER";
				break;
			}

			// One broadcast per share outcome, followed by closing the activity.
			Intent intent = new Intent(result);
			sendBroadcast(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	/**
	 * Every close plays the still_center/fade_out transition in place of the default one.
	 */
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.still_center, R.anim.fade_out);
	}

	/**
	 * Shows a loading dialog and posts {userId, taskId, taskStep} to the task URL. Both callbacks
	 * dismiss the dialog and close the activity, and success first reloads the user's properties.
	 * The request is handed to putNetworkTask.
	 */
	public void postTaskStep(int taskId, int taskStep) {
		showLoadingDialog("请求中");
		RoboSpiceManager manager = RoboSpiceManager.getInstance();
		String url = PFInterface.taskExecuteUrl();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
			jsonObject.put("taskId", taskId);
			jsonObject.put("taskStep", taskStep);
		} catch (JSONException e) {
			// If a put fails, the request still goes out with whichever fields were already added.
			e.printStackTrace();
		}
		RoboSpiceInstance instance = manager.startPostRequest(this, url, jsonObject.toString(), "", new RoboSpiceInterface() {

			@Override
			public void onRequestSuccess(RoboSpiceInstance instance, String resultString, String tag) {
				AccountInfoManager.sharedManager().reloadUserProperty();
				dismissLoadingDialog();
				WXEntryActivity.this.finish();
			}

			@Override
			public void onRequestFailed(RoboSpiceInstance instance, String error) {
				dismissLoadingDialog();
				WXEntryActivity.this.finish();
			}

		});

		putNetworkTask(instance);
	}
}
