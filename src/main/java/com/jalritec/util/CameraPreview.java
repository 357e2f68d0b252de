/*
 * Opens a hardware camera, configures it and runs a preview onto a SurfaceHolder, counting the
 * frames delivered through a reusable callback buffer queue. The preview starts only once resume()
 * has been called and the surface has been created, in either order: resume() and surfaceCreated()
 * each call startPreview() when the other flag is already set. startPreview() opens the camera and
 * applies configureParameters() and setupPreviewBuffers(), and onPreviewFrame() hands each buffer
 * back so the queue keeps cycling. stopCamera() closes the camera, and release() also clears the
 * surface and lifecycle flags, so resume() and a new surface are needed again.
 */
package com.jalritec.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CameraPreview implements Camera.PreviewCallback, SurfaceHolder.Callback {
	protected SurfaceHolder surfaceHolder;
	protected Camera camera;
	/**
	 * Set before the camera is opened and cleared by stopCamera(), so startPreview() cannot open a
	 * second camera while one is held.
	 */
	protected boolean opened;
	protected Camera.Parameters parameters;
	protected List<Camera.Size> previewSizes;
	/**
	 * Starts at 15 and is only replaced when configureParameters() finds a supported rate at or
	 * below 25.
	 */
	protected int frameRate;
	protected int cameraId;
	protected int maxBufferSize;
	/**
	 * Incremented on the preview callback thread; volatile so other threads read the latest count.
	 */
	protected volatile long frameCount;
	protected boolean surfaceReady;

	protected boolean resumed;

	public CameraPreview() {
		parameters = null;
		frameRate = 15;
		cameraId = 0;
		maxBufferSize = 2048;
		frameCount = 0;
	}

	/** 是否具备双摄像的能力 **/
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean hasDualCamera() {
		// Camera.getNumberOfCameras() needs API 9, hence the version check; true only when exactly
		// two cameras are reported.
		return DeviceUtils.hasGingerbread() && 2 == Camera.getNumberOfCameras();
	}

	/**
	 * Only registers for surface callbacks; the holder field itself is filled in by
	 * surfaceCreated(). Before Honeycomb a camera preview surface must use push buffers.
	 */
	public void bindSurfaceHolder(SurfaceHolder surfaceHolder) {
		if (surfaceHolder != null) {
			surfaceHolder.addCallback(this);
			if (!DeviceUtils.hasHoneycomb()) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
	}

	public boolean isFrontCamera() {
		return cameraId == 1;
	}

	/**
	 * Only ids 0 and 1 are accepted and any other value is ignored. The camera is closed and then
	 * reopened, but the reopen only happens if the preview could already start (resumed and
	 * surface present).
	 */
	public void setCameraId(int cid) {
		switch (cid) {
		case 0:
		case 1:
			cameraId = cid;
			stopCamera();
			startPreview();
			break;
		}
	}

	public void switchCamera() {
		if (cameraId == 0) {
			setCameraId(1);
		} else {
			setCameraId(0);
		}
	}

	/**
	 * On the listed device models, continuous-picture focus is preferred when supported; otherwise
	 * the order is continuous-video, then auto, and null means the focus mode is left as the
	 * camera reports it.
	 */
	private String getFocusMode() {
		if (parameters != null) {
			String result = null;
			List<String> supportedFocusModes = parameters
					.getSupportedFocusModes();
			// GT-I950 s4, i959 s4

			// galaxy s4
			if ((Build.MODEL.startsWith("GT-I950")
					|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
						.endsWith("MEIZU MX3"))
					// 魅族mx3
					&& containsMode(supportedFocusModes,
							Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				result = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
			} else if (containsMode(supportedFocusModes,
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				result = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
			} else if (containsMode(supportedFocusModes,
					Camera.Parameters.FOCUS_MODE_AUTO)) {
				result = Camera.Parameters.FOCUS_MODE_AUTO;
			}
			return result;
		}
		return null;
	}

	/**
	 * An empty or off mode switches to torch; any other current mode, such as torch or on,
	 * switches to off. Returns false while no camera has been configured.
	 */
	public boolean toggleFlash() {
		Camera.Parameters p = parameters;
		try {
			if (p != null) {
				String oldFlashMode = parameters.getFlashMode();
				if (TextUtils.isEmpty(oldFlashMode)
						|| Camera.Parameters.FLASH_MODE_OFF.equals(oldFlashMode)) {
					return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				} else {
					return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
			}
		} catch (Exception e) {
			Log.e("Yixia", "toggleFlashMode", e);
		}
		return false;
	}

	public void takePicture(Camera.PictureCallback callback) {
		if (this.camera != null) {
			this.camera.takePicture(null, null, callback);
		}
	}

	/**
	 * Only torch and off are applied; any other mode is not applied but still reports true.
	 */
	private boolean setFlashMode(String flashMode) {
		if (parameters != null && camera != null) {
			try {
				if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode) ||
						Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
					parameters.setFlashMode(flashMode);
					camera.setParameters(parameters);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void resume() {
		this.resumed = true;
		if (this.surfaceReady) {
			startPreview();
		}
	}

	private boolean supportsPreviewSize(int width, int height) {
		if (previewSizes != null) {
			for (Camera.Size size : previewSizes) {
				if (size.width == width && size.height == height) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean containsMode(List<String> supportedFocusModes,
			String focusMode) {
		return supportedFocusModes != null
				&& supportedFocusModes.contains(focusMode);
	}

	protected void configureParameters() {
		if (parameters != null) {
			// Picks 25 fps if supported, else the highest supported rate below 25. Example: rates
			// [15, 20, 30] are sorted and scanned from the top, 30 is skipped and 20 is chosen. If
			// every rate exceeds 25, frameRate keeps its previous value.
			List<Integer> rates = parameters.getSupportedPreviewFrameRates();
			if (rates != null) {
				int targetRate = 25;
				if (!rates.contains(targetRate)) {
					Collections.sort(rates);
					for (int i = rates.size() - 1; i >= 0; --i) {
						if (rates.get(i) <= targetRate) {
							frameRate = rates.get(i);
							break;
						}
					}
				} else {
					frameRate = 25;
				}
			}

			// 设置预览帧率
			parameters.setPreviewFrameRate(frameRate);

			// 设置预览尺寸
			if (supportsPreviewSize(480, 480)) {
				parameters.setPreviewSize(480, 480);
			}

			// 设置YUV格式
			parameters.setPreviewFormat(ImageFormat.NV21);

			// 设置对焦模式
			String focusMode = getFocusMode();
			if (StringUtils.isNotEmpty(focusMode)) {
				parameters.setFocusMode(focusMode);
			}

			// 设置白平衡
			if (containsMode(parameters.getSupportedWhiteBalance(),
					Camera.Parameters.WHITE_BALANCE_AUTO)) {
				parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}

			// 设置视频稳定
			if ("true".equals(parameters
					.get("video-stabilization-supported"))) {
				parameters.set("video-stabilization",
						"true");
			}

			// The vendor keys cam_mode and cam-mode are set to 1 on every device except the three
			// listed models.
			if (!DeviceUtils.isDevice("GT-N7100", "GT-I9308", "GT-I9300")) {
				parameters.set("cam_mode", 1);
				parameters.set("cam-mode", 1);
			}
		}
	}

	public void startPreview() {
		// opened is set before the camera is opened, so a second call during setup does nothing;
		// any failure goes through stopCamera(), which resets it so a later call can retry.
		if (!opened && surfaceHolder != null && resumed) {
			opened = true;
			try {
				// Id 0 uses the no-argument open(), which returns the first back-facing camera.
				if (cameraId == 0) {
					camera = Camera.open();
				} else {
					camera = Camera.open(cameraId);
				}
				// Rotates the preview 90 degrees for a portrait screen.
				camera.setDisplayOrientation(90);
				try {
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}

				parameters = camera.getParameters();
				previewSizes = parameters.getSupportedPreviewSizes();

				// Parameters are fetched, adjusted and written back before the buffers are sized,
				// because buffer size depends on the chosen preview size and format.
				configureParameters();

				camera.setParameters(parameters);
				setupPreviewBuffers();

				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
				stopCamera();
			}
		}
	}

	protected void setupPreviewBuffers() {
		Camera.Size previewSize = parameters.getPreviewSize();
		if (previewSize != null) {
			PixelFormat pixelFormat = new PixelFormat();
			PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(),
					pixelFormat);
			// Example: a 480x480 NV21 preview at 12 bits per pixel needs 480*480*12/8 = 345600
			// bytes per buffer.
			int bufferSize = previewSize.width * previewSize.height
					* pixelFormat.bitsPerPixel / 8;

			try {
				// Three buffers let the camera fill one while others are being handled;
				// onPreviewFrame() returns each one after use.
				camera.addCallbackBuffer(new byte[bufferSize]);
				camera.addCallbackBuffer(new byte[bufferSize]);
				camera.addCallbackBuffer(new byte[bufferSize]);
				camera.setPreviewCallbackWithBuffer(this);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

		} else {
			camera.setPreviewCallback(this);
		}
	}

	public void stopCamera() {
		if (camera != null) {
			try {
				camera.stopPreview();
				// The callback is cleared before release so no frame is delivered for a released
				// camera.
				camera.setPreviewCallback(null);
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera = null;
		}
		opened = false;
	}

	public void release() {
		stopCamera();
		surfaceHolder = null;
		resumed = false;
		surfaceReady = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		surfaceHolder = surfaceholder;
		surfaceReady = true;
		if (resumed && !opened) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		surfaceHolder = surfaceholder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		surfaceHolder = null;
		surfaceReady = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		++frameCount;
		previewCamera.addCallbackBuffer(data);
	}

}
