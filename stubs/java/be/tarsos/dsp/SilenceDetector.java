/*
 * Stand-in for TarsosDSP (not served by any registry here): the level processor, written from
 * the app's callers.
 */
package be.tarsos.dsp;

/** Measures each buffer's sound pressure level in dB relative to full scale. */
public class SilenceDetector implements AudioProcessor {
    private volatile double level = Double.NEGATIVE_INFINITY;

    @Override
    public boolean process(AudioEvent audioEvent) {
        double sum = 0;
        float[] buffer = audioEvent.getFloatBuffer();
        for (float sample : buffer) {
            sum += sample * sample;
        }
        level = 20 * Math.log10(Math.sqrt(sum / buffer.length));
        return true;
    }

    @Override
    public void processingFinished() {
    }

    /** The level of the last buffer in dB; minus infinity before any or for silence. */
    public double currentSPL() {
        return level;
    }
}
