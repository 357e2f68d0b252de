/*
 * Places an outgoing voice call to the account named in the launching intent, and runs the call
 * screen until it closes. onCreate sets up the session and screen through the base class, binds
 * the views and shows the callee's nickname and portrait. It then asks the VoIP call manager for a
 * call id, which is kept in currentCallId. The base class's call callbacks act only on that id and
 * update the status text, chronometer and buttons. The release and failure paths close the screen,
 * either at once or through finishRunnable posted on the call handler, and onDestroy turns mute
 * and loudspeaker back off and clears the call state.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.voip.AudioVideoCallActivity;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;

/*
 * Outgoing VoIP call activity
 */
public class PFCallOutActivity extends AudioVideoCallActivity implements View.OnClickListener {

	private InstrumentedDraweeView photoView;
	private LinearLayout audioLayout;
	private TextView durationText;
	protected TextView numberText;
	private Chronometer chronometer;
	private Button rejectButton;
	private String pendingMessage = "";
	private boolean hangUpPending = false;
	private String lastNumber;
	private String voipAccount;
	private Button pauseButton;
	boolean released = false;
	/**
	 * Posted with a delay on the call handler so the end or failure text stays visible before the
	 * screen closes. The refusal branch of showCallFailure removes it again.
	 */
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
		// The call is outgoing and voice-only, and startVoipCall also passes VOICE to makeCall.
		this.incomingCall = false;
		this.callType = ECVoIPCallManager.CallType.VOICE; // default audio
		setUpCallSession();
		setUpCallScreen();
		// Views must be bound before showCallee writes to numberText and photoView.
		bindViews();
		showCallee();
		// Must follow showCallee, because the call goes to the voipAccount that showCallee reads.
		startVoipCall();
		registerReceiver(new String[] { "com.almefen.demo.INTENT_P2P_ENABLED" });
	}

	/**
	 * muteButton and handFreeButton are not declared in this class, so they come from the base
	 * class, but they are bound and wired here like the local views.
	 */
	@SuppressLint("WrongViewCast")
	private void bindViews() {
		// get view
		photoView = (InstrumentedDraweeView) findViewById(R.id.layout_callin_photo);
		audioLayout = (LinearLayout) findViewById(R.id.layout_call_audio);
		muteButton = (ImageView) findViewById(R.id.layout_callin_mute);
		handFreeButton = (ImageView) findViewById(R.id.layout_callin_handfree);
		rejectButton = (Button) findViewById(R.id.layout_call_reject);
		durationText = (TextView) findViewById(R.id.layout_callin_duration);
		chronometer = (Chronometer) findViewById(R.id.chronometer);
		numberText = (TextView) findViewById(R.id.layout_callin_number);

		// set click listener
		muteButton.setOnClickListener(this);
		handFreeButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		pauseButton = (Button) findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
	}

	private void showCallee() {
		Intent intent = getIntent();
		// A null intent returns without finishing, which leaves voipAccount null so that
		// startVoipCall places no call. A missing bundle or "VoIPInput" extra finishes the screen
		// at once.
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			this.finish();
			return;
		}

		this.voipAccount = bundle.getString("VoIPInput");
		if (voipAccount == null) {
			this.finish();
			return;
		}
		numberText.setText(IMDatabaseManager.getInstance().getContactNickname(voipAccount));
		int photo = IMDatabaseManager.getInstance().getContactPortrait(voipAccount);
		// The portrait is requested as a square of dimen by dimen pixels, taken from the dimension
		// resource.
		int dimen = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(photo, new PFInterface.Size(dimen, dimen)))).build();

		PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest);
		// Passing the previous controller lets Fresco reuse it instead of building a new one.
		controller = controller.setOldController(photoView.getController());
		controller = controller.setControllerListener(photoView.getListener());
		controller = controller.setAutoPlayAnimations(true);
		photoView.setController(controller.build());
	}

	private void startVoipCall() {
		// If the device helper check fails, no call is made and the screen stays open.
		if (!checkeDeviceHelper()) {
			return;
		}
		try {
			if (this.voipAccount != null && !TextUtils.isEmpty(this.voipAccount)) {
				currentCallId = ECDevice.getECVoIPCallManager().makeCall(ECVoIPCallManager.CallType.VOICE, this.voipAccount);
				Log.d("CCP_Helper",
						"[CallOutActivity] VoIP calll, mVoipAccount " + this.voipAccount + " currentCallId "
								+ currentCallId);
			}
			// An empty or null id from makeCall means no call was placed, so the user gets a
			// busy-line toast and the screen closes. Any exception also closes it, without a
			// toast.
			if (currentCallId == null || currentCallId.length() < 1) {
				showCustomToast("本地线路忙,请稍后再试");
				Log.d("CCP_Helper", "[CallOutActivity] Sorry, 不支持voip , Call failed. ");
				finish();
				return;
			}
		} catch (Exception e) {
			finish();
			Log.d("CCP_Helper", "[CallOutActivity] Sorry, call failure leads to an unknown exception, please try again. ");
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
			case R.id.pause:
				break;
			// Reject is the one button that ends the call. hangUp does not close the screen
			// itself.
			case R.id.layout_call_reject:
				hangUp(); 
				break;
			case R.id.layout_callin_mute:
				toggleMute();
				break;
			case R.id.layout_callin_handfree:
				toggleHandFree();
				break;
		}
	}
	
	/**
	 * Runs the base hang-up first, then releases the call by id in the SDK and clears it.
	 * Exceptions are only logged.
	 */
	@Override // real hang up
	protected void hangUp() {
		super.hangUp();
		Log.d("CCP_Helper", "[CallOutActivity] Voip talk hand up, CurrentCallId " + currentCallId);
		try {
			if (currentCallId != null && checkeDeviceHelper()) {
				ECDevice.getECVoIPCallManager().releaseCall(currentCallId);
				clearCall(currentCallId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	protected void onDestroy() {
		// Mute and loudspeaker are switched back off if this screen left them on. Inside each
		// branch, !isMuted and !isHandFree are false.
		boolean check = checkeDeviceHelper();
		if (check) {
			if (isMuted) {
				ECDevice.getECVoIPSetupManager().setMute(!isMuted);
			}
			
			if (isHandFree) {
				ECDevice.getECVoIPSetupManager().enableLoudSpeaker(!isHandFree);
			}
		}
		
		tearDownCallSession();
		if (rejectButton != null) {
			rejectButton = null;
		}

		if (audioLayout != null) {
			audioLayout = null;
		}

		if (durationText != null) {
			durationText = null;
		}

		if (numberText != null) {
			numberText = null;
		}

		if (muteButton != null) {
			muteButton = null;
		}

		if (handFreeButton != null) {
			handFreeButton = null;
		}
		
		lastNumber = null;
		voipAccount = null;
		currentCallId = null;
		// Detaching the handler here also ends the message 11 loop in handleNotifyMessage, which
		// re-posts only while getCallHandler() is non-null.
		if (getCallHandler() != null) {
			setCallHandler(null);
		}
		MusicApplication.getInstance().setCallState(0);
		if (currentCallId != null) {
			clearCall(currentCallId);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen can only be left by hanging up or by the call
		// ending.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onAlerting(String callid) {
		super.onAlerting(callid);
		Log.d("CCP_Helper", "[CallOutActivity] voip alerting!!");
		// Events for other call ids get only the base handling.
		if (callid != null && callid.equals(currentCallId)) {
			durationText.setText("等待用户接听");
		}

	}

	@Override
	protected void onCallProceeding(String callid) {	
		
		super.onCallProceeding(callid);
		Log.d("CCP_Helper", "[CallOutActivity] voip on call proceeding!!");
		if (callid != null && callid.equals(currentCallId)) {
			durationText.setText("呼叫中...");
		}
	}

	@Override
	protected void onCallAnswered(String callid) {
		
		super.onCallAnswered(callid);
		
		Log.d("CCP_Helper", "[CallOutActivity] voip on call answered!!");
		if (callid != null && callid.equals(currentCallId)) {
			// Answering enables mute and starts the chronometer from zero by setting its base to
			// the current elapsed time.
			callConnected = true;
			muteButton.setEnabled(true);
			showConnectedState();
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.setVisibility(View.VISIBLE);
			chronometer.start();
			durationText.setText("");
			if (getCallHandler() != null) {
				// Message 11 starts the periodic loop in handleNotifyMessage, which lasts while
				// callConnected stays true.
				getCallHandler().sendMessage(getCallHandler().obtainMessage(11));
			}
		}

	}
	
	// 处理被叫方挂机
	@Override
	protected void onCallReleased(String callid) {
		super.onCallReleased(callid);
		Log.d("CCP_Helper", "[CallOutActivity] voip on call released!!");
		// Clears the call before endCallUi, which reads callConnected to choose between a delayed
		// close and an immediate one.
		if (callid != null && callid.equals(currentCallId)) {
			clearCall(callid);
			endCallUi();
		}
	}
	
	@Override
	protected void onMakeCallFailed(String callid, int reason) {
		
		super.onMakeCallFailed(callid, reason);
		Log.d("CCP_Helper", "[CallOutActivity] voip on call makecall failed!!");
		if (callid != null && callid.equals(currentCallId)) {
			showCallFailure(reason, callid);
		}
	}

	@Override
	protected void handleNotifyMessage(Message msg) {
		super.handleNotifyMessage(msg);
		switch (msg.what) {
			case 11:
				// re-posts itself every 4 seconds while the call is connected
				if (!checkeDeviceHelper()) {
					return;
				}
				// The loop stops once callConnected turns false (in endCallUi or showCallFailure)
				// or once the handler is gone.
				if (callConnected && getCallHandler() != null) {
					Message m = getCallHandler().obtainMessage(11);
					getCallHandler().sendMessageDelayed(m, 4000);
				}
				break;
			// Message 8332 ends the call the same way the reject button does.
			case 8332:
				hangUp();
				break;
		}
	}
	
	/**
	 * Stops the timer, makes the buttons unclickable and schedules a close in 3 seconds, then
	 * picks the text for reason. For example, 175409 shows the timeout text and the screen closes
	 * after 3 s. Codes not listed here fall through to showCallErrorText.
	 */
	private void showCallFailure(int reason, String callid) {
		
		try {
				
			callConnected = false;
			chronometer.stop();
			chronometer.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			handFreeButton.setClickable(false);
			muteButton.setClickable(false);
			rejectButton.setClickable(false);
			// If the handler is null, the exception is caught below and the screen finishes at
			// once.
			getCallHandler().postDelayed(finishRunnable, 3000);			
			
			// For these two codes the scheduled close is cancelled and reject is made clickable
			// again, so the refusal text stays until the user presses it.
			if (reason == 175603 || reason == 175486) {
				durationText.setText(getString(R.string.voip_calling_refuse));
				getCallHandler().removeCallbacks(finishRunnable);
				rejectButton.setClickable(true);
				return;
			}

			if (reason == 175409) {
				durationText.setText(getString(R.string.voip_calling_timeout));
				return;
			}
			if (reason == 170009) {
				durationText.setText(getString(R.string.voip_calling_finish));
				return;
			}

			if (reason == 175001) {
				durationText.setText(getString(R.string.voip_call_fail));
				return;
			}

			if (reason == 170014) {
				durationText.setText("对方版本不支持");
				return;
			}

			// 175408 and 170015 show the same text.
			if (reason == 175408) {
				durationText.setText("对方不在线");
				return;
			}

			if (reason == 170015) {
				durationText.setText("对方不在线");
				return;
			}
			
			this.showCallErrorText(reason);
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Only 705 gets its own text. Every other code shows the generic failure text.
	 */
	private void showCallErrorText(int reason) {
		if (reason == 705) {
			durationText.setText("权限不足");
			return ;
		}  		
		durationText.setText("呼叫失败");
	}

	private void endCallUi() {
		
		try { 
	
			// A connected call shows the hang-up text and closes after 300 ms. An unconnected one
			// closes at once. The buttons are made unclickable in both cases.
			if (callConnected) { 
				callConnected = false;
				chronometer.stop();
				chronometer.setVisibility(View.GONE);
				durationText.setVisibility(View.VISIBLE);
				durationText.setText("挂断");
			    getCallHandler().postDelayed(finishRunnable, 300);				
				
			} else {
				finish();
			}
			handFreeButton.setClickable(false);
			muteButton.setClickable(false);
			rejectButton.setClickable(false);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}	
}
