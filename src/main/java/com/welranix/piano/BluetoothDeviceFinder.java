/*
 * Runs classic Bluetooth discovery on the default adapter and reports found devices and start and
 * finish events to one listener. A process-wide instance, created lazily with the first Context
 * given, owns a broadcast receiver that is registered when discovery starts and unregistered when
 * it stops. startDiscovery first sends an ordered disconnect broadcast and then restarts any scan
 * already running. The discovering flag lets the receiver ignore the finish event caused by that
 * restart.
 */
package com.welranix.piano;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welranix.piano.util.SdkLog;

public class BluetoothDeviceFinder {
    private static BluetoothDeviceFinder finder;
    /**
     * Null on hardware without Bluetooth, which isAvailable reports.
     */
    private BluetoothAdapter adapter;
    /**
     * Keeps registration and unregistration paired. Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    private Context context;
    /**
     * True from the moment startDiscovery cancels a running scan until the next DISCOVERY_STARTED
     * broadcast, so the receiver skips the DISCOVERY_FINISHED produced by that cancel.
     */
    private boolean discovering;

    private BluetoothListenerInterface.DeviceFinderListener listener;

    private BluetoothDeviceFinder(Context context){
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Later calls return the existing instance and ignore their Context argument.
     */
    public static BluetoothDeviceFinder getInstance(Context context){
        if (finder == null){
            finder = new BluetoothDeviceFinder(context);
        }
        return finder;
    }

    public boolean isAvailable(){
        return adapter != null;
    }

    public boolean isEnabled(){
        return adapter.isEnabled();
    }

    public void setListener(BluetoothListenerInterface.DeviceFinderListener listener) {
        this.listener = listener;
    }

    private void sendDisconnectBroadcast(){
        Intent intent = new Intent("com.welranix.piano.ACTION_PIANO_DISCONNECT");
        intent.putExtra("PIANO_CONNECT_BROADCAST_SENDER", context.getPackageName());
        // Ordered broadcast with no required permission, result receiver or initial data;
        // receivers can tell which app sent it from the package name extra.
        context.sendOrderedBroadcast(intent, null, null, null, -1, null, null);
    }

    public void startDiscovery() {
        SdkLog.logLocation();
        sendDisconnectBroadcast();
        // The receiver is registered before discovery starts so that the DISCOVERY_STARTED and
        // early ACTION_FOUND broadcasts reach it.
        registerReceiver();
        // A running scan is cancelled and restarted. The flag is set before the cancel, so the
        // DISCOVERY_FINISHED that follows is treated as one to ignore.
        if (adapter.isDiscovering()){
            discovering = true;
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
        if(listener != null){
            listener.onDeviceFindStarted();
        }
    }

    public void stopDiscovery(){
        // The receiver is removed first, so no DISCOVERY_FINISHED reaches it. The listener is told
        // directly instead, but only when a scan was actually running.
        unregisterReceiver();
        if (adapter.isDiscovering()){
            discovering = false;
            adapter.cancelDiscovery();
            if(listener != null){
                listener.onDeviceFindFinished();
            }
        }
    }



    private void registerReceiver() {
        if (!receiverRegistered && context != null) {
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            context.registerReceiver(receiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered && context != null) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The name may be null when the remote device has not reported one; the MAC address is
            // what identifies it.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                String mac = device.getAddress();
                if(listener != null)
                    listener.onNewDeviceFound(name, mac);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Finish events caused by a restart are only logged. Any other finish, including a
                // scan that ended on its own, is passed to the listener.
                if (discovering) {
                    SdkLog.logDebug(" invoke cancelDiscovery in discovering.");
                } else {
                    if (listener != null) {
                        listener.onDeviceFindFinished();
                    }
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                // A name update goes through the same callback as a new device, so the listener
                // can see the same MAC more than once and should update an entry rather than add
                // one.
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                String mac = device.getAddress();
                SdkLog.logDebug("jdoe name changed bluetooth: " + name);
                if (listener != null) {
                    listener.onNewDeviceFound(name, mac);
                }
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                // The restarted scan is now running, so later finish events are real ones again.
                discovering = false;
            }
        }
    };
}
