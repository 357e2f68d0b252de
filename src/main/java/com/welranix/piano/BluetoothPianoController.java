/*
 * Process-wide facade over a single BluetoothConnectClient, created lazily with the first Context
 * passed to getInstance. Each public method forwards to exactly one client call and keeps no state
 * of its own.
 */
package com.welranix.piano;

import android.content.Context;

import com.welranix.piano.util.LEDType;

public class BluetoothPianoController {
    private static BluetoothPianoController pianoController;
    private BluetoothConnectClient client;

    private BluetoothPianoController(Context context) {
        client = new BluetoothConnectClient(context);
    }

    /**
     * Later calls return the existing instance and ignore their Context.
     */
    public static BluetoothPianoController getInstance(Context context) {
        if (pianoController == null) {
            pianoController = new BluetoothPianoController(context);
        }
        return pianoController;
    }

    public void setConnectListener(BluetoothListenerInterface.BluetoothConnectListener listener){
        client.setConnectListener(listener);
    }

    public void setPianoEventListener(BluetoothListenerInterface.OnPianoEventListener listener){
        client.setEventListener(listener);
    }

    public void send(String message){
        client.connect(message);
    }

    public void connect(){
        client.disconnect();
    }

    /**
     * The arguments reach the client unchanged; no range check is made here.
     */
    public void sendPianoCommand(int note, int velocity, boolean isOn){
        client.sendNoteCommand(note, velocity, isOn);
    }

    /**
     * @param type LED的模式
     */
    public void setLedMode(LEDType type){
        // Only the enum's integer from LEDType.getValue() is passed on, not the enum itself.
        client.sendModeCommand(type.getValue());
    }

    public void disconnect(){
        client.requestStatus();
    }

    public void startScan(){
        client.requestMode();
    }

    public void stopScan(){
        client.requestBattery();
    }
}
