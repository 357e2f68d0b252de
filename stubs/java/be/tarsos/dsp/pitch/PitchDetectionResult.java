/*
 * Stand-in for TarsosDSP (not served by any registry here): the result of a pitch estimate,
 * written from the app's callers.
 */
package be.tarsos.dsp.pitch;

/** The pitch in Hz of one buffer, or -1 where none was found. */
public class PitchDetectionResult {
    private final float pitch;

    public PitchDetectionResult(float pitch) {
        this.pitch = pitch;
    }

    public float getPitch() {
        return pitch;
    }
}
