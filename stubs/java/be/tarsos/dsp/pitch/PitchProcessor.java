/*
 * Stand-in for TarsosDSP (not served by any registry here): runs a pitch estimator on each
 * buffer and hands the result on, written from the app's callers.
 */
package be.tarsos.dsp.pitch;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;

public class PitchProcessor implements AudioProcessor {
    /** The estimators on offer; the app asks for YIN. */
    public enum PitchEstimationAlgorithm {
        YIN
    }

    private final Yin detector;
    private final PitchDetectionHandler handler;

    public PitchProcessor(PitchEstimationAlgorithm algorithm, float sampleRate, int bufferSize,
            PitchDetectionHandler handler) {
        this.detector = new Yin(sampleRate, bufferSize);
        this.handler = handler;
    }

    @Override
    public boolean process(AudioEvent audioEvent) {
        handler.handlePitch(new PitchDetectionResult(detector.getPitch(audioEvent.getFloatBuffer())), audioEvent);
        return true;
    }

    @Override
    public void processingFinished() {
    }
}
