package com.jalritec.dsp;

/**
 * 
 * receives raw audio data
 *
 */
public interface AudioBufferListener {
	/**
	 * Receives raw audio bytes; AudioDetector leaves this callback empty.
	 */
	public abstract void onAudioBuffer(int bufferLength, byte[] buffer);
}
