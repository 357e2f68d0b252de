/*
 * Stand-in for TarsosDSP (not served by any registry here): reads buffers from an audio source
 * and runs them through a chain of processors, written from the app's callers.
 */
package be.tarsos.dsp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs on its own thread until the source ends or stop() is called. */
public class AudioDispatcher implements Runnable {
    /** Where the samples come from, e.g. the microphone. */
    public interface Source {
        /** Fills buffer from offset with up to length samples in [-1, 1]; returns the count read, -1 at the end. */
        int read(float[] buffer, int offset, int length);

        void close();
    }

    private final Source source;
    private final float sampleRate;
    private final int bufferSize;
    private final int overlap;
    private final List<AudioProcessor> processors = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;
    private volatile Thread runner;

    public AudioDispatcher(Source source, float sampleRate, int bufferSize, int overlap) {
        this.source = source;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.overlap = overlap;
    }

    public void addAudioProcessor(AudioProcessor processor) {
        processors.add(processor);
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        float[] window = new float[bufferSize];
        int step = bufferSize - overlap;
        int filled = 0;
        while (!stopped) {
            int n = source.read(window, filled, bufferSize - filled);
            if (n < 0) {
                break;
            }
            filled += n;
            if (filled < bufferSize) {
                continue;
            }
            AudioEvent event = new AudioEvent(sampleRate, window.clone());
            for (AudioProcessor processor : processors) {
                if (stopped || !processor.process(event)) {
                    break;
                }
            }
            System.arraycopy(window, step, window, 0, overlap);
            filled = overlap;
        }
        source.close();
        for (AudioProcessor processor : processors) {
            processor.processingFinished();
        }
    }

    /** Stops dispatching; called from another thread, it returns once the buffer in hand is done. */
    public void stop() {
        stopped = true;
        Thread thread = runner;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
