package com.jalritec.dsp;

import android.util.Log;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.SilenceDetector;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.Yin;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.util.fft.FFT;

/**
 * Reads the microphone at 44100 Hz in buffers of 2 * BIN_COUNT samples that overlap by half, and
 * for each buffer measures the level, estimates the pitch (YIN over the newest 2048 samples) and
 * computes the magnitude spectrum. Listeners are called on the audio thread.
 */
public class MAudioProcess {
	private static final String TAG = "MAudioProcess";

	private static final int SAMPLE_RATE = 44100;
	/** Bins of the spectrum, spread evenly from 0 to 22050 Hz (about 10.8 Hz each). */
	public static final int BIN_COUNT = 2048;
	private static final int BUFFER_SIZE = BIN_COUNT * 2;
	private static final int OVERLAP = BIN_COUNT;
	private static final int PITCH_SIZE = 2048;

	public interface OnFreqChangedListener {
		/** curFreq.getPitch() is the pitch in Hz, or -1 where the buffer has none. */
		public abstract void onFreqChanged(PitchDetectionResult curFreq, AudioEvent curEvent);
	}

	public interface OnFFTTransformedListener {
		/**
		 * fftData holds BIN_COUNT magnitudes of the Hann-windowed buffer (samples in [-1, 1]); a
		 * full-scale sine peaks near BIN_COUNT / 2 at its bin.
		 */
		public abstract void onFFTTransformed(float sampleRate, float[] fftData, FFT lastFFT);
	}

	private final AudioBufferListener bufferListener;
	private OnFreqChangedListener freqListener;
	private OnFFTTransformedListener fftListener;
	private AudioDispatcher dispatcher;
	private final SilenceDetector levelProcessor = new SilenceDetector();
	private final FFT fft = new FFT(BUFFER_SIZE);
	private final Yin yin = new Yin(SAMPLE_RATE, PITCH_SIZE);

	public MAudioProcess(AudioBufferListener listener) {
		this.bufferListener = listener;
	}

	public void setOnFreqChangedListener(OnFreqChangedListener listener) {
		this.freqListener = listener;
	}

	public void setOnFFTTransformedListener(OnFFTTransformedListener listener) {
		this.fftListener = listener;
	}

	/** Opens the microphone and starts the audio thread; without a microphone nothing starts. */
	public synchronized void start() {
		if (dispatcher != null) {
			return;
		}
		try {
			dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(SAMPLE_RATE, BUFFER_SIZE, OVERLAP);
		} catch (RuntimeException e) {
			Log.e(TAG, "microphone not available: " + e);
			return;
		}
		dispatcher.addAudioProcessor(levelProcessor);
		dispatcher.addAudioProcessor(new AudioProcessor() {
			private long samplesDone = -1;

			@Override
			public boolean process(AudioEvent audioEvent) {
				analyse(audioEvent, samplesDone < 0 ? 0 : samplesDone);
				samplesDone = samplesDone < 0 ? BUFFER_SIZE - OVERLAP : samplesDone + BUFFER_SIZE - OVERLAP;
				return true;
			}

			@Override
			public void processingFinished() {
			}
		});
		new Thread(dispatcher, "MAudioProcess").start();
	}

	/** Stops the audio thread and releases the microphone; returns when the thread is done. */
	public synchronized void stop() {
		if (dispatcher != null) {
			dispatcher.stop();
			dispatcher = null;
		}
	}

	/** Level of the last buffer in dB relative to full scale; minus infinity for silence. */
	public double getVolume() {
		return levelProcessor.currentSPL();
	}

	private void analyse(AudioEvent audioEvent, long bufferStart) {
		float[] buffer = audioEvent.getFloatBuffer();

		if (bufferListener != null) {
			// only the samples not handed on before, as 16-bit little-endian PCM
			int from = bufferStart == 0 ? 0 : OVERLAP;
			byte[] pcm = new byte[(buffer.length - from) * 2];
			for (int i = from; i < buffer.length; i++) {
				int value = Math.max(-32768, Math.min(32767, Math.round(buffer[i] * 32768)));
				pcm[(i - from) * 2] = (byte) value;
				pcm[(i - from) * 2 + 1] = (byte) (value >> 8);
			}
			bufferListener.onAudioBuffer(pcm.length, pcm);
		}

		if (freqListener != null) {
			float[] newest = new float[PITCH_SIZE];
			System.arraycopy(buffer, buffer.length - PITCH_SIZE, newest, 0, PITCH_SIZE);
			float pitch = yin.getPitch(newest);
			freqListener.onFreqChanged(new PitchDetectionResult(pitch), new AudioEvent(audioEvent.getSampleRate(), buffer,
					(double) bufferStart / SAMPLE_RATE));
		}

		if (fftListener != null) {
			float[] transform = buffer.clone();
			float[] amplitudes = new float[BIN_COUNT];
			fft.forwardTransform(transform);
			fft.modulus(transform, amplitudes);
			fftListener.onFFTTransformed(audioEvent.getSampleRate(), amplitudes, fft);
		}
	}
}
