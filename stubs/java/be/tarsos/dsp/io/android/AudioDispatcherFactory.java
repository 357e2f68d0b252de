/*
 * Stand-in for TarsosDSP's Android input (not served by any registry here): a dispatcher that
 * reads the microphone through android.media.AudioRecord, written from the app's callers.
 */
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;

public class AudioDispatcherFactory {
    /** Records 16-bit mono audio; throws IllegalStateException where the microphone can't be opened. */
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, bufferSize * 2));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("microphone not available");
        }
        record.startRecording();
        return new AudioDispatcher(new AudioDispatcher.Source() {
            private short[] shorts = new short[0];

            @Override
            public int read(float[] buffer, int offset, int length) {
                if (shorts.length < length) {
                    shorts = new short[length];
                }
                int n = record.read(shorts, 0, length);
                for (int i = 0; i < n; i++) {
                    buffer[offset + i] = shorts[i] / 32768f;
                }
                return n < 0 ? -1 : n;
            }

            @Override
            public void close() {
                record.stop();
                record.release();
            }
        }, sampleRate, bufferSize, overlap);
    }
}
