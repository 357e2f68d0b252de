package com.jalritec.dsp;

/**
 * converts between frequencies and equal-tempered notes (A/4 = 440 Hz, MIDI 69)
 *
 */
public class FrequencyNoteMapper {

	private static final String[] NOTE_NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	/**
	 * The note nearest to freq as "name,midi,cents": the name in NoteParser's form (letter,
	 * accidental, "/", octave), the MIDI number, and how far freq lies from the note in cents
	 * (-50 to 50). For example 440 gives "A/4,69,0" and 277.18 gives "C#/4,61,0". Returns "" for
	 * no pitch (0 or less) and for notes outside C/0 (MIDI 12) to G/9 (MIDI 127).
	 */
	public static String toNoteInfo(float freq) {
		if (!(freq > 0)) {
			return "";
		}
		double exact = 69 + 12 * Math.log(freq / 440.0) / Math.log(2);
		int midi = (int) Math.round(exact);
		if (midi < 12 || midi > 127) {
			return "";
		}
		int cents = (int) Math.round((exact - midi) * 100);
		String name = NOTE_NAMES[midi % 12] + "/" + (midi / 12 - 1);
		return name + "," + midi + "," + cents;
	}

	/**
	 * frequency in Hz of a MIDI note number, e.g. 69 gives 440 and 60 gives 261.63
	 */
	public static float noteToFrequency(int midiNote) {
		return (float) (440.0 * Math.pow(2, (midiNote - 69) / 12.0));
	}
}
