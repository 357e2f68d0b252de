/*
 * Stand-in for TarsosDSP (not served by any registry here) under the name the app imports: the
 * pitch estimate handed to the audio detector, written from the app's callers. It is the
 * replacement's PitchDetectionResult.
 */
package be.tarsos.dsp.pitch;

public class g extends PitchDetectionResult {
    public g(float pitch) {
        super(pitch);
    }

    /** The pitch in Hz, or -1 where none was found. */
    public float a() {
        return getPitch();
    }
}
