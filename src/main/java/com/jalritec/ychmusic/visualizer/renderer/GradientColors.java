package com.jalritec.ychmusic.visualizer.renderer;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Style of the waveform: the thin line paint, the paint used when the sound is loud (it carries
 * the gradient below), and whether the line's colour cycles. Also the gradient's colours: from
 * startColor to endColor, or the three stops of getColors at getPositions.
 */
public class GradientColors {

	private static final int START_COLOR = Color.rgb(0x00, 0x80, 0xFF);
	private static final int MIDDLE_COLOR = Color.rgb(0x19, 0xC8, 0xE3);
	private static final int END_COLOR = Color.rgb(0x50, 0xC8, 0x78);

	private final Paint paint;
	private final Paint flashPaint;
	private final boolean cycleColor;

	public GradientColors(Paint paint, Paint flashPaint, boolean cycleColor) {
		this.paint = paint;
		this.flashPaint = flashPaint;
		this.cycleColor = cycleColor;
	}

	public Paint getPaint() {
		return paint;
	}

	public Paint getFlashPaint() {
		return flashPaint;
	}

	public boolean isCycleColor() {
		return cycleColor;
	}

	public static int startColor() {
		return START_COLOR;
	}

	public static int endColor() {
		return END_COLOR;
	}

	public static int[] getColors() {
		return new int[] { START_COLOR, MIDDLE_COLOR, END_COLOR };
	}

	/** Positions (0..1) of the colours of getColors. */
	public static float[] getPositions() {
		return new float[] { 0f, 0.5f, 1f };
	}
}
