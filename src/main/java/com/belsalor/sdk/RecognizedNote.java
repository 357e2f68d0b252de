package com.belsalor.sdk;

/**
 * A single note in the recognition result.
 */
public class RecognizedNote {
    /** MIDI note number */
    public int midiNote = 0;
    /** Onset time in seconds */
    public float time = 0.0f;
    /** Duration in ticks (1024 ticks = 1 whole note) */
    public int ticks = 0;
    /** Position in ticks wrt to the start of the note sequence */
    public int position = 0;
    public int velocity = 0;
    /** True on a previously reported note that is being replaced by a correction */
    public boolean isCorrection = false;

    /** Same midiNote and onset time within 10 ms. */
    public boolean equalsNote(RecognizedNote other) {
        // A null other throws, and exactly 10 ms apart does not count as equal.
        return midiNote == other.midiNote && Math.abs(time - other.time) < 0.01;
    }
}
