/*
 * Stand-in for TarsosDSP (not served by any registry here) under the name the app imports: the
 * audio event handed to the audio detector with each pitch estimate, written from the app's
 * callers. It is the replacement's AudioEvent with the time of its buffer.
 */
package be.tarsos.dsp;

public class b_2 extends AudioEvent {
    private final double timeStamp;

    public b_2(float sampleRate, float[] floatBuffer, double timeStamp) {
        super(sampleRate, floatBuffer);
        this.timeStamp = timeStamp;
    }

    /** Start of the buffer in seconds since the audio began. */
    public double b() {
        return timeStamp;
    }
}
