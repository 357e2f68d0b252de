/*
 * Runs an MAudioProcess and relays its callbacks: each pitch result becomes a note name via
 * FrequencyNoteMapper and a pitch number via NoteParser, then goes with the process's current
 * volume to an optional note listener, while FFT frames pass unchanged to an optional FFT
 * listener. start() builds a fresh process and registers this detector for both callbacks; stop()
 * ends and drops it.
 */
package com.jalritec.dsp;

import android.content.Context;
import android.text.TextUtils;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.util.fft.FFT;

import com.jalritec.dsp.MAudioProcess.OnFFTTransformedListener;
import com.jalritec.dsp.MAudioProcess.OnFreqChangedListener;

/**
 * detect note and FFT data from music stream
 * 
 * 
 */
public class AudioDetector implements OnFFTTransformedListener,
		OnFreqChangedListener, AudioBufferListener {

	private Context context;
	private MAudioProcess audioProcess;

	/**
	 * constructor
	 * @param context
	 */
	public AudioDetector(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * start the module
	 */
	public void start(){
		// Stopping first means a second start() call does not leave the earlier process running.
		stop();
		audioProcess = new MAudioProcess(this);
		audioProcess.setOnFreqChangedListener(this);
		audioProcess.setOnFFTTransformedListener(this);
		audioProcess.start();
	}
	
	/**
	 * stop the module
	 */
	public void stop(){
		if (audioProcess != null) {			
			audioProcess.stop();
			// Clearing the field makes further stop() calls do nothing until start() runs again.
			audioProcess = null;
		}
	}

	@Override
	public void onAudioBuffer(int bufferLength, byte[] buffer) {
		// raw buffers are not used here
	}

	// Note detect module
	public interface OnNoteDetectedListener {
		public abstract void onNoteDetected(float freq, String note, int pitch,
				double volume);
	}

	private OnNoteDetectedListener noteListener = null;

	public void setOnNoteDetectedListener(OnNoteDetectedListener l) {
		this.noteListener = l;
	}

	// FFT detect
	public interface FFTDataListener {
		public abstract void onFFTData(float sampleRate, float[] fftData,
				FFT lastFFT);
	}

	private FFTDataListener fftListener = null;

	public void setFFTDataListener(FFTDataListener listener) {
		this.fftListener = listener;
	}

	@Override
	public void onFreqChanged(PitchDetectionResult curFreq, AudioEvent curEvent) {

		curEvent.getTimeStamp();

		float freq = curFreq.getPitch();

		String note = "";
		int pitch = 0;

		// Pitches of -2 or lower are skipped; any other value reaches the listener, with an empty
		// note and pitch 0 if no note name is found.
		if (freq > -2) {
			String noteInfo = FrequencyNoteMapper.toNoteInfo(freq);
			String[] noteParts = noteInfo.split(",");
			note = TextUtils.isEmpty(noteInfo) ? "" : noteParts[0];
			if (!TextUtils.isEmpty(note)) {
				// The character after the letter is passed as the accidental, e.g. "C#/4" gives
				// "#".
				pitch = NoteParser.pitchOf(note, note.substring(1, 2));
			}

			if (noteListener != null) {
				noteListener.onNoteDetected(freq, note, pitch, audioProcess.getVolume());
			}
		}

	}

	@Override
	public void onFFTTransformed(float sampleRate, float[] fftData,
			FFT lastFFT) {
		if (fftListener != null) {
			fftListener.onFFTData(sampleRate, fftData, lastFFT);
		}

	}
}
