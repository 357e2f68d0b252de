/*
 * Stand-in for TarsosDSP (not served by any registry here): receives pitch estimates, written
 * from the app's callers.
 */
package be.tarsos.dsp.pitch;

import be.tarsos.dsp.AudioEvent;

public interface PitchDetectionHandler {
    void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent);
}
