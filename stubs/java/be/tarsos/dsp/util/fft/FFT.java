/*
 * Stand-in for TarsosDSP (not served by any registry here): the FFT, written from the app's
 * callers (the audio detector hands its FFT along with the spectrum).
 */
package be.tarsos.dsp.util.fft;

/** A radix-2 FFT of real buffers of one size, with a Hann window applied before each transform. */
public class FFT {
    private final int size;
    private final float[] window;
    private final double[] cos;
    private final double[] sin;

    /** size must be a power of two. */
    public FFT(int size) {
        if (size < 2 || Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException("FFT size must be a power of two: " + size);
        }
        this.size = size;
        window = new float[size];
        for (int i = 0; i < size; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (size - 1)));
        }
        cos = new double[size / 2];
        sin = new double[size / 2];
        for (int i = 0; i < size / 2; i++) {
            cos[i] = Math.cos(-2 * Math.PI * i / size);
            sin[i] = Math.sin(-2 * Math.PI * i / size);
        }
    }

    /**
     * Windows and transforms size real samples in place. Afterwards data[2k] and data[2k + 1] hold
     * the real and imaginary parts of bin k, for k from 0 to size / 2 - 1.
     */
    public void forwardTransform(float[] data) {
        double[] re = new double[size];
        double[] im = new double[size];
        for (int i = 0; i < size; i++) {
            re[i] = data[i] * window[i];
        }
        // bit-reversal permutation
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int length = 2; length <= size; length <<= 1) {
            int half = length >> 1;
            int step = size / length;
            for (int start = 0; start < size; start += length) {
                for (int k = 0; k < half; k++) {
                    double wr = cos[k * step], wi = sin[k * step];
                    int a = start + k, b = a + half;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        for (int k = 0; k < size / 2; k++) {
            data[2 * k] = (float) re[k];
            data[2 * k + 1] = (float) im[k];
        }
    }

    /** The magnitude of each of the size / 2 bins of a transformed buffer. */
    public void modulus(float[] data, float[] amplitudes) {
        for (int k = 0; k < size / 2 && k < amplitudes.length; k++) {
            amplitudes[k] = (float) Math.sqrt(data[2 * k] * data[2 * k] + data[2 * k + 1] * data[2 * k + 1]);
        }
    }
}
