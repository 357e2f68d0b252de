package com.zennerel.tuner.audio;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.SilenceDetector;
import be.tarsos.dsp.filters.BandPass;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

/**
 * Runs pitch detection and level measuring on microphone audio captured at 22050 Hz in 2048-sample
 * buffers with no overlap.
 */
public class AudioProcess {
    /**
     * dispatcher is used to get the information of frequency and level
     */
    private AudioDispatcher dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 2048,0);
    /**
     * Added last to the dispatcher, so it receives the audio after the band-pass filter has run.
     */
    private SilenceDetector levelProcessor;

    /**
     * listener is used to pass the information to the UI
     */
    private OnFreqChangedListener listener;

    public interface OnFreqChangedListener {
        //we pass the frequency to the UI via this interface
        void onFreqChanged(float freq);
    }

    /**
     * Constructor without params
     */
    public AudioProcess() {

        // The sample rate and buffer size must match the dispatcher's values. This processor is
        // added before the band-pass, so it sees the unfiltered signal.
        dispatcher.addAudioProcessor(new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.YIN, 22050, 2048, new PitchDetectionHandler() {
            @Override
            public void handlePitch(PitchDetectionResult res, AudioEvent audioEvent) {
                // Runs on the dispatcher thread, not the UI thread. A listener must be set before
                // start(), because it is called here without a null check.
                listener.onFreqChanged(res.getPitch());
            }
        }));
        //Add band-pass filter into the audio dispatcher
        dispatcher.addAudioProcessor(new BandPass(830,770,22050));

        // getLevel() reads from this instance, so it must be the same object that is added to the
        // dispatcher.
        levelProcessor = new SilenceDetector();
        dispatcher.addAudioProcessor(levelProcessor);
    }

    /**
     * start audio listener
     */
    public void start() {
        try {
            // Each call wraps the same dispatcher in a new thread.
            Thread t = new Thread(dispatcher,"Audio Dispatcher");
            t.start();
        }catch (Error error){
            error.printStackTrace();
        }
    }

    /**
     * stop audio listener
     */
    public void stop() {
        dispatcher.stop();
    }


    /**
     * define setFreqChangedListener to pass frequency to UI
     */
    public void setFreqChangedListener(OnFreqChangedListener listener) {
        this.listener = listener;
    }

    public double getLevel(){
        return levelProcessor.currentSPL();
    }
}
