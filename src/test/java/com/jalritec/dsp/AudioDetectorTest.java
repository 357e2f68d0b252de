/*
 * Runs AudioDetector against Robolectric's recorder shadow, fed a pure 277.18 Hz tone at 44100
 * samples per second. The test waits until both listeners have fired: the note listener with
 * frequency, note name, MIDI pitch and volume, and the FFT listener with a spectrum. Each listener
 * keeps only its first value and counts down a shared latch, so the test passes after the two
 * callbacks or fails after ten seconds. tearDown stops the detector and clears the source so no
 * recorder keeps reading into later tests.
 */
package com.jalritec.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The detector listening to a microphone that hears one tone. */
@RunWith(RobolectricTestRunner.class)
public class AudioDetectorTest {
    private AudioDetector detector;

    @After
    public void tearDown() {
        if (detector != null) {
            detector.stop();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void heardToneIsReportedAsItsNote() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // each recorder hears the tone from its own start (a screen's detector left running reads too)
            private final ThreadLocal<long[]> n = ThreadLocal.withInitial(() -> new long[1]);

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Amplitude 16384 is half of full scale. The counter advances with every
                    // sample, so the wave stays continuous across reads.
                    audioData[offsetInShorts + i] = (short) (16384 * Math.sin(2 * Math.PI * 277.18 * n.get()[0]++ / 44100));
                }
                return sizeInShorts;
            }
        });
        final AtomicReference<String> heard = new AtomicReference<>();
        final AtomicReference<float[]> spectrum = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(2);
        detector = new AudioDetector(RuntimeEnvironment.getApplication());
        detector.setOnNoteDetectedListener((freq, note, pitch, volume) -> {
            if (heard.compareAndSet(null, note + " " + pitch + " " + Math.round(freq) + " " + Math.round(volume))) {
                done.countDown();
            }
        });
        detector.setFFTDataListener((sampleRate, fftData, lastFFT) -> {
            if (spectrum.compareAndSet(null, fftData)) {
                done.countDown();
            }
        });
        detector.start();
        // The expected volume of -9 matches the RMS level of a half-scale sine: 20·log10(0.5/√2) ≈
        // −9.03 dB, rounded to −9.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // C#4, MIDI 61, at half of full scale: -9 dB
        assertEquals("C#/4 61 277 -9", heard.get());
        // the practice screen looks the note up in the spectrum the same way
        float[] fft = spectrum.get();
        // Each bin spans half the sample rate divided by BIN_COUNT, so dividing the note's
        // frequency by that width gives its bin.
        int bin = (int) (FrequencyNoteMapper.noteToFrequency(61) / (22050.0F / MAudioProcess.BIN_COUNT));
        assertTrue(fft[bin] > 0.8f);
        // Twice the bin index lies near the second harmonic, which a pure tone lacks.
        assertTrue(fft[bin * 2] < 0.1f);
    }
}
