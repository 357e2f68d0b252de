/*
 * Keeps one RFCOMM serial connection to a piano and translates between app calls and the piano's
 * three-byte command packets. connect starts a ConnectThread that first sends an ordered broadcast
 * so other apps holding the piano disconnect, then opens the socket, starts a WriteThread and a
 * ReadThread, and waits for the piano's status replies before reporting success. Bytes read are
 * posted to a main-looper handler, which feeds BluetoothDataDecoder. The decoder calls back into
 * this class to update battery, charge, mode and model state and to drive firmware upgrade
 * packets. The shared state field gates both send paths, and connection listeners are called only
 * from the main-looper handler.
 */
package com.welranix.piano;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welranix.piano.common.MacManager;
import com.welranix.piano.common.PianoActivator;
import com.welranix.piano.util.Crc16;
import com.welranix.piano.util.MacAddress;
import com.welranix.piano.util.SdkLog;
import com.welranix.piano.util.SyncByteBuffer;
import com.welranix.piano.util.ValueTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as the decoder's listener for input events, forwarding each to eventListener when one is
 * set; status and upgrade replies arrive instead through direct package-private calls from the
 * decoder.
 */
class BluetoothConnectClient implements BluetoothDataDecoder.OnDataParsedListener {
    /**
     * The standard Serial Port Profile service UUID, used for both secure and insecure socket
     * creation.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9b34FB");

    /**
     * Message codes for the main-looper handler (1 to 5) and for the write thread's handler (6 to
     * 8).
     */
    private static final int CONNECT_START = 1;
    private static final int CONNECT_COMPLETE = 2;
    private static final int CONNECT_FAIL = 3;
    private static final int CONNECT_LOST = 4;
    private static final int MESSAGE_READ = 5;
    private static final int WRITE_BYTES = 6;
    private static final int WRITE_UPGRADE_BYTES = 7;
    private static final int WRITE_BUFFER = 8;

    /**
     * Connection state read by sendBytes and sendUpgradeBytes under this object's monitor; only
     * STATE_CONNECTED lets bytes through.
     */
    private static final int STATE_DISCONNECT = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private ReadThread readThread;
    private WriteThread writeThread;
    private ConnectThread connectThread;
    private PianoConnectObserver connectObserver;
    private int state;

    private Context context;

    /**
     * Firmware lines keyed by packet number from 0, each an array of hex strings that
     * buildFirmwarePacket turns into one 35-byte packet.
     */
    private HashMap<Integer, String[]> firmwareData = new HashMap<>();
    /**
     * A float, so the progress division in sendNextFirmwarePacket is done in floating point before
     * truncation.
     */
    private float firmwareTotal = 0;
    /**
     * sentCount counts packets sent and indexes firmwareData; packetIndex is the one-byte sequence
     * number written into each packet and wraps at 256.
     */
    private int sentCount;
    private int packetIndex;
    private int lastProgress = 0; // 上次回调的进度
    /**
     * Monitor the connect thread waits on, for at most 5 s, until the ordered broadcast's result
     * receiver calls notify.
     */
    private final Object lock = new Object();

    /**
     * polling gates pollRunnable's rescheduling; upgrading decides whether a lost connection also
     * reports a failed upgrade.
     */
    private boolean polling = false;
    private boolean upgrading = false;


    private BluetoothAdapter bluetoothAdapter;

    private BluetoothListenerInterface.BluetoothConnectListener connectListener;
    private BluetoothDataDecoder dataDecoder;
    private BluetoothListenerInterface.OnPianoEventListener eventListener;
    private BluetoothListenerInterface.IFirmwareUpdateListener firmwareListener;
    private BluetoothListenerInterface.IPianoBatteryListener batteryListener;
    private BluetoothListenerInterface.IPianoLowBatteryListener lowBatteryListener;

