package com.jalritec.blepiano;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric shadows only the secure RFCOMM socket; the piano SDK opens an insecure one. Both
 * hand out Robolectric's socket, whose streams the test uses to play the piano.
 */
@Implements(BluetoothDevice.class)
public class PianoSocketShadow extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
