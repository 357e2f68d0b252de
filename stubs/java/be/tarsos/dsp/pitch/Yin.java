/*
 * Stand-in for TarsosDSP (not served by any registry here): the YIN pitch estimator (de Cheveigne
 * and Kawahara, 2002), written for the replacement from the published method.
 */
package be.tarsos.dsp.pitch;

/** Estimates the fundamental frequency of a buffer with the YIN method. */
public class Yin {
    private static final double THRESHOLD = 0.20;
    private final float sampleRate;
    private final float[] difference;

    public Yin(float sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        this.difference = new float[bufferSize / 2];
    }

    /** The pitch in Hz, or -1 where the buffer holds no clear period. */
    public float getPitch(float[] buffer) {
        int half = difference.length;
        // difference function and its cumulative mean normalised form
        difference[0] = 1;
        float runningSum = 0;
        for (int tau = 1; tau < half; tau++) {
            float sum = 0;
            for (int i = 0; i < half; i++) {
                float delta = buffer[i] - buffer[i + tau];
                sum += delta * delta;
            }
            runningSum += sum;
            difference[tau] = runningSum == 0 ? 1 : sum * tau / runningSum;
        }
        // first dip below the threshold, followed to its local minimum
        int tau = 2;
        while (tau < half && difference[tau] >= THRESHOLD) {
            tau++;
        }
        if (tau >= half) {
            return -1;
        }
        while (tau + 1 < half && difference[tau + 1] < difference[tau]) {
            tau++;
        }
        // parabolic interpolation around the minimum
        double better = tau;
        if (tau + 1 < half) {
            double s0 = difference[tau - 1], s1 = difference[tau], s2 = difference[tau + 1];
            double denominator = 2 * (2 * s1 - s2 - s0);
            if (denominator != 0) {
                better = tau + (s2 - s0) / denominator;
            }
        }
        return (float) (sampleRate / better);
    }
}