    /**
     * While polling, sends a note packet with note 0, value 0 and released every 2000 ms on the
     * main looper; clearing polling or removing the callback ends the chain.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (polling) {
                sendNoteCommand(0, 0, false);
                handler.postDelayed(pollRunnable, 2000);
            }
        }
    };

    /**
     * Runs on the main looper, so all connection callbacks and decoding happen on the UI thread
     * whichever thread posted the message; msg.obj is the BluetoothDevice for connection codes and
     * a byte copy for MESSAGE_READ.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_START:
                    if (connectListener != null) {
                        BluetoothDevice device = (BluetoothDevice) msg.obj;
                        connectListener.onDeviceConnecting(device.getName(), device.getAddress());
                    }
                    break;
                case CONNECT_COMPLETE:
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    // Activation and polling start only after all init replies were received,
                    // since CONNECT_COMPLETE is posted only from that check in ConnectThread.
                    PianoActivator.activate(context, device.getAddress(), null);
                    startPolling();
                    if (connectListener != null) {
                        connectListener.onDeviceConnected(device.getName(), device.getAddress());
                    }
                    break;
                case CONNECT_FAIL:
                    if (connectListener != null) {
                        BluetoothDevice failDevice = (BluetoothDevice) msg.obj;
                        connectListener.onDeviceConnectFailed(failDevice.getName(), failDevice.getAddress());
                    }
                    break;
                case CONNECT_LOST:
                    // Polling is stopped and the disconnect-broadcast receiver unregistered before
                    // listeners hear of the loss; an upgrade in progress is reported as failed.
                    stopPolling();
                    connectObserver.stopObserver();
                    if (upgrading && firmwareListener != null) {
                        firmwareListener.onComplete(false);
                    }

                    if (connectListener != null) {
                        BluetoothDevice lostDevice = (BluetoothDevice) msg.obj;
                        connectListener.onDeviceConnectLost(lostDevice.getName(), lostDevice.getAddress());
                    }
                    break;
                case MESSAGE_READ:
                    byte[] data = (byte[]) msg.obj;
                    // Decoding happens here, so the decoder's buffer and the client's status
                    // fields are touched only from the main thread.
                    dataDecoder.onDataArrived(data, data.length);
                    break;
                default:
                    break;
            }

        }
    };

    // 以下为钢琴的状态信息
    private boolean charging = false;
    /**
     * Piano status filled in by the decoder's 0x82 replies; -1 marks a value not yet received, and
     * the warned flags make each low-battery warning fire once until reset.
     */
    private boolean fullyCharged = false;
    private int batteryValue = -1;
    private int pianoModel = -1;
    private int pianoMode = -1;
    private boolean battery20Warned = false;
    private boolean battery10Warned = false;

    /**
     * Each flag is set by the matching setter; ConnectThread reports success only once all five
     * are true.
     */
    private boolean modelReceived = false;
    private boolean modeReceived = false;
    private boolean batteryReceived = false;
    private boolean chargeReceived = false;
    private boolean fullReceived = false;

    /**
     * Posts pollRunnable so the first poll is sent on the next main-looper turn, then every 2000
     * ms.
     */
    private void startPolling() {
        SdkLog.logLocation();
        polling = true;
        handler.post(pollRunnable);
    }

