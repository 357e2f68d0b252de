/*
 * Scans QR codes from camera preview frames. onResume opens the camera, or first asks for camera
 * permission. The preview starts once both the camera is open and the surface is created,
 * whichever happens last. Each frame is decoded on a single background thread. A failed decode
 * asks the camera for one more frame, and the first success goes to onScanned, which closes the
 * screen. onPause releases the camera and stops the decode thread.
 */
package com.jalritec.ychmusic.activity2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.util.PermissionUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Scans a QR code with the back camera. Preview frames are decoded one at a time with zxing; the
 * first code found closes the screen: a link the app can open in itself is opened, any other text
 * is shown by PFQRResultActivity.
 */
public class QRScanActrivity extends BaseActivity implements PFHeader.PFHeaderListener, SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA = 1;

	private PFHeader header;
	private SurfaceView previewView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private boolean surfaceReady = false;
	/**
	 * True while a frame is being decoded, so only one frame is in flight at a time.
	 */
	private boolean decoding = false;
	private boolean finished = false;
	/**
	 * Permission is asked once per screen instance, so a refusal does not prompt again on every
	 * resume.
	 */
	private boolean permissionRequested = false;
	/**
	 * Used only from the single decode thread; its hints are set in onCreate.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private ExecutorService decodeExecutor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscan);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the formats to QR_CODE keeps each decode attempt to one reader.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.qrscan_header);
		header.setDefaultTitle("扫一扫", "");
		header.getmRightBtn().setVisibility(View.GONE);
		previewView = (SurfaceView) findViewById(R.id.qrscan_preview);
		surfaceHolder = previewView.getHolder();
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new executor is made on each resume because onPause shuts the old one down.
		decodeExecutor = Executors.newSingleThreadExecutor();
		if (PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
			openCamera();
		} else if (!permissionRequested) {
			permissionRequested = true;
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		decodeExecutor.shutdownNow();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA) {
			// An empty result, as when the request is interrupted, counts as refused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				showCustomToast("获取相机权限失败，请允许授权");
			}
		}
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// open() throws a RuntimeException when the camera is busy or unavailable.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		// Camera.open gives null on a device without a back camera.
		if (camera == null) {
			showCustomToast("无法打开相机");
			return;
		}
		// Rotates only the on-screen preview; frames stay in sensor orientation and are decoded at
		// the raw preview size.
		camera.setDisplayOrientation(90);
		startPreview();
	}

	private void startPreview() {
		// Called from both openCamera and surfaceCreated; the later call is the one that starts
		// the preview.
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			// Reset here because a frame dropped by shutdownNow in onPause never clears the flag.
			decoding = false;
			// A one-shot callback delivers a single frame, so each further frame must be asked for
			// again.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			showCustomToast("无法打开相机");
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera frameCamera) {
		if (decoding || finished || data == null) {
			return;
		}
		decoding = true;
		// For NV21 the data holds width*height luma bytes followed by chroma, e.g. 1280x720 gives
		// 921600 of 1382400 bytes.
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		decodeExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String text = decode(data, width, height);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared on the UI thread, where onPreviewFrame also reads it.
						decoding = false;
						if (text != null) {
							onScanned(text);
						} else if (camera != null) {
							// Nothing found in this frame: ask for the next one.
							camera.setOneShotPreviewCallback(QRScanActrivity.this);
						}
					}
				});
			}
		});
	}

	/** The text of the QR code in an NV21 preview frame, or null when there is none. */
	private String decode(byte[] data, int width, int height) {
		try {
			// Crops the whole frame with no horizontal mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} finally {
			// Clears the reader's state so the next frame starts fresh.
			reader.reset();
		}
	}

	private void onScanned(String text) {
		// A result already handled wins; later ones are dropped.
		if (finished) {
			return;
		}
		finished = true;
		closeCamera();
		// Text the app can open as a link is opened in place; any other text goes to the result
		// screen.
		if (HtmlViewHelper.checkLink(text, this, false)) {
			HtmlViewHelper.openLink(text, this, false);
		} else {
			startActivity(PFQRResultActivity.createIntent(this, text));
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview waits until a new surface is created; the camera itself is released in
		// onPause.
		surfaceReady = false;
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}
}
