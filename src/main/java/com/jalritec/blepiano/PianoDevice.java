/*
 * Bridges a Bluetooth piano controller and the app. Outgoing calls (key on and off, all lights on
 * or off, scan and disconnect) go straight to the controller. Incoming controller events become
 * (tag, value, down) triples handed to a ConnectorListener through onJCommand. Two handlers take
 * events: this class itself and the inner eventListener, and the constructor registers both in
 * that order. keyNum is written by both, but only eventListener reports it to attrListener.
 */
package com.jalritec.blepiano;

import android.content.Context;
import android.util.Log;

import com.welranix.piano.BluetoothListenerInterface;
import com.welranix.piano.BluetoothPianoController;
import com.welranix.piano.util.LEDType;

public class PianoDevice implements BluetoothListenerInterface.OnPianoEventListener {
	/**
	 * Key events use tags 1 to 132, and the control tags below lie above that range, so a single
	 * int tag tells keys and controls apart.
	 */
	public static final int MIDI_PIANO_KEY_TAG_MIN = 1;
	public static final int MIDI_PIANO_KEY_TAG_MAX = 132;
	public static final int MIDI_PIANO_KEY_TAG_PITCH = 133;
	public static final int MIDI_PIANO_KEY_TAG_MODULATION = 134;

	public static final int MIDI_PIANO_KEY_TAG_SOUND_LEFT = 135;
	public static final int MIDI_PIANO_KEY_TAG_SOUND_RIGHT = 136;
	/**
	 * The key-count tag: it is recognised in incoming key events and forwarded by both
	 * onPianoAmountReceived handlers.
	 */
	public static final int MIDI_PIANO_KEY_TAG_TOTAL_NUM = 150;

	public interface PianoDeviceAttrListener {
		public void onKeyNum(int keyNum);
	}
	
	private static final String TAG = PianoDevice.class.getName();
	private BluetoothPianoController mConncetManager = null;

	private BluetoothDeviceDialog.ConnectorListener listener;
	private PianoDeviceAttrListener attrListener;

	public void setListener(BluetoothDeviceDialog.ConnectorListener listener) {
		this.listener = listener;
	}

	public void setAttrListener(PianoDeviceAttrListener listener) {
		this.attrListener = listener;
	}
	
	public String name;
	public String mac;
	/**
	 * Read only by this class's own onKeyeventReceived; while false, those key events are logged
	 * but not forwarded.
	 */
	public boolean alive = true;

	/**
	 * name and mac are only stored; nothing here passes them to the controller.
	 */
	public PianoDevice(Context context, String name, String mac) {
		this.name = name;
		this.mac = mac;

		mConncetManager = BluetoothPianoController.getInstance(context);
		mConncetManager.setPianoEventListener(this);

		mConncetManager.setPianoEventListener(eventListener);
		mConncetManager.startScan();
		mConncetManager.stopScan();
		mConncetManager.disconnect();
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public void destroyed() {
		// The cast gives the null the listener type that setPianoEventListener expects.
		if (mConncetManager != null)
			mConncetManager
					.setPianoEventListener((BluetoothListenerInterface.OnPianoEventListener) null);
	}

	/**
	 * Key on sends value 127 with true and key off sends 0 with false; these and onAllKeyAdded
	 * share this object's monitor, so calls on one device don't overlap.
	 */
	public synchronized void onKeyAdded(int key) {
		mConncetManager.sendPianoCommand(key, 127, true);
	}

	public synchronized void onKeyRemoved(int key) {
		mConncetManager.sendPianoCommand(key, 0, false);
	}

	/**
	 * true selects TYPE_ALL_OPEN and false TYPE_ALL_CLOSE.
	 */
	public synchronized void onAllKeyAdded(boolean turnon) {

		if (turnon) {
			turnOnLights();
		} else {
			turnOffLights();
		}

	}

	private void turnOffLights() {
		mConncetManager.setLedMode(LEDType.TYPE_ALL_CLOSE);
	}

	private void turnOnLights() {
		mConncetManager.setLedMode(LEDType.TYPE_ALL_OPEN);
	}
	
	public void readKeyNum(){
		mConncetManager.stopScan();
	}

	public void readPitchValue(){
		mConncetManager.disconnect();
	}
	public void readModValue(){
		mConncetManager.startScan();
	}
	
	@Override
	public void onKeyeventReceived(int keyTag, int status, boolean isDown) {
		if (keyTag % 24 == 0) {
		}

		if(keyTag == MIDI_PIANO_KEY_TAG_TOTAL_NUM){
			keyNum = status;
		}
		
		if(alive){
			Log.d(TAG, "onJCommand"+keyTag+"s:" + status + "press:" + isDown);
			onJCommand(keyTag, status, isDown ? 1 : 0);
		}else{
			Log.d(TAG, "onJCommand not alive");
		}

		Log.d(TAG, keyTag + "s:" + status + "press:" + isDown);
	}

	@Override
	public void onModeStatusChanged(boolean isPiano) {
		
		Log.d(TAG, "mode" + isPiano);
		onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, isPiano?1:0);
	}