    private void stopPolling() {
        SdkLog.logLocation();
        // Only logs when called off the main looper; the callback is still removed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkLog.logError("error invoke, it must be called in main looper!");
        }
        polling = false;
        handler.removeCallbacks(pollRunnable);
    }

    BluetoothConnectClient(Context context) {
        this.context = context;
        // The decoder keeps this client both as its listener for input events and as the target
        // for status and upgrade calls.
        this.connectObserver = new PianoConnectObserver(this.context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        dataDecoder = new BluetoothDataDecoder(this);
        dataDecoder.setListener(this);
    }

    public void setConnectListener(BluetoothListenerInterface.BluetoothConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setEventListener(BluetoothListenerInterface.OnPianoEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Synchronized with disconnect and the sends, so an older connection's threads are closed
     * before the new ConnectThread is created; a null device skips the attempt with no callback.
     */
    synchronized void connect(String mac) {
        closeThreads();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device != null) {
            // Discovery is cancelled because an ongoing scan slows RFCOMM connection.
            bluetoothAdapter.cancelDiscovery();
            // Connections from here always use an insecure RFCOMM socket.
            connectDevice(device, false);
        }
    }

    private void connectDevice(BluetoothDevice device, boolean secure) {
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        // The listener hears of the attempt through the handler, so onDeviceConnecting runs on the
        // main looper.
        notifyState(CONNECT_START, device);
        setState(STATE_CONNECTING);
    }

    /**
     * Closes sockets and threads without posting CONNECT_LOST itself; a read thread blocked on the
     * closed socket then fails its read and reports the loss.
     */
    synchronized void disconnect() {
        closeThreads();
        setState(STATE_DISCONNECT);
    }

    /**
     * True only when model, mode, battery, charge and full status have all been received since the
     * last resetState.
     */
    private boolean isInitComplete() {
        return modelReceived && modeReceived && batteryReceived && chargeReceived && fullReceived;
    }

    /**
     * Called on connection loss so the next connection's init check waits for fresh replies rather
     * than stale flags.
     */
    private void resetState() {
        modelReceived = false;
        modeReceived = false;
        batteryReceived = false;
        chargeReceived = false;
        fullReceived = false;

        pianoModel = -1;
        pianoMode = -1;
        batteryValue = -1;
        charging = false;
        fullyCharged = false;
        resetBatteryWarnings();
    }

    void setPianoModel(int model) {
        modelReceived = true;
        this.pianoModel = model;
    }

    void setPianoMode(int mode) {
        modeReceived = true;
        this.pianoMode = mode;
    }

    /**
     * Status 1 means charging: the battery level is then marked received as -1 and settings B are
     * requested; any other status sends stopMode and counts as not fully charged. Either branch
     * therefore satisfies two of the five init flags.
     */
    void onChargeStatusReceived(int status) {
        chargeReceived = true;
        charging = status == 1;
        if (charging) {
            requestSettingsB();
            resetBatteryWarnings();
            batteryValue = -1;
            batteryReceived = true;
        } else {
            stopMode();
            fullyCharged = false;
            fullReceived = true;
        }
    }

    /**
     * Walks batteryTable in its iteration order and returns the value of the first entry whose key
     * is greater than the raw reading; a reading at or above every key is logged and treated as
     * 100.
     */
    private int convertBattery(int value) {
        for (Map.Entry<Integer, Integer> item : ValueTable.batteryTable.entrySet()) {
            if (value < item.getKey()) {
                return item.getValue();
            }
        }
        SdkLog.logError("invalid battery value: " + value);
        return 100;
    }

    void onBatteryReceived(int value) {
        batteryValue = convertBattery(value);
        batteryReceived = true;
        SdkLog.logDebug("mBatteryValue: " + batteryValue + ", value: " + value);
        // Warnings are checked before listeners hear the new level.
        checkBatteryWarning();
        notifyBatteryStatus();
    }

    private void resetBatteryWarnings() {
        battery10Warned = false;
        battery20Warned = false;
    }

    /**
     * Only while not charging: a level of 10 or less fires the 10 warning, 11 to 20 the 20
     * warning, each once until resetBatteryWarnings. For example, levels 18 then 9 fire
     * onBatteryLessThan20 then onBatteryLessThan10, and a later 15 fires nothing.
     */
    private void checkBatteryWarning() {
        if (!charging) {
            if (batteryValue <= 10) {
                if (!battery10Warned && lowBatteryListener != null) {
                    lowBatteryListener.onBatteryLessThan10();
                    battery10Warned = true;
                }
            } else if (batteryValue <= 20) {
                if (!battery20Warned && lowBatteryListener != null) {
                    lowBatteryListener.onBatteryLessThan20();
                    battery20Warned = true;
                }
            }
        }
    }

    private void notifyBatteryStatus() {
        if (batteryListener != null) {
            batteryListener.onBatteryStatusChanged(charging, fullyCharged, batteryValue);
        }
    }

    /**
     * Status 1 means fully charged; the battery listener then gets the current charging, full and
     * level values together.
     */
    void onFullStatusReceived(int status) {
        fullReceived = true;
        fullyCharged = status == 1;
        notifyBatteryStatus();
    }

    /**
     * 发送一个按键事件.
     */
    void sendNoteCommand(int note, int value, boolean presse) {
        // Note and value are truncated to their low byte; byte 2 is 1 for pressed and 0 for
        // released.
        byte[] bsend = new byte[3];
        bsend[0] = (byte) (note & 0xff);
        bsend[1] = (byte) (value & 0xff);
        bsend[2] = presse ? (byte) 1 : (byte) 0;
        sendBytes(bsend);
    }

    /**
     * 发送模式命令
     */
    void sendModeCommand(int mode) {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x81;
        bsend[1] = 0x00;
        bsend[2] = (byte) mode;
        sendBytes(bsend);
    }

    /**
     * 发送请求状态命令，获取当前设备的状态，必须要在连接成功后调用
     */
    void requestStatus() {
        // All status requests share the 0x82, 0x00 prefix and differ only in the third byte.
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = 0x00;
        sendBytes(bsend);
    }

    /**
     * 请求当前的模式.
     */
    void requestMode() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = 0x01;
        sendBytes(bsend);
    }


    /**
     * 请求电池的状态
     */
    void requestBattery() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = 0x02;
        sendBytes(bsend);
    }

    /**
     * 获取A配置
     */
    void requestSettingsA() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = (byte) 0x04;
        sendBytes(bsend);
    }

    /**
     * 获取B配置
     */
    void requestSettingsB() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = (byte) 0x05;
        sendBytes(bsend);
    }

    /**
     * 停止模式
     */
    void stopMode() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = 0x03;
        sendBytes(bsend);
    }

    /**
     * 获取调谐状态
     */
    void requestTuning() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = 0x06;
        sendBytes(bsend);
    }

    /**
     * 同步锁定状态
     */
    void requestSync() {
        byte[] bsend = new byte[3];
        bsend[0] = (byte) 0x82;
        bsend[1] = 0x00;
        bsend[2] = 0x07;
        sendBytes(bsend);
    }

    /**
     * 发送固件升级命令（带CRC校验）
     */
    void sendUpgradeStart() {
        // Five bytes: the 0x83, 0x00, 0x01 command followed by a two-byte CRC from Crc16 in bytes
        // 3 and 4. Sent once every firmware packet has gone out.
        byte[] bsend = new byte[5];
        bsend[0] = (byte) 0x83;
        bsend[1] = 0x00;
        bsend[2] = 0x01;
        byte[] crc = new byte[2];
        Crc16.computeCrc16(bsend, 3, crc, 0);
        System.arraycopy(crc, 0, bsend, 3, 2);
        sendBytes(bsend);
    }

    private void sendBytes(byte[] bytes) {
        synchronized (BluetoothConnectClient.this) {
            // Bytes sent while connecting or after disconnect are dropped with a log line, so
            // requests made before setState(STATE_CONNECTED) never reach the piano.
            if (state == STATE_CONNECTED && writeThread != null) {
                writeThread.write(bytes);
            } else {
                SdkLog.logError("mState: " + state + ", mWriteThread: " + writeThread + ", data: " + MacAddress.bytesToHex(bytes));
            }
        }
    }

    /**
     * 发送固件升级字节.
     */
    void sendUpgradeBytes(byte[] bytes) {
        // Same gate as sendBytes, but the bytes go straight to the stream instead of the write
        // thread's 20 ms batching buffer.
        synchronized (this) {
            if (state != STATE_CONNECTED)
                return;
            writeThread.upgrade(bytes);
        }
    }

    /**
     * Cancels in connect, write, read order and nulls each field; callers hold this object's
     * monitor except ConnectThread's init timeout.
     */
    private void closeThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (writeThread != null) {
            writeThread.cancel();
            writeThread = null;
        }
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    /**
     * Posts a connection event to the main-looper handler with the device as payload; the state
     * argument serves as the message code.
     */
    private void notifyState(int state, BluetoothDevice device) {
        if (handler != null) {
            Message msg = handler.obtainMessage(state);
            msg.obj = device;
            handler.sendMessage(msg);
        }
    }

    /**
     * Each chunk is a fresh copy, so the read thread can reuse its buffer while the message waits.
     */
    private void onDataReceived(byte[] data) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MESSAGE_READ);
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Posts CONNECT_FAIL and marks disconnected without resetting the status flags.
     */
    private void onConnectFailed(BluetoothDevice device) {
        notifyState(CONNECT_FAIL, device);
        setState(STATE_DISCONNECT);
    }

    /**
     * Resets status first so stale flags cannot satisfy a later init check, then notifies and
     * marks disconnected.
     */
    private void onConnectLost(BluetoothDevice device) {
        resetState();
        notifyState(CONNECT_LOST, device);
        setState(STATE_DISCONNECT);
    }

    /**
     * 连接监听线程
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;
        private boolean mIsSecureSocket;

        public ConnectThread(BluetoothDevice device, boolean secureSocket) {
            mmDevice = device;
            mIsSecureSocket = secureSocket;
            setName(mmDevice.getName() + "PianoConnectThread" + mIsSecureSocket);
            SdkLog.logDebug("device name: " + mmDevice.getName());
        }

        /**
         * Creates the socket, lets other apps release the piano, connects, starts the I/O threads,
         * then waits for the init replies. A socket creation error reports failure at once.
         */
        public void run() {
            try {
                if (mIsSecureSocket) {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }

                // The ordered broadcast asks receivers in other apps to disconnect; the wait ends
                // when the result receiver calls notify or after 5 s, whichever comes first.
                connectObserver.notifyObserver();
                synchronized (lock) {
                    try {
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                        SdkLog.logError("piano connect broadcast error! please check!");
                    }
                }
            } catch (IOException e) {
                SdkLog.logError(" create socket error: " + e);
                onConnectFailed(mmDevice);
                return;
            }

            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
                SdkLog.logDebug("socket connect success.");
                // Clearing connectThread means a later closeThreads closes the socket through the
                // read thread instead.
                synchronized (BluetoothConnectClient.this) {
                    connectThread = null;
                }
                OutputStream outputStream = mmSocket.getOutputStream();
                InputStream inputStream = mmSocket.getInputStream();
                writeThread = new WriteThread(outputStream);
                writeThread.start();
                readThread = new ReadThread(mmDevice, mmSocket, inputStream);
                readThread.start();
                // State must be connected before the requests below, because sendBytes drops
                // anything sent earlier; starting the write thread first also creates the handler
                // that write needs.
                setState(STATE_CONNECTED);
                // Registers the receiver so another app's connect broadcast disconnects this
                // connection.
                connectObserver.startObserver();
                MacManager.getInstance().saveMac(mmDevice.getAddress());
                long startTime = System.currentTimeMillis();
                // These three requests go out first; the five init flags are set by the decoder as
                // 0x82 replies arrive on the main looper.
                requestTuning();
                requestSync();
                requestSettingsA();
                // Checks every 10 ms; with all flags set it posts CONNECT_COMPLETE, and after 2000
                // ms without them it closes the threads and returns without posting CONNECT_FAIL.
                while (true) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        SdkLog.logError(e.toString());
                    }
                    long costTime = System.currentTimeMillis() - startTime;
                    if (isInitComplete()) {
                        SdkLog.logDebug("init piano data cost: " + costTime + "ms.");
                        notifyState(CONNECT_COMPLETE, mmDevice);
                        return;
                    } else if (costTime > 2000) {
                        SdkLog.logError("init piano data fail! cost:" + costTime + ", " + modelReceived + ", " + modeReceived + ", "
                                + batteryReceived + ", " + chargeReceived + ", " + fullReceived);
                        closeThreads();
                        return;
                    }
                }
            } catch (IOException e) {
                // A failed connect closes the socket and falls through to onConnectFailed.
                SdkLog.logError("connect error:" + e);
                try {
                    mmSocket.close();
                } catch (IOException e1) {
                    SdkLog.logError("mmSocket close error:" + e1);
                }
            }

            onConnectFailed(mmDevice);
        }

        /**
         * Closing the socket makes a blocking connect call throw, which leads to onConnectFailed.
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                SdkLog.logError("connect cancle:" + e);
            }
        }
    }

    /**
     * 通过有序广播与其他应用协调钢琴连接
     */
    private class PianoConnectObserver {
        private PianoConnectReceiver mReceiver;
        private Context mContext;

        public PianoConnectObserver(Context context) {
            mContext = context;
        }

        /**
         * Registered only while connected; a broadcast from this same package is ignored by
         * onReceive.
         */
        private void startObserver() {
            mReceiver = new PianoConnectReceiver(false);
            IntentFilter filter = new IntentFilter("com.welranix.piano.ACTION_PIANO_DISCONNECT");
            mContext.registerReceiver(mReceiver, filter);
        }

        private void stopObserver() {
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }

        /**
         * Passes a PianoConnectReceiver(true) as the final result receiver, which the system calls
         * after all other receivers, so the waiting connect thread resumes once every receiver has
         * run.
         */
        private void notifyObserver() {
            mContext.sendOrderedBroadcast(new Intent("com.welranix.piano.ACTION_PIANO_DISCONNECT")
                            .putExtra("PIANO_CONNECT_BROADCAST_SENDER", mContext.getPackageName()), null,
                    new PianoConnectReceiver(true), null, -1, null, null);
        }

        /**
         * One class for both roles: as result receiver it wakes the connect thread; as registered
         * receiver it disconnects when the broadcast came from another package.
         */
        private class PianoConnectReceiver extends BroadcastReceiver {
            private boolean mResultReceiver;

            public PianoConnectReceiver(boolean resultReceiver) {
                mResultReceiver = resultReceiver;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String sender = intent.getStringExtra("PIANO_CONNECT_BROADCAST_SENDER");
                SdkLog.logError("sender: " + sender + ", mResultReceiver: " + mResultReceiver + ", curPackageName: "
                        + mContext.getPackageName());
                if (mResultReceiver) {
                    // 广播发送完成，唤醒等待中的连接线程
                    synchronized (lock) {
                        lock.notify();
                    }
                } else if (!mContext.getPackageName().equals(sender)) {
                    disconnect();
                }
            }
        }
    }

    /**
     * 蓝牙事件数据解析接口
     */
    @Override
    public void onKeyeventReceived(int index, int velocity, boolean pressed) {
        if (eventListener != null) {
            eventListener.onKeyeventReceived(index, velocity, pressed);
        }
    }

    @Override
    public void onPitchReceived(int value) {
        if (eventListener != null) {
            eventListener.onPitchChanged(value);
        }
    }

    @Override
    public void onModulationWheelReceived(int value) {
        if (eventListener != null) {
            eventListener.onModulationWheelChanged(value);
        }
    }

    @Override
    public void onModeStatusChanged(boolean enabled) {
        if (eventListener != null) {
            eventListener.onModeStatusChanged(enabled);
        }
    }

    @Override
    public void onSelectStatusChanged(boolean pressed) {
        if (eventListener != null) {
            eventListener.onSelectStatusChanged(pressed);
        }
    }

    @Override
    public synchronized void onPianoAttributeReceived(int pianoNub) {
        if (eventListener != null) {
            eventListener.onPianoAmountReceived(pianoNub * 12);
        }
    }

    //-------------------------------- firmware update start --------------------------------------

    /**
     * 生成固件升级包.
     */
    private byte[] buildFirmwarePacket(String[] array, int index) {
        // Byte 0 is the sequence number, bytes from 1 are the hex strings parsed one byte each, so
        // "7f" gives 0x7F, and bytes 33 and 34 hold the CRC from Crc16.
        byte[] bsend = new byte[35];
        byte[] crc = new byte[2];
        bsend[0] = (byte) (index & 0xff);
        for (int i = 0, len = array.length; i < len; i++) {
            int value = Integer.parseInt(array[i], 16);
            bsend[i + 1] = (byte) (value & 0xff);
        }
        Crc16.computeCrc16(bsend, 32, crc, 1);
        System.arraycopy(crc, 0, bsend, 33, 2);
        return bsend;
    }

    /**
     * 准备升级固件.
     */
    void onUpgradeReady() {
        // Resets counters and reports progress 0; firmwareTotal comes from the current
        // firmwareData size, so the data must be loaded before this reply arrives.
        SdkLog.logDebug("onReady:");
        if (firmwareData != null) {
            firmwareTotal = firmwareData.size();
        }
        packetIndex = 0;
        sentCount = 0;
        lastProgress = 0;
        if (firmwareListener != null) {
            firmwareListener.onProgess(0);
        }
    }

    /**
     * Each upgrade reply sends one packet; once sentCount equals firmwareTotal the closing command
     * goes instead.
     */
    void sendNextFirmwarePacket() {
        if (firmwareData != null) {
            // packetIndex is reduced before use, so indexes run 0 to 255 and then restart at 0.
            packetIndex = packetIndex % 256;
            if (sentCount == firmwareTotal) {
                sendUpgradeStart();
            } else {
                String[] array = firmwareData.get(sentCount);
                byte[] data = buildFirmwarePacket(array, packetIndex);
                packetIndex++;
                sentCount++;
                // Example: with 200 packets, after the third, 300 / 200.0 = 1.5 truncates to 1,
                // reported only because it exceeds lastProgress 0.
                int progress = (int) (sentCount * 100 / firmwareTotal);

                // 只有progress比上次的progress大的时候才回调界面，这样做避免调用太多次
                if (progress > lastProgress) {
                    lastProgress = progress;
                    SdkLog.logDebug("mSize: " + firmwareTotal + ", mNub: " + sentCount + ", progess: " + progress);
                    if (firmwareListener != null) {
                        firmwareListener.onProgess(progress);
                    }
                }
                sendUpgradeBytes(data);
            }
        }
    }

    /**
     * Clears upgrading and the progress marker before notifying, so a later connection loss does
     * not report the upgrade again.
     */
    void onUpgradeComplete(boolean isSucess) {
        upgrading = false;
        lastProgress = 0;
        SdkLog.logDebug("isSuccess: " + isSucess);
        if (firmwareListener != null) {
            firmwareListener.onComplete(isSucess);
        }
    }

    /**
     * Serialises writes on its own looper: normal bytes are appended to a SyncByteBuffer and
     * flushed every 20 ms, while upgrade bytes are written and flushed immediately.
     */
    private class WriteThread extends HandlerThread {
        private final OutputStream mmOutStream;
        private SyncByteBuffer mBuffer;
        private Handler mmWriteHandler;

        public WriteThread(OutputStream out) {
            super("WriteThread");
            mmOutStream = out;
            mBuffer = new SyncByteBuffer();
        }

        @Override
        public void start() {
            // The handler is created after super.start so getLooper has a looper to return; write
            // and upgrade calls before that drop their bytes because mmWriteHandler is still null.
            super.start();
            mmWriteHandler = new Handler(getLooper()) {
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == WRITE_BYTES) {
                        byte[] bytes = (byte[]) msg.obj;
                        mBuffer.write(bytes, bytes.length);
                    } else if (msg.what == WRITE_BUFFER) {
                        mBuffer.flushTo(mmOutStream);
                        // Reschedules itself, so the flush loop runs until quit stops the looper.
                        mmWriteHandler.sendEmptyMessageDelayed(WRITE_BUFFER, 20);
                    } else if (msg.what == WRITE_UPGRADE_BYTES) {
                        byte[] bytes = (byte[]) msg.obj;
                        try {
                            if (mmOutStream != null) {
                                mmOutStream.write(bytes);
                                mmOutStream.flush();
                            }
                        } catch (IOException e) {
                            SdkLog.logError(e.toString());
                        }
                    }
                }
            };
            mmWriteHandler.sendEmptyMessage(WRITE_BUFFER);
        }

        public void write(byte[] buffer) {
            if (mmWriteHandler != null) {
                android.os.Message msg = Message.obtain(mmWriteHandler,
                        WRITE_BYTES, buffer);
                msg.sendToTarget();
            }
        }

        public void upgrade(byte[] buffer) {
            if (mmWriteHandler != null) {
                android.os.Message msg = Message.obtain(mmWriteHandler,
                        WRITE_UPGRADE_BYTES, buffer);
                msg.sendToTarget();
            }
        }

        /**
         * Quitting the looper drops pending messages, including any flush not yet run; the stream
         * is closed with the socket by ReadThread.cancel.
         */
        public void cancel() {
            quit();
        }
    }

    /**
     * 数据接收线程
     */
    private class ReadThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;

        public ReadThread(BluetoothDevice device, BluetoothSocket socket,
                          InputStream in) {
            mmDevice = device;
            mmSocket = socket;
            mmInStream = in;
        }

        /**
         * Blocks on read and posts each chunk as a copy; an IOException, such as from the socket
         * being closed, reports the connection as lost and ends the thread.
         */
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;

            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    byte[] bytes_data = new byte[bytes];
                    System.arraycopy(buffer, 0, bytes_data, 0, bytes);
                    onDataReceived(bytes_data);
                } catch (IOException e) {
                    onConnectLost(mmDevice);
                    break;
                }
            }
        }

        /**
         * Closing the socket unblocks read, which then reports the loss.
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                SdkLog.logError("read cancle" + e);
            }
        }
    }

    //-------------------------------- firmware update end ----------------------------------------
}
