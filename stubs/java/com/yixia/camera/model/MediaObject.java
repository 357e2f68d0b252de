/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): one recording,
 * made of the parts recorded between each start and stop, in its own output folder. Written from
 * the app's callers; the duration of a part still being recorded runs up to now, on the device's
 * clock (SystemClock).
 */
package com.yixia.camera.model;

import android.os.SystemClock;

import java.io.File;
import java.util.LinkedList;

public class MediaObject {

	private final String key;
	private final String outputDirectory;
	private final LinkedList<MediaPart> mediaParts = new LinkedList<MediaPart>();

	public MediaObject(String key, String outputDirectory) {
		this.key = key;
		this.outputDirectory = outputDirectory;
	}

	/** Total length in ms of all parts. */
	public int getDuration() {
		int duration = 0;
		for (MediaPart part : mediaParts) {
			duration += part.getDuration();
		}
		return duration;
	}

	public LinkedList<MediaPart> getMediaParts() {
		return mediaParts;
	}

	/** The video that encoding writes, in the output folder and named by the key. */
	public String getOutputTempVideoPath() {
		return outputDirectory + File.separator + key + ".mp4";
	}

	/** Starts a new part at the end of the recording. */
	public MediaPart buildMediaPart() {
		MediaPart part = new MediaPart();
		part.index = mediaParts.size();
		part.mediaPath = outputDirectory + File.separator + part.index + ".mp4";
		part.startTime = SystemClock.uptimeMillis();
		part.recording = true;
		mediaParts.add(part);
		return part;
	}

	public MediaPart getCurrentPart() {
		if (mediaParts.isEmpty()) {
			return null;
		}
		MediaPart part = mediaParts.getLast();
		return part.recording ? part : null;
	}

	public MediaPart getLastPart() {
		return mediaParts.isEmpty() ? null : mediaParts.getLast();
	}

	/** Takes the part out of the recording, and its file off the disk when deleteFile is set. */
	public void removePart(MediaPart part, boolean deleteFile) {
		if (part != null && mediaParts.remove(part)) {
			part.stop();
			if (deleteFile) {
				part.delete();
			}
		}
	}

	/** Deletes every part and the output folder. */
	public void delete() {
		for (MediaPart part : mediaParts) {
			part.stop();
			part.delete();
		}
		mediaParts.clear();
		deleteFile(new File(outputDirectory));
	}

	private static void deleteFile(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteFile(child);
				}
			}
		}
		f.delete();
	}

	public static class MediaPart {
		public int index;
		public String mediaPath;
		public long startTime;
		public long endTime;
		/** Marked for removal (the progress bar shows it apart). */
		public boolean remove;
		public boolean recording;

		/** Length in ms; a part still recording runs up to now. */
		public int getDuration() {
			long end = recording ? SystemClock.uptimeMillis() : endTime;
			return (int) Math.max(0, end - startTime);
		}

		public void stop() {
			if (recording) {
				endTime = SystemClock.uptimeMillis();
				recording = false;
			}
		}

		public void delete() {
			if (mediaPath != null) {
				new File(mediaPath).delete();
			}
		}
	}
}