	@Override
	public void onModulationWheelChanged(int value) {
		Log.d(TAG, "onModulationWheelChanged:"+value);
		onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, value, 1);
	}

	@Override
	public void onPitchChanged(int value) {
		Log.d(TAG,"onPitchChanged:"+value);
		onJCommand(MIDI_PIANO_KEY_TAG_PITCH, value, 1);
	}

	@Override
	public void onSelectStatusChanged(boolean isRight) {
		Log.d(TAG, "onSelectStatusChanged:" + isRight);
		onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, isRight ? 1 : 0);
	}
	
	float waterFlowTime = 25f / 1000f;
	/**
	 * Last reported key count, 0 until a tag-150 event or amount report arrives.
	 */
	int keyNum = 0;
	/**
	 * Unlike the outer methods it ignores alive and notifies attrListener each time a count
	 * arrives, e.g. onPianoAmountReceived(88) sets keyNum to 88, calls onKeyNum(88), then forwards
	 * (150, 88, 1).
	 */
	BluetoothListenerInterface.OnPianoEventListener eventListener = new BluetoothListenerInterface.OnPianoEventListener() {

		@Override
		public void onKeyeventReceived(int keyTag, int status, boolean isDown) {
			if (keyTag % 24 == 0) {
			}

			if(keyTag == MIDI_PIANO_KEY_TAG_TOTAL_NUM){
				keyNum = status;
				if(attrListener != null)
				attrListener.onKeyNum(keyNum);
			}

			onJCommand(keyTag, status, isDown ? 1 : 0);
			Log.d(TAG, keyTag + "s:" + status + "press:" + isDown);
		}

		@Override
		public void onModeStatusChanged(boolean isPiano) {
			Log.d(TAG, "mode" + isPiano);
			onJCommand(MIDI_PIANO_KEY_TAG_SOUND_LEFT, 127, isPiano ? 1 : 0);
		}

		@Override
		public void onModulationWheelChanged(int value) {
			Log.d(TAG, "mod:" + value);
			onJCommand(MIDI_PIANO_KEY_TAG_MODULATION, value, 1);
		}

		@Override
		public void onPitchChanged(int value) {
			Log.d(TAG, "pitch:" + value);
			onJCommand(MIDI_PIANO_KEY_TAG_PITCH, value, 1);
		}

		@Override
		public void onSelectStatusChanged(boolean isRight) {
			Log.d(TAG, "onSelectStatusChanged:" + isRight);
			onJCommand(MIDI_PIANO_KEY_TAG_SOUND_RIGHT, 127, isRight ? 1 : 0);
		}

		@Override
		public void onPianoAmountReceived(int amount) {
			keyNum = amount;
			if(attrListener != null){
				attrListener.onKeyNum(keyNum);
			}
			onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM, amount, 1);
		}

	};

	/**
	 * Shared exit for the handlers; without a listener the triple is logged and dropped.
	 */
	private void onJCommand(final int stmp, final int key, final int down) {

		if(!alive){
		}

		Log.i(TAG, "onJCommand");
		if(listener != null){
			listener.onJCommand(stmp, key, down);
		}

	}
	
	public native void onCommand(int stmp, int key, int down);
	
	
	@Override
	public void onPianoAmountReceived(int amount) {
		onJCommand(MIDI_PIANO_KEY_TAG_TOTAL_NUM, amount, 1);
	}

}
