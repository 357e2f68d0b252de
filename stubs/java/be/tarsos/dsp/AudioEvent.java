/*
 * Stand-in for TarsosDSP (not served by any registry here): one buffer of audio handed along an
 * AudioDispatcher's chain, written from the app's callers.
 */
package be.tarsos.dsp;

/** A buffer of samples in [-1, 1]; processors may change the samples in place. */
public class AudioEvent {
    private final float sampleRate;
    private final float[] floatBuffer;
    private final double timeStamp;

    public AudioEvent(float sampleRate, float[] floatBuffer) {
        this(sampleRate, floatBuffer, 0);
    }

    public AudioEvent(float sampleRate, float[] floatBuffer, double timeStamp) {
        this.sampleRate = sampleRate;
        this.floatBuffer = floatBuffer;
        this.timeStamp = timeStamp;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public float[] getFloatBuffer() {
        return floatBuffer;
    }

    /** Start of the buffer in seconds since the audio began. */
    public double getTimeStamp() {
        return timeStamp;
    }
}
