/*
 * Checks the note recognition rules end to end. Frames built from a sine sample block and a
 * one-peak spectrum go through the shared NoteDetector, whose onset and vote logic decides when a
 * note is reported or replaced. Note times go through NoteEstimator, which snaps them to tick
 * lengths and bar lines. A score built through MusicRecognizeSDK is saved as MusicXML and searched
 * as text. The detector keeps state between frames, so each detector test calls reset first and
 * feeds its frames in time order.
 */
package com.belsalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that turn detector frames into notes and notes into a score. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionRulesTest {
    private static final int WIDTH = 1024;
    /**
     * At 2048 samples per second over 1024 bins each bin is 2 Hz wide, so a tone's bin is its
     * frequency halved: 440 Hz lands in bin 220.
     */
    private static final int RATE = 2048; // 2 Hz per bin

    /** A frame whose samples have the given amplitude and whose spectrum peaks at one note. */
    private static ArrayList<RecognizedNote> frame(int amplitude, double frequency, float time) {
        short[] data = new short[WIDTH];
        for (int i = 0; i < WIDTH; i++) {
            // The samples repeat every 16, a 128 Hz wave at this rate. Only the amplitude changes
            // between frames, and that is what separates quiet frames from loud ones.
            data[i] = (short) (amplitude * Math.sin(2 * Math.PI * i / 16.0));
        }
        int[] spectrum = new int[WIDTH];
        if (frequency > 0) {
            // A zero frequency leaves the spectrum empty, as in the quiet frames that come before
            // an onset.
            spectrum[(int) Math.round(frequency / 2)] = 500;
        }
        return NoteDetector.getInstance().detectNotes(data, spectrum, WIDTH, RATE, time);
    }

    @Test
    public void aRivalNoteWithMoreVotesReplacesTheOnsetNote() {
        NoteDetector.getInstance().reset();
        // Five quiet frames, 0.05 s apart, come before the loud one, and none of them yields a
        // note.
        for (int i = 0; i < 5; i++) {
            assertTrue(frame(10, 0, i * 0.05f).isEmpty());
        }
        ArrayList<RecognizedNote> onset = frame(1000, 440, 0.25f);
        assertEquals(1, onset.size());
        assertEquals(69, onset.get(0).midiNote);

        // After the 440 Hz onset frame, a single 392 Hz frame ties the vote, so nothing is
        // reported yet.
        assertTrue(frame(1000, 392, 0.30f).isEmpty()); // one vote each
        // The second 392 Hz frame outvotes the onset. The detector withdraws MIDI 69 with a
        // correction entry and reports MIDI 67 at the onset's time of 0.25 s, not at this frame's
        // time.
        ArrayList<RecognizedNote> fixed = frame(1000, 392, 0.35f);
        assertEquals(2, fixed.size());
        assertTrue(fixed.get(0).isCorrection);
        assertEquals(69, fixed.get(0).midiNote);
        assertFalse(fixed.get(1).isCorrection);
        assertEquals(67, fixed.get(1).midiNote);
        assertEquals(0.25f, fixed.get(1).time, 0.001f);
    }

    @Test
    public void aConfirmedNoteIsNotReplaced() {
        NoteDetector.getInstance().reset();
        for (int i = 0; i < 5; i++) {
            frame(10, 0, i * 0.05f);
        }
        assertEquals(1, frame(1000, 440, 0.25f).size());
        // Two more 440 Hz frames confirm the onset; after that, four frames of another pitch
        // report nothing.
        frame(1000, 440, 0.30f);
        frame(1000, 440, 0.35f);
        for (int i = 0; i < 4; i++) {
            assertTrue(frame(1000, 392, 0.40f + i * 0.01f).isEmpty());
        }
    }

    @Test
    public void durationsSnapToNoteValuesAndBarLines() {
        // at 120 bpm a whole note lasts 2 s
        assertEquals(1280, NoteEstimator.quantizeDuration(2f, 2.5f));
        // 2.5 s is 1.25 whole notes, and at 1024 ticks per whole that gives 1280 ticks. 0.55 s is
        // about 282 ticks and snaps to a quarter (256).
        assertEquals(256, NoteEstimator.quantizeDuration(2f, 0.55f));
        assertEquals(0, NoteEstimator.quantizeDuration(2f, 0f));

        ArrayList<RecognizedNote> notes = new ArrayList<>();
        for (float time : new float[]{0f, 1.0f, 1.5f, 1.9f}) {
            RecognizedNote note = new RecognizedNote();
            note.midiNote = 60;
            note.time = time;
            notes.add(note);
        }
        // The gaps between note times give the lengths: 1 s is 512 ticks, 0.5 s is 256, and 0.4 s
        // is about 205. That last one is a dotted eighth of 192, stretched to 256 to reach the bar
        // line at 1024. The third argument picks the meter: 0 here for 1024-tick bars, 1 below for
        // 3/4.
        ArrayList<RecognizedNote> timed = NoteEstimator.assignDurations(notes, 120, 0);
        // half, quarter, a dotted eighth stretched to the bar line; the last note fills
        // the next bar
        assertEquals(4, timed.size());
        int[] positions = {0, 512, 768, 1024};
        int[] ticks = {512, 256, 256, 1024};
        for (int i = 0; i < 4; i++) {
            assertEquals(positions[i], timed.get(i).position);
            assertEquals(ticks[i], timed.get(i).ticks);
        }

        // a last bar that ends short of the bar line keeps its notes, and in 3/4 the last note
        // fills the rest of its 768-tick bar
        notes.subList(2, 4).clear();
        notes.get(1).time = 0.75f;
        timed = NoteEstimator.assignDurations(notes, 120, 0);
        assertEquals(2, timed.size());
        assertEquals(512, timed.get(1).ticks);
        notes.get(1).time = 0.5f;
        // In 3/4 the notes at 0 and 0.5 s sit at ticks 0 and 256, so the last one fills 768 − 256
        // = 512.
        timed = NoteEstimator.assignDurations(notes, 120, 1);
        assertEquals(2, timed.size());
        assertEquals(512, timed.get(1).ticks);
    }

    @Test
    public void notesCrossingABarLineAreTiedInTheScore() throws Exception {
        MusicRecognizeSDK sdk = MusicRecognizeSDK.getInstance();
        // MIDI 70 is B-flat 4. After a 512-tick rest only 256 ticks of the 768-tick bar remain, so
        // the 512-tick note splits into two tied quarters, and the second opens bar 2.
        sdk.createScore(90, 1, -1); // 3/4, one flat
        sdk.addRest(512);
        sdk.addNote(70, 512);
        File file = File.createTempFile("score", ".xml");
        assertEquals(0, sdk.saveScore(file.getPath()));
        // All whitespace is stripped before searching, which is why the attributes appear as
        // tietype and measurenumber.
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", "");

        assertTrue(xml.contains("<fifths>-1</fifths></key><time><beats>3</beats><beat-type>4</beat-type>"));
        assertTrue(xml.contains("<per-minute>90</per-minute>"));
        String bFlat = "<pitch><step>B</step><alter>-1</alter><octave>4</octave></pitch><duration>256</duration>";
        assertTrue(xml, xml.contains("<rest/><duration>512</duration><type>half</type>"
                + "</note><note>" + bFlat + "<tietype=\"start\"/><type>quarter</type></note></measure>"
                + "<measurenumber=\"2\"><note>" + bFlat + "<tietype=\"stop\"/><type>quarter</type></note></measure>"));
    }
}
