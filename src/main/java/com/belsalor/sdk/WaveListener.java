package com.belsalor.sdk;

/**
 * Receives the audio of a running recording as it arrives, on the recording thread (not the UI
 * thread). Nothing is delivered while the recording is paused.
 */
public interface WaveListener {
    /**
     * The waveform of the newest block, at most 1024 points, as unsigned 8-bit samples (128 is
     * silence), the form Android's Visualizer gives.
     */
    void onWave(byte[] data);

    /**
     * The spectrum of the newest analysis window in Visualizer's FFT form: byte 0 and 1 are the
     * real parts of the first and the middle bin, then real and imaginary part of each bin.
     */
    void onFFt(byte[] data);
}
