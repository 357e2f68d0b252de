/*
 * Stand-in for the mididriver synthesizer (not served by any registry here; its sound engine is
 * native code): a plain stand-in that accepts the app's MIDI commands and logs each as the MIDI
 * message it would play, without producing sound. Written from the app's callers.
 */
package org.billthefarmer.mididriver;

import android.util.Log;

public class MidiDriver {
    private static final String TAG = "MidiDriver";

    /** Told once the synthesizer has started, before any note is played. */
    public interface OnMidiStartListener {
        void onMidiStart();
    }

    private OnMidiStartListener listener;
    private boolean started;

    public void setOnMidiStartListener(OnMidiStartListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        if (listener != null) {
            listener.onMidiStart();
        }
    }

    public void stop() {
        started = false;
    }

    /** Loads a SoundFont; the stand-in has no sound engine to load it into. */
    public void sfload(String path) {
        Log.i(TAG, "sfload " + path);
    }

    public void noteOn(int note, int velocity) {
        write(0x90, note, velocity);
    }

    public void noteOff(int note) {
        write(0x80, note, 0);
    }

    /** Pitch bend; the value goes out as a 14-bit bend (low seven bits first). */
    public void pitch(int value) {
        write(0xE0, value, value >> 7);
    }

    /** Modulation wheel, 0 to 127. */
    public void mod(int value) {
        write(0xB0, 1, value);
    }

    private void write(int status, int data1, int data2) {
        if (!started) {
            return;
        }
        Log.i(TAG, String.format("%02X %02X %02X", status, data1 & 0x7f, data2 & 0x7f));
    }
}
