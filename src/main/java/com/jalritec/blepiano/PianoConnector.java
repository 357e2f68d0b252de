/*
 * Lets a host drive BluetoothDeviceDialog: it creates the dialog lazily on the UI thread, forwards
 * light, key-count, pitch and mod calls to it, and relays the dialog's ConnectorListener events to
 * its own listener. The dialog is built with this object as its listener, so events reach the
 * outer listener only through the three onJ methods. Each query returns a fixed fallback while no
 * dialog exists.
 */
package com.jalritec.blepiano;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

public class PianoConnector implements BluetoothDeviceDialog.ConnectorListener {
    static String TAG = "PianoConnector";
    Activity mContext;
    private BluetoothDeviceDialog mDialog;
    private BluetoothDeviceDialog.ConnectorListener listener;

    public PianoConnector(Activity context) {
        mContext = context;
    }

    /**
     * A single dialog is kept and shown again on later calls; creating it runs onCreate, which
     * starts discovery.
     */
    public void scan() {
        Log.i(TAG, "start in java");
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                //弹出对话框
                if (mDialog != null) {
                    mDialog.show();
                } else {
                    mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);
                }
            }
        });
    }

    public void setListener(BluetoothDeviceDialog.ConnectorListener listener) {
        this.listener = listener;
    }

    //通过保存的MAC地址自动连接，结果通过回调通知
    public void autoConnect() {
        final String MAC = PianoMacKeeper.getPianoMac(mContext);
        final String NAME = PianoMacKeeper.getPianoName(mContext);
        if (!TextUtils.isEmpty(MAC))
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //确保对话框已创建
                    if (mDialog != null)
                        mDialog.setmListener(PianoConnector.this);
                    else {
                        mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
                        mDialog.setCanceledOnTouchOutside(false);
                        // Showing and then dismissing runs onCreate, which sets up the views and
                        // managers that connectMac needs, without leaving the dialog on screen.
                        mDialog.show();
                        mDialog.dismiss();
                    }
                    mDialog.connectMac(MAC, NAME);
                }
            });
    }


    //自动断开连接接口,
    public void autoDisconnect() {
        final String MAC = PianoMacKeeper.getPianoMac(mContext);
        PianoMacKeeper.getPianoName(mContext);
        if (!TextUtils.isEmpty(MAC))
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //确保对话框已创建
                    if (mDialog != null)
                        mDialog.setmListener(PianoConnector.this);
                    else {
                        mDialog = new BluetoothDeviceDialog(mContext, mContext, PianoConnector.this);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                        mDialog.dismiss();
                    }
                    mDialog.disconnect();
                }
            });
    }


    /**
     * Drops the dialog, so the next scan or autoConnect builds a new one. Reports ordinal 7
     * (MidiPianoErrorDisconnectInitiative) even when no dialog existed.
     */
    public void disconnecte() {
        Log.i(TAG, "stop in java");
        if (mDialog != null) {
            mDialog.onDestroy();
            mDialog = null;
        }
        onJDisconnected(BluetoothDeviceDialog.ErrorType.MidiPianoErrorDisconnectInitiative.ordinal());
    }


    public void pause() {
        Log.i(TAG, "pause in java");
        if (mDialog != null)
            mDialog.pause();
    }

    public void resume() {
        Log.i(TAG, "resume in java");
        if (mDialog != null)
            mDialog.resume();
    }

    /**
     * False when no dialog exists.
     */
    public boolean isConnected() {
        return mDialog != null && mDialog.isConnected();
    }

    public float standardWaterflowLightOnTime() {
        // Returns 1 when there is no dialog, but 0.025f when a dialog exists with no device.
        return mDialog != null ? mDialog.standardWaterflowLightOnTime() : 1;
    }

    public int getTotalKeyNum() {
        // -1 when there is no dialog, matching the dialog's own no-device value.
        return mDialog != null ? mDialog.getTotalKeyNum() : -1;
    }

    public void getPitchValue() {
        if (mDialog != null)
            mDialog.readPitchValue();
    }

    public void getModValue() {
        if (mDialog != null)
            mDialog.readModValue();
    }

    public void writeAllLightOn(boolean isOn) {
        if (mDialog != null)
            mDialog.writeAllLightOn(isOn);
    }

    public void writeLightOn(int keyNum, boolean isOn) {
        if (mDialog != null)
            mDialog.writeLightOn(keyNum, isOn);
    }

    /**
     * Events are dropped while no outer listener is set.
     */
    @Override
    public void onJConnected() {
        if (listener != null)
            listener.onJConnected();
    }

    @Override
    public void onJDisconnected(int errorType) {
        if (listener != null)
            listener.onJDisconnected(errorType);
    }

    @Override
    public void onJCommand(int i, int j, int k) {
        if (listener != null) {
            listener.onJCommand(i,j,k);
        }
    }
}
