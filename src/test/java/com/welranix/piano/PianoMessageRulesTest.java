/*
 * Feeds byte arrays to BluetoothDataDecoder and records each listener callback as a short string
 * in events, so a test checks the decoded messages and their order as one list. Every decoder is
 * built with a null argument and its own listener. A separate test checks Crc16 against a known
 * value.
 */
package com.welranix.piano;

import static org.junit.Assert.assertEquals;

import com.welranix.piano.util.Crc16;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the piano's byte stream is cut into messages and read. */
@RunWith(RobolectricTestRunner.class)
public class PianoMessageRulesTest {
    /**
     * Filled by the listener in arrival order; JUnit makes a new test instance for each test, so
     * the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    private BluetoothDataDecoder decoder() {
        BluetoothDataDecoder decoder = new BluetoothDataDecoder(null);
        decoder.setListener(new BluetoothDataDecoder.OnDataParsedListener() {
            public void onKeyeventReceived(int index, int velocity, boolean pressed) {
                events.add("key " + index + " " + velocity + " " + pressed);
            }

            public void onModulationWheelReceived(int value) {
                events.add("mod " + value);
            }

            public void onModeStatusChanged(boolean isStart) {
                events.add("left " + isStart);
            }

            public void onSelectStatusChanged(boolean isStart) {
                events.add("right " + isStart);
            }

            public void onPitchReceived(int pitch) {
                events.add("pitch " + pitch);
            }

            public void onPianoAttributeReceived(int pianoNub) {
                events.add("octaves " + pianoNub);
            }
        });
        return decoder;
    }

    /**
     * Narrows each int to a byte, so values above 0x7F such as 0xB0 and 0xFF can be written as
     * plain hex.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void messagesSplitAcrossReadsAreJoined() {
        BluetoothDataDecoder decoder = decoder();
        // Three-byte messages split over reads: 0x30 0x7F and then 0x01 give key 48 pressed at
        // velocity 127, 0x30 0x00 0x00 gives its release, and 0xB0 is held until 0x01 0x40 arrive,
        // giving mod 64.
        decoder.onDataArrived(bytes(0x30, 0x7F), 2);
        decoder.onDataArrived(bytes(0x01, 0x30, 0x00, 0x00, 0xB0), 5);
        decoder.onDataArrived(bytes(0x01, 0x40, 0xFF), 2); // only the first two count
        assertEquals(List.of("key 48 127 true", "key 48 0 false", "mod 64"), events);
    }

    @Test
    public void controlMessagesAreRead() {
        BluetoothDataDecoder decoder = decoder();
        decoder.onDataArrived(bytes(0xE0, 0x00, 0x40,  // pitch wheel centre: 64 * 128
                0xE0, 0x7F, 0x7F,                       // fully up
                0xF5, 0x01, 0x01, 0xF5, 0x01, 0x00,     // left pedal down, up
                0xF5, 0x02, 0x01,                       // right pedal down
                0x82, 0x00, 0x05,                       // five octaves
                0x7F, 0x01, 0x01), 21);                 // highest key, velocity 1
        assertEquals(List.of("pitch 8192", "pitch 16383", "left true", "left false", "right true", "octaves 5",
                "key 127 1 true"), events);
    }

    @Test
    public void upgradeChecksumIsTheXmodemCrc() {
        byte[] crc = new byte[2];
        byte[] data = ("x123456789").getBytes(StandardCharsets.US_ASCII);
        // The expected 0x31C3 is the well-known CRC-16/XMODEM check value of the ASCII digits
        // "123456789", stored high byte first.
        Crc16.computeCrc16(data, 9, crc, 1);
        assertEquals(0x31, crc[0] & 0xff);
        assertEquals(0xC3, crc[1] & 0xff);
    }
}
