/*
 * Records on a background thread that streams raw samples into the file behind a 44-byte
 * placeholder, then rewrites that placeholder with the real header once recording stops.
 * startRecord and stopRecord are synchronized on the one shared instance. The volatile recording
 * flag is the only signal the writer thread checks, and stopRecord waits for that thread to finish
 * before it releases the AudioRecord. A failed start leaves the flag false, so no file is written
 * and a later stopRecord returns at once.
 */
package com.jalritec.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (44.1 kHz, mono, 16-bit PCM). The path is given without
 * its extension, as the app keeps audio paths: the recording is written to path + ".wav". One
 * recording runs at a time; starting another stops the first.
 */
public class RecordManager {

	private static final String TAG = "RecordManager";
	/**
	 * These constants feed both the AudioRecord settings and the WAV header; the capture is
	 * hard-wired to CHANNEL_IN_MONO and 16-bit, so CHANNELS and BITS must stay 1 and 16 or the
	 * header will not match the data.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;

	private static RecordManager instance;

	private AudioRecord audioRecord;
	private Thread recordThread;
	/**
	 * volatile, so the writer thread sees the false written by stopRecord and leaves its loop.
	 */
	private volatile boolean recording;

	public static synchronized RecordManager getInstance() {
		if (instance == null) {
			instance = new RecordManager();
		}
		return instance;
	}

	private RecordManager() {
	}

	public synchronized void startRecord(String path) {
		// Ends any running recording first, so its thread has finished and its AudioRecord is
		// released before a new one opens.
		stopRecord();
		// getMinBufferSize returns a negative error code when it fails, and Math.max then falls
		// back to a 4096-byte buffer.
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 4096);
		final File file = new File(path + ".wav");
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// A busy or missing microphone gives an uninitialized AudioRecord rather than an
			// exception; it is released and recording stays false.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "microphone not available");
				audioRecord.release();
				audioRecord = null;
				return;
			}
			audioRecord.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "startRecord", e);
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			return;
		}
		recording = true;
		// The thread reads from this local reference, not the field, which stopRecord clears only
		// after the thread has ended.
		final AudioRecord record = audioRecord;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeWave(record, file, bufferSize);
			}
		}, "RecordManager");
		recordThread.start();
	}

	public synchronized void stopRecord() {
		if (!recording) {
			return;
		}
		// Clearing the flag ends the write loop, and join waits until the header is written and
		// the file closed, so the AudioRecord is never stopped while the thread still reads from
		// it.
		recording = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt status; the recorder is still stopped and released below.
			Thread.currentThread().interrupt();
		}
		recordThread = null;
		try {
			audioRecord.stop();
		} catch (IllegalStateException e) {
			Log.e(TAG, "stopRecord", e);
		}
		audioRecord.release();
		audioRecord = null;
	}

	private void writeWave(AudioRecord record, File file, int bufferSize) {
		RandomAccessFile out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new RandomAccessFile(file, "rw");
			// Truncates an older file at the same path, so no stale bytes trail a shorter new
			// recording.
			out.setLength(0);
			out.write(new byte[44]);
			byte[] buffer = new byte[bufferSize];
			long dataSize = 0;
			while (recording) {
				int read = record.read(buffer, 0, buffer.length);
				// read can return 0 or a negative error code; only positive counts are written and
				// added to dataSize.
				if (read > 0) {
					out.write(buffer, 0, read);
					dataSize += read;
				}
			}
			// Goes back to the placeholder and writes the real header over it, now that the data
			// size is known.
			out.seek(0);
			out.write(waveHeader(dataSize));
		} catch (IOException e) {
			Log.e(TAG, "writeWave", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "writeWave", e);
				}
			}
		}
	}

	/** The 44-byte RIFF header of a PCM WAV file with dataSize bytes of samples. */
	private static byte[] waveHeader(long dataSize) {
		// 44100 × 1 × 16 / 8 gives 88200 bytes per second.
		long byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
		byte[] h = new byte[44];
		putString(h, 0, "RIFF");
		// The RIFF size counts everything after its own first 8 bytes: 36 more header bytes plus
		// the data, e.g. one second gives 88200 + 36 = 88236.
		putInt(h, 4, dataSize + 36);
		putString(h, 8, "WAVE");
		putString(h, 12, "fmt ");
		putInt(h, 16, 16);
		putShort(h, 20, 1);
		putShort(h, 22, CHANNELS);
		putInt(h, 24, SAMPLE_RATE);
		putInt(h, 28, byteRate);
		// Block align: 1 × 16 / 8 = 2 bytes per sample frame.
		putShort(h, 32, CHANNELS * BITS / 8);
		putShort(h, 34, BITS);
		putString(h, 36, "data");
		putInt(h, 40, dataSize);
		return h;
	}

	private static void putString(byte[] b, int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			// Each char is cast straight to a byte, which is right only for ASCII chunk ids such
			// as "RIFF".
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int offset, long v) {
		// Little-endian, lowest byte first: 88200 = 0x00015888 is written as 88 58 01 00.
		b[offset] = (byte) (v & 0xFF);
		b[offset + 1] = (byte) ((v >> 8) & 0xFF);
		b[offset + 2] = (byte) ((v >> 16) & 0xFF);
		b[offset + 3] = (byte) ((v >> 24) & 0xFF);
	}

	private static void putShort(byte[] b, int offset, int v) {
		b[offset] = (byte) (v & 0xFF);
		b[offset + 1] = (byte) ((v >> 8) & 0xFF);
	}
}
