package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a waveform as a line across the area. The samples are unsigned 8-bit values centred on
 * 128 (as android.media.audiofx.Visualizer captures them). While the sound is loud the line is
 * drawn with the flash paint, otherwise with the line paint, whose colour slowly cycles when
 * cycleColor is set.
 */
public class WaveformRenderer {

	/** Peak (0..1 of full scale) above which the line flashes. */
	private static final float FLASH_LEVEL = 0.2f;

	private final Paint paint;
	private final Paint flashPaint;
	private final boolean cycleColor;
	private float[] points;
	private float colorCounter = 0;

	public WaveformRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
		this.paint = paint;
		this.flashPaint = flashPaint;
		this.cycleColor = cycleColor;
	}

	public void render(Canvas canvas, byte[] bytes, Rect rect) {
		if (bytes == null || bytes.length < 2 || rect.width() <= 0) {
			return;
		}
		if (cycleColor) {
			cycleColor();
		}
		if (points == null || points.length < (bytes.length - 1) * 4) {
			points = new float[(bytes.length - 1) * 4];
		}
		float centre = rect.top + rect.height() / 2f;
		int peak = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			int v0 = (bytes[i] & 0xFF) - 128;
			int v1 = (bytes[i + 1] & 0xFF) - 128;
			peak = Math.max(peak, Math.abs(v0));
			points[i * 4] = rect.left + rect.width() * i / (float) (bytes.length - 1);
			points[i * 4 + 1] = centre + v0 * (rect.height() / 2f) / 128f;
			points[i * 4 + 2] = rect.left + rect.width() * (i + 1) / (float) (bytes.length - 1);
			points[i * 4 + 3] = centre + v1 * (rect.height() / 2f) / 128f;
		}
		boolean loud = peak / 128f > FLASH_LEVEL;
		canvas.drawLines(points, 0, (bytes.length - 1) * 4, loud && flashPaint != null ? flashPaint : paint);
	}

	private void cycleColor() {
		int alpha = paint.getAlpha();
		int r = (int) Math.floor(128 * (Math.sin(colorCounter) + 1));
		int g = (int) Math.floor(128 * (Math.sin(colorCounter + 2) + 1));
		int b = (int) Math.floor(128 * (Math.sin(colorCounter + 4) + 1));
		paint.setColor(Color.argb(alpha, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255)));
		colorCounter += 0.03f;
	}
}
