/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the recorder
 * the capture screens drive. The camera preview, camera switch, flash, focus and still pictures
 * hand on to android.hardware.Camera; each recorded part is a timed part of the MediaObject that
 * android.media.MediaRecorder writes from the camera and microphone into the part's file.
 * Encoding joins the parts' files, in order, into the recording's output video with
 * android.media.MediaExtractor and MediaMuxer (in place of the native encoder); a part whose
 * recorder wrote no file adds nothing. Permission is granted when the camera could be opened and
 * the recorder started.
 */
package com.yixia.camera;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.yixia.camera.model.MediaObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class MediaRecorderBase implements SurfaceHolder.Callback {

	public interface OnEncodeListener {
		void onEncodeStart();

		void onEncodeProgress(int progress);

		void onEncodeComplete();

		void onEncodeError();
	}

	protected Camera camera;
	protected int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	protected SurfaceHolder surfaceHolder;
	protected MediaObject mediaObject;
	protected OnEncodeListener onEncodeListener;
	protected boolean prepared;
	protected boolean surfaceCreated;
	protected boolean recording;
	protected boolean permissioned = true;
	/** Writes the part being recorded. */
	protected MediaRecorder partRecorder;

	/** True when the device has a front camera. */
	public static boolean isSupportFrontCamera() {
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/** Starts a recording with the given key in the given folder, which is created. */
	public MediaObject setOutputDirectory(String key, String path) {
		if (!TextUtils.isEmpty(path)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			mediaObject = new MediaObject(key, path);
		}
		return mediaObject;
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		if (holder != null) {
			holder.addCallback(this);
			surfaceHolder = holder;
		}
	}

	public void setOnEncodeListener(OnEncodeListener listener) {
		onEncodeListener = listener;
	}

	/** Opens the camera; the preview starts once the surface exists. */
	public void prepare() {
		prepared = true;
		if (surfaceCreated) {
			startPreview();
		}
	}

	public void release() {
		stopRecord();
		stopPreview();
		prepared = false;
	}

	protected void startPreview() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open(findCamera(cameraId));
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			permissioned = true;
		} catch (Exception e) {
			if (camera != null) {
				camera.release();
			}
			camera = null;
			permissioned = false;
		}
	}

	protected void stopPreview() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				// the camera is released below either way
			}
			camera.release();
			camera = null;
		}
	}

	private static int findCamera(int facing) {
		int count = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}

	public boolean isFrontCamera() {
		return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/** Changes between the front and the back camera, restarting the preview if it runs. */
	public void switchCamera() {
		cameraId = isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		if (camera != null) {
			stopPreview();
			startPreview();
		}
	}

	/** Turns the torch on when it is off, and off when it is on. */
	public boolean toggleFlashMode() {
		if (camera == null) {
			return false;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			String mode = parameters.getFlashMode();
			if (TextUtils.isEmpty(mode) || Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(parameters);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Focuses on the given areas; false when the camera can't. */
	public boolean manualFocus(Camera.AutoFocusCallback callback, List<Camera.Area> focusAreas) {
		if (camera == null || focusAreas == null) {
			return false;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getMaxNumFocusAreas() <= 0) {
				return false;
			}
			camera.cancelAutoFocus();
			parameters.setFocusAreas(focusAreas);
			if (parameters.getMaxNumMeteringAreas() > 0) {
				parameters.setMeteringAreas(focusAreas);
			}
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			camera.autoFocus(callback);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void takePicture(Camera.PictureCallback callback) {
		if (camera != null) {
			camera.takePicture(null, null, callback);
		}
	}

	/**
	 * Starts a new part, recorded from the camera and microphone into the part's file; null when
	 * there is no recording or no camera, or when the recorder could not start (no permission).
	 */
	public MediaObject.MediaPart startRecord() {
		if (mediaObject == null || camera == null) {
			return null;
		}
		MediaObject.MediaPart part = mediaObject.buildMediaPart();
		try {
			camera.unlock();
			partRecorder = new MediaRecorder();
			partRecorder.setCamera(camera);
			partRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			partRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			partRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			partRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			partRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			partRecorder.setOrientationHint(isFrontCamera() ? 270 : 90);
			partRecorder.setOutputFile(part.mediaPath);
			if (surfaceHolder != null) {
				partRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			}
			partRecorder.prepare();
			partRecorder.start();
		} catch (Exception e) {
			releasePartRecorder();
			mediaObject.removePart(part, true);
			permissioned = false;
			return null;
		}
		recording = true;
		return part;
	}

	public void stopRecord() {
		if (recording && mediaObject != null) {
			MediaObject.MediaPart part = mediaObject.getCurrentPart();
			if (partRecorder != null) {
				try {
					partRecorder.stop();
				} catch (RuntimeException e) {
					// stopped before any data was written: the part's file holds nothing
					if (part != null) {
						part.delete();
					}
				}
			}
			if (part != null) {
				part.stop();
			}
		}
		releasePartRecorder();
		recording = false;
	}

	private void releasePartRecorder() {
		if (partRecorder != null) {
			partRecorder.release();
			partRecorder = null;
			if (camera != null) {
				try {
					camera.reconnect();
				} catch (Exception e) {
					// the camera is opened again with the next preview
				}
			}
		}
	}

	public boolean isPermessioned() {
		return permissioned;
	}

	/**
	 * Joins the recorded parts, in order, into the recording's output video on a background
	 * thread; the listener hears the start at once and the progress and the end on the main
	 * thread.
	 */
	public void startEncoding() {
		if (onEncodeListener != null) {
			onEncodeListener.onEncodeStart();
		}
		final MediaObject media = mediaObject;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean joined;
				try {
					joined = media != null && joinParts(media, main);
				} catch (Exception e) {
					joined = false;
				}
				final boolean complete = joined;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (onEncodeListener != null) {
							if (complete) {
								onEncodeListener.onEncodeComplete();
							} else {
								onEncodeListener.onEncodeError();
							}
						}
					}
				});
			}
		}, "MediaRecorderEncode").start();
	}

	/**
	 * Copies the samples of each part's file after those of the parts before it. The tracks of
	 * the output are those of the first part with a file; false when a part doesn't fit them.
	 */
	private boolean joinParts(MediaObject media, Handler main) throws Exception {
		List<MediaObject.MediaPart> parts = new ArrayList<MediaObject.MediaPart>(media.getMediaParts());
		File output = new File(media.getOutputTempVideoPath());
		output.delete();
		MediaMuxer muxer = null;
		List<String> mimes = new ArrayList<String>();
		List<Integer> tracks = new ArrayList<Integer>();
		long offsetUs = 0;
		ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			for (int p = 0; p < parts.size(); p++) {
				File file = new File(parts.get(p).mediaPath);
				if (file.isFile() && file.length() > 0) {
					MediaExtractor extractor = new MediaExtractor();
					try {
						extractor.setDataSource(file.getAbsolutePath());
						if (muxer == null) {
							muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
							for (int t = 0; t < extractor.getTrackCount(); t++) {
								MediaFormat format = extractor.getTrackFormat(t);
								mimes.add(format.getString(MediaFormat.KEY_MIME));
								tracks.add(muxer.addTrack(format));
							}
							muxer.start();
						}
						long lastUs = 0;
						for (int t = 0; t < extractor.getTrackCount(); t++) {
							int target = mimes.indexOf(extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME));
							if (target < 0) {
								return false;
							}
							extractor.selectTrack(t);
							extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
							while (true) {
								int size = extractor.readSampleData(buffer, 0);
								if (size < 0) {
									break;
								}
								info.set(0, size, offsetUs + extractor.getSampleTime(),
										(extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
								muxer.writeSampleData(tracks.get(target), buffer, info);
								lastUs = Math.max(lastUs, extractor.getSampleTime());
								extractor.advance();
							}
							extractor.unselectTrack(t);
						}
						offsetUs += lastUs + 1;
					} finally {
						extractor.release();
					}
				}
				final int progress = (p + 1) * 100 / parts.size();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (onEncodeListener != null) {
							onEncodeListener.onEncodeProgress(progress);
						}
					}
				});
			}
		} finally {
			if (muxer != null) {
				muxer.stop();
				muxer.release();
			}
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		surfaceCreated = true;
		if (prepared) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		stopPreview();
	}
}
