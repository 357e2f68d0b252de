/*
 * Shows a ringing call and runs it until it ends. onCreate reads the call from the intent extras,
 * prepares the inherited call session and screen, binds the views and fills in the caller. The
 * buttons lead to acceptCall, hangUp or the mute and hand-free toggles. The SDK's answered,
 * released and failed callbacks, filtered by currentCallId, move the screen to the talking state
 * or close it. onDestroy puts audio settings back and marks that no call is going on.
 */
package com.jalritec.ychmusic.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.voip.AudioVideoCallActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;

/*
 * Incoming VoIP call activity, opened by the SDK's pending intent set in CCPHelper. The call id,
 * caller and call type come as the ECDevice.CALLID, CALLER and CALLTYPE extras.
 */
public class PFCallInActivity extends AudioVideoCallActivity implements View.OnClickListener {

	/** Reason sent to the caller when the call is turned down. */
	private static final int REASON_REFUSED = 175603;

	private InstrumentedDraweeView photoView;
	private TextView durationText;
	private TextView numberText;
	private Chronometer chronometer;
	private Button acceptButton;
	private Button rejectButton;
	private String caller;

	final Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_call_interface);
		this.incomingCall = true;
		Bundle extras = getIntent().getExtras();
		// Without a call id nothing else is set up, so the screen closes at once.
		if (extras == null || TextUtils.isEmpty(extras.getString(ECDevice.CALLID))) {
			finish();
			return;
		}
		currentCallId = extras.getString(ECDevice.CALLID);
		caller = extras.getString(ECDevice.CALLER);
		String type = extras.getString(ECDevice.CALLTYPE);
		// A missing type means a voice call; any other value must match a CallType constant name
		// exactly, as valueOf requires.
		this.callType = type != null ? ECVoIPCallManager.CallType.valueOf(type) : ECVoIPCallManager.CallType.VOICE;
		setUpCallSession();
		setUpCallScreen();
		// Views are bound before showCaller because it writes into numberText and photoView.
		bindViews();
		showCaller();
	}

	private void bindViews() {
		photoView = (InstrumentedDraweeView) findViewById(R.id.layout_callin_photo);
		muteButton = (ImageView) findViewById(R.id.layout_callin_mute);
		handFreeButton = (ImageView) findViewById(R.id.layout_callin_handfree);
		acceptButton = (Button) findViewById(R.id.layout_call_accept);
		rejectButton = (Button) findViewById(R.id.layout_call_reject);
		durationText = (TextView) findViewById(R.id.layout_callin_duration);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		numberText = (TextView) findViewById(R.id.layout_callin_number);

		acceptButton.setVisibility(View.VISIBLE);
		// While the call is ringing, mute and hand-free are disabled.
		muteButton.setEnabled(false);
		handFreeButton.setEnabled(false);
		durationText.setText("邀请您进行语音通话...");

		muteButton.setOnClickListener(this);
		handFreeButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
	}

	private void showCaller() {
		if (TextUtils.isEmpty(caller)) {
			return;
		}
		// The nickname and portrait id come from the local contact database, keyed by the caller.
		numberText.setText(IMDatabaseManager.getInstance().getContactNickname(caller));
		int photo = IMDatabaseManager.getInstance().getContactPortrait(caller);
		int dimen = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
		// The portrait is requested square, at the normal photo dimension on both sides.
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(photo, new PFInterface.Size(dimen, dimen)))).build();
		PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest);
		// Passing the old controller lets the drawee reuse it rather than start from scratch.
		controller.setOldController(photoView.getController());
		controller.setControllerListener(photoView.getListener());
		controller.setAutoPlayAnimations(true);
		photoView.setController(controller.build());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.layout_call_accept) {
			acceptCall();
		} else if (id == R.id.layout_call_reject) {
			hangUp();
		} else if (id == R.id.layout_callin_mute) {
			toggleMute();
		} else if (id == R.id.layout_callin_handfree) {
			toggleHandFree();
		}
	}

	private void acceptCall() {
		// Returns silently when there is no call id or the device helper check fails.
		if (currentCallId == null || !checkeDeviceHelper()) {
			return;
		}
		// Hiding accept stops a second accept; the talking state itself waits for onCallAnswered.
		acceptButton.setVisibility(View.GONE);
		durationText.setText("连接中...");
		ECDevice.getECVoIPCallManager().acceptCall(currentCallId);
	}

	/**
	 * A connected call is released; a ringing one is turned down. The screen closes either way.
	 */
	@Override
	protected void hangUp() {
		// SDK exceptions below are only printed, so finish() runs whatever the SDK does.
		super.hangUp();
		Log.d("CCP_Helper", "[CallInActivity] Voip talk hang up, CurrentCallId " + currentCallId);
		try {
			if (currentCallId != null && checkeDeviceHelper()) {
				if (callConnected) {
					ECDevice.getECVoIPCallManager().releaseCall(currentCallId);
				} else {
					ECDevice.getECVoIPCallManager().rejectCall(currentCallId, REASON_REFUSED);
				}
				clearCall(currentCallId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	protected void onCallAnswered(String callid) {
		super.onCallAnswered(callid);
		// Callbacks for any other call id are ignored, here and in the two handlers below.
		if (callid != null && callid.equals(currentCallId)) {
			callConnected = true;
			acceptButton.setVisibility(View.GONE);
			showConnectedState();
			durationText.setText("");
			// The base is set to now so the timer counts from zero at the moment of answering.
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.setVisibility(View.VISIBLE);
			chronometer.start();
		}
	}

	@Override
	protected void onCallReleased(String callid) {
		super.onCallReleased(callid);
		if (callid != null && callid.equals(currentCallId)) {
			endCall("挂断");
		}
	}

	@Override
	protected void onMakeCallFailed(String callid, int reason) {
		super.onMakeCallFailed(callid, reason);
		if (callid != null && callid.equals(currentCallId)) {
			endCall("通话已结束");
		}
	}

	/** Shows the final text briefly, then closes the screen. */
	private void endCall(String text) {
		clearCall(currentCallId);
		callConnected = false;
		chronometer.stop();
		durationText.setVisibility(View.VISIBLE);
		durationText.setText(text);
		// Every button stops taking clicks, so nothing can act on the call during the one-second
		// wait.
		acceptButton.setClickable(false);
		rejectButton.setClickable(false);
		muteButton.setClickable(false);
		handFreeButton.setClickable(false);
		// The delayed finish is removed again in onDestroy if the screen closes first.
		getCallHandler().postDelayed(finishRunnable, 1000);
	}

	@Override
	protected void handleNotifyMessage(Message msg) {
		super.handleNotifyMessage(msg);
		// A notify message whose what is 8332 ends the call through hangUp, the same path as the
		// reject button.
		if (msg.what == 8332) {
			hangUp();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed, so the screen closes only through answering and hanging up,
		// turning down, or the end of the call.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (checkeDeviceHelper()) {
			// Mute and loudspeaker are turned back off so they do not carry over past this call.
			if (isMuted) {
				ECDevice.getECVoIPSetupManager().setMute(false);
			}
			if (isHandFree) {
				ECDevice.getECVoIPSetupManager().enableLoudSpeaker(false);
			}
		}
		if (getCallHandler() != null) {
			getCallHandler().removeCallbacks(finishRunnable);
		}
		tearDownCallSession();
		// 0 tells the application that no call is going on.
		MusicApplication.getInstance().setCallState(0);
		super.onDestroy();
	}
}
