/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the recorder
 * the capture screens drive. The camera preview, camera switch, flash, focus and still pictures
 * hand on to android.hardware.Camera; each recorded part is a timed part of the MediaObject, and
 * on its stop the stand-in writes the part's file itself: placeholder video data, the time in ms
 * of each of its frames (25 a second) as one int each. Encoding joins the parts' files, in order,
 * into the recording's output video, each part's frames shifted by the length of the parts before
 * it (in place of the native encoder). Permission is granted when the camera could be opened.
 */
package com.yixia.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.yixia.camera.model.MediaObject;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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
	/** Time in ms between two frames of the placeholder video. */
	private static final int FRAME_MS = 40;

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

	/** Starts a new part; null when there is no recording or no open camera. */
	public MediaObject.MediaPart startRecord() {
		if (mediaObject == null || camera == null) {
			return null;
		}
		MediaObject.MediaPart part = mediaObject.buildMediaPart();
		recording = true;
		return part;
	}

	/** Stops the part being recorded and writes its file. */
	public void stopRecord() {
		if (recording && mediaObject != null) {
			MediaObject.MediaPart part = mediaObject.getCurrentPart();
			if (part != null) {
				part.stop();
				try {
					writePart(part);
				} catch (IOException e) {
					part.delete();
				}
			}
		}
		recording = false;
	}

	/** The placeholder video of a part: the time of each frame from the part's start. */
	private static void writePart(MediaObject.MediaPart part) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part.mediaPath)));
		try {
			for (int time = 0; time < part.getDuration(); time += FRAME_MS) {
				out.writeInt(time);
			}
		} finally {
			out.close();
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
	 * Writes the frames of each part's file after those of the parts before it; false when no
	 * part has a file.
	 */
	private boolean joinParts(MediaObject media, Handler main) throws IOException {
		List<MediaObject.MediaPart> parts = new ArrayList<MediaObject.MediaPart>(media.getMediaParts());
		boolean joined = false;
		int offset = 0;
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(media.getOutputTempVideoPath())));
		try {
			for (int p = 0; p < parts.size(); p++) {
				File file = new File(parts.get(p).mediaPath);
				if (file.isFile()) {
					ByteBuffer frames = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
					while (frames.remaining() >= 4) {
						out.writeInt(offset + frames.getInt());
					}
					offset += parts.get(p).getDuration();
					joined = true;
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
			out.close();
		}
		return joined;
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
