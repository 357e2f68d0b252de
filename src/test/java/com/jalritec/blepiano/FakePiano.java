package com.jalritec.blepiano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The piano's side of the Bluetooth link: reads the app's commands and sends the piano's bytes. */
class FakePiano {
    private final ShadowBluetoothSocket socket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    FakePiano(String mac) throws IOException {
        BluetoothSocket shared = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket = Shadow.extract(shared);
    }

    /**
     * Lets time pass, running the main looper and advancing the clock that the SDK's write thread
     * times its flushes by, until the condition holds or eight seconds pass.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    void send(int... bytes) throws IOException {
        for (int b : bytes) {
            socket.getInputStreamFeeder().write(b);
        }
        socket.getInputStreamFeeder().flush();
    }

    /** Everything the app has written so far, as hex pairs ("82 00 06 ..."). */
    String commands() throws IOException {
        InputStream sink = socket.getOutputStreamSink();
        while (sink.available() > 0) {
            received.write(sink.read());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : received.toByteArray()) {
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Waits for the app's start-up queries and answers them as a 4-octave piano on battery. */
    void answerStartup() throws Exception {
        if (!await(() -> {
            try {
                return commands().contains("82 00 04");
            } catch (IOException e) {
                return false;
            }
        })) {
            throw new AssertionError("no start-up query, got: " + commands());
        }
        send(0x82, 0x05, 0x01,  // model
                0x82, 0x04, 0x00,  // mode
                0x82, 0x02, 0x00,  // not charging
                0x82, 0x01, 0x50); // battery 80
    }
}
