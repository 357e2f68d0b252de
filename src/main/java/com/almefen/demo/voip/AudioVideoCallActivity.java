package com.almefen.demo.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.almefen.demo.ui.CCPHelper;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;

/**
 * Base of the call screens. While a call screen is open it takes CCPHelper's handler, turns the
 * call events posted there into onCallProceeding, onAlerting, onCallAnswered, onMakeCallFailed and
 * onCallReleased, and hands the handler back on tearDownCallSession. An incoming call rings until
 * it is answered or ends.
 */
public abstract class AudioVideoCallActivity extends BaseActivity {

	protected boolean incomingCall;
	protected ECVoIPCallManager.CallType callType;
	protected String currentCallId;
	protected ImageView muteButton;
	protected ImageView handFreeButton;
	protected boolean isMuted;
	protected boolean isHandFree;
	protected boolean callConnected;

	private Handler callHandler;
	private Handler previousHandler;
	private Ringtone ringtone;

	/** The call screens bind their views in onCreate, once the call is set up. */
	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}

	/**
	 * Takes CCPHelper's handler for this screen and marks the application as being in a call.
	 */
	protected void setUpCallSession() {
		previousHandler = CCPHelper.getInstance().getHandler();
		callHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleNotifyMessage(msg);
			}
		};
		CCPHelper.getInstance().setHandler(callHandler);
		MusicApplication.getInstance().setCallState(1);
	}

	/**
	 * Keeps the screen on and shows it over the lock screen; the volume keys set the call volume.
	 * An incoming call starts ringing.
	 */
	protected void setUpCallScreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		if (incomingCall) {
			ringtone = RingtoneManager.getRingtone(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	/**
	 * Hands CCPHelper's handler back to the screen that had it before the call.
	 */
	protected void tearDownCallSession() {
		stopRinging();
		if (CCPHelper.getInstance().getHandler() == callHandler) {
			CCPHelper.getInstance().setHandler(previousHandler);
		}
		previousHandler = null;
	}

	protected Handler getCallHandler() {
		return callHandler;
	}

	protected void setCallHandler(Handler handler) {
		callHandler = handler;
	}

	/** The user ends the call; subclasses release it with the SDK. */
	protected void hangUp() {
		stopRinging();
	}

	/** The call is over: no more ringing, and the audio leaves call mode. */
	protected void clearCall(String callId) {
		Log.d("CCP_Helper", "[AudioVideoCallActivity] clear call " + callId);
		stopRinging();
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
	}

	protected void toggleMute() {
		isMuted = !isMuted;
		if (ECDevice.getECVoIPSetupManager() != null) {
			ECDevice.getECVoIPSetupManager().setMute(isMuted);
		}
		muteButton.setSelected(isMuted);
	}

	protected void toggleHandFree() {
		isHandFree = !isHandFree;
		if (ECDevice.getECVoIPSetupManager() != null) {
			ECDevice.getECVoIPSetupManager().enableLoudSpeaker(isHandFree);
		}
		handFreeButton.setSelected(isHandFree);
	}

	/** Mute and loudspeaker become usable once the call is connected. */
	protected void showConnectedState() {
		muteButton.setEnabled(true);
		handFreeButton.setEnabled(true);
	}

	protected void onCallProceeding(String callId) {
	}

	protected void onAlerting(String callId) {
	}

	protected void onCallAnswered(String callId) {
		stopRinging();
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	protected void onCallReleased(String callId) {
		stopRinging();
	}

	protected void onMakeCallFailed(String callId, int reason) {
		stopRinging();
	}

	/**
	 * Turns the call events that CCPHelper posts into the callbacks above; subclasses add their
	 * own messages.
	 */
	protected void handleNotifyMessage(Message msg) {
		switch (msg.what) {
			case 8199:
				onCallProceeding((String) msg.obj);
				break;
			case 8194:
				onAlerting((String) msg.obj);
				break;
			case 8195:
				onCallAnswered((String) msg.obj);
				break;
			case 8201: {
				Bundle bundle = (Bundle) msg.obj;
				onMakeCallFailed(bundle.getString("com.ccp.phone.callId"), bundle.getInt("REASON"));
				break;
			}
			case 8198:
				onCallReleased((String) msg.obj);
				break;
			default:
				break;
		}
	}

	private void stopRinging() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}
