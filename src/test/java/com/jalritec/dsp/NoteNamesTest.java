/*
 * Checks the conversion from a frequency to a "name/octave,MIDI number,cents" string, and the
 * parse of a note name back to its MIDI number, including a round trip over MIDI 12 to 127 that
 * ties the two together.
 */
package com.jalritec.dsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Naming rules between frequencies, note names and MIDI numbers. */
public class NoteNamesTest {
    @Test
    public void frequenciesRoundToTheNearestNote() {
        assertEquals("A/4,69,0", FrequencyNoteMapper.toNoteInfo(440f));
        // 452 Hz is 12·log2(452/440) ≈ 0.47 semitones above A/4, so it stays note 69 at +47 cents;
        // 454 Hz is ≈ 0.54 semitones above, nearer 70, which gives 0.54 − 1 ≈ −46 cents.
        assertEquals("A/4,69,47", FrequencyNoteMapper.toNoteInfo(452.0f));
        assertEquals("A#/4,70,-46", FrequencyNoteMapper.toNoteInfo(454.0f));
        assertEquals("B/3,59,0", FrequencyNoteMapper.toNoteInfo(246.94f));
        assertEquals("C/4,60,0", FrequencyNoteMapper.toNoteInfo(261.63f));
        assertEquals(261.63f, FrequencyNoteMapper.noteToFrequency(60), 0.01f);
    }

    @Test
    public void noPitchAndUnnamableNotesGiveNothing() {
        assertEquals("", FrequencyNoteMapper.toNoteInfo(-1f));
        assertEquals("", FrequencyNoteMapper.toNoteInfo(0f));
        assertEquals("", FrequencyNoteMapper.toNoteInfo(15f));
        assertEquals("", FrequencyNoteMapper.toNoteInfo(13000f));
    }

    @Test
    public void noteNamesParseToMidiNumbers() {
        assertEquals(60, NoteParser.pitchOf("C/4", "/"));
        assertEquals(61, NoteParser.pitchOf("C#/4", "#"));
        assertEquals(58, NoteParser.pitchOf("Bb/3", "b"));
        assertEquals(71, NoteParser.pitchOf("B/4", "/"));
        assertEquals(21, NoteParser.pitchOf("A/0", "/"));
    }

    @Test
    public void everyMappedNoteParsesBackToItsNumber() {
        for (int midi = 12; midi <= 127; midi++) {
            String note = FrequencyNoteMapper.toNoteInfo(FrequencyNoteMapper.noteToFrequency(midi)).split(",")[0];
            // The second argument is the accidental sign at index 1 of the name: "/" for a
            // natural, "#" for a sharp.
            assertEquals(note, midi, NoteParser.pitchOf(note, note.substring(1, 2)));
        }
    }
}
