/*
 * Drives the recognizer with a synthetic microphone: the shadowed AudioRecord returns generated
 * samples and counts them, so the test waits on that count rather than on wall time. It records
 * four seconds holding three notes, pauses for one more second, stops, and checks the notes, the
 * wav length and the pitches in the saved score. tearDown stops recording and clears the source so
 * the next test starts without it.
 */
package com.belsalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** A recording as the creation screens make it: microphone audio in, notes and a score out. */
@RunWith(RobolectricTestRunner.class)
public class MusicRecognizeSDKTest {
    private static final int RATE = 44100;

    @After
    public void tearDown() {
        MusicRecognizeSDK.getInstance().stopRecord();
        ShadowAudioRecord.clearSource();
    }

    /** Quiet room noise, with the given notes (MIDI, start s, end s) played over it. */
    private static AtomicLong play(final double[][] notes) {
        final AtomicLong position = new AtomicLong();
        // Fixed seed, so every run hears the same noise.
        final Random noise = new Random(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // Shared with the test, which reads it as how many samples the recorder has
                    // taken.
                    long n = position.getAndIncrement();
                    double t = (double) n / RATE;
                    double sample = noise.nextGaussian() * 20;
                    for (double[] note : notes) {
                        if (t >= note[1] && t < note[2]) {
                            // struck and dying away like a plucked string, faded out at the end
                            double f = 440 * Math.pow(2, (note[0] - 69) / 12);
                            // Rises over 5 ms, decays with a 0.3 s time constant and falls over
                            // the last 40 ms; 0.1 s into a note the level is exp(-1/3) ≈ 0.72.
                            double level = Math.min(1, (t - note[1]) / 0.005) * Math.exp(-(t - note[1]) / 0.3)
                                    * Math.min(1, (note[2] - t) / 0.04);
                            // Peaks reach about 10000, inside the short range.
                            sample += level * (8000 * Math.sin(2 * Math.PI * f * t) + 2000 * Math.sin(4 * Math.PI * f * t));
                        }
                    }
                    audioData[offsetInShorts + i] = (short) sample;
                }
                return sizeInShorts;
            }
        });
        return position;
    }

    @Test
    public void playedNotesAreRecognizedAndScored() throws Exception {
        AtomicLong heard = play(new double[][]{{60, 0.6, 1.1}, {64, 1.6, 2.1}, {67, 2.6, 3.1}});
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String audio = dir + "/MyRecordFile1";
        MusicRecognizeSDK sdk = MusicRecognizeSDK.getInstance();

        sdk.startRecord(audio, 0);
        // 4 * RATE samples are four seconds, past the last note's end at 3.1 s.
        while (heard.get() < 4 * RATE) {
            Thread.sleep(10);
        }
        sdk.setPaused(true);
        long pausedAt = heard.get();
        while (heard.get() < pausedAt + RATE) {
            Thread.sleep(10);
        }
        sdk.stopRecord();

        ArrayList<RecognizedNote> notes = sdk.getNotes();
        assertEquals(3, notes.size());
        int[] expected = {60, 64, 67};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], notes.get(i).midiNote);
            assertEquals(0.6 + i, notes.get(i).time, 0.1);
        }
        // only the audio before the pause is written
        long bytes = new File(audio + ".wav").length() - 44;
        assertTrue(bytes >= 4 * RATE * 2 && bytes <= pausedAt * 2);

        sdk.createScore(120, 0, 0);
        ArrayList<RecognizedNote> timed = NoteEstimator.assignDurations(notes, 120, 0);
        int position = 0;
        for (RecognizedNote note : timed) {
            // Gaps between notes become rests, keeping each note at its estimated tick; position
            // is where the last note ended.
            sdk.addRest(note.position - position);
            sdk.addNote(note.midiNote, note.ticks);
            position = note.position + note.ticks;
        }
        String score = dir + "/MyRecognizeXML1";
        assertEquals(0, sdk.saveScore(score));
        String xml = new String(Files.readAllBytes(new File(score).toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.matches("(?s).*<step>C</step>.*<step>E</step>.*<step>G</step>.*"));
    }
}
