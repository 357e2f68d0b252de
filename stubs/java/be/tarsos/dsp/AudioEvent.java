/*
 * Stand-in for TarsosDSP (not served by any registry here): one buffer of audio handed along an
 * AudioDispatcher's chain, written from the app's callers.
 */
package be.tarsos.dsp;

/** A buffer of samples in [-1, 1]; processors may change the samples in place. */
public class AudioEvent {
    private final float sampleRate;
    private final float[] floatBuffer;

    public AudioEvent(float sampleRate, float[] floatBuffer) {
        this.sampleRate = sampleRate;
        this.floatBuffer = floatBuffer;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public float[] getFloatBuffer() {
        return floatBuffer;
    }
}
