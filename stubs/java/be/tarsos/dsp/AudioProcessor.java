/*
 * Stand-in for TarsosDSP (not served by any registry here): the audio processor step of the
 * replacement in stubs/java/be/tarsos/dsp, written from the app's callers.
 */
package be.tarsos.dsp;

/** One step of an AudioDispatcher's chain; returning false stops the chain for that buffer. */
public interface AudioProcessor {
    boolean process(AudioEvent audioEvent);

    void processingFinished();
}
