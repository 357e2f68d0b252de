package com.jalritec.ychmusic.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalritec.ychmusic.visualizer.renderer.GradientColors;
import com.jalritec.ychmusic.visualizer.renderer.WaveformRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the sound as it plays or is recorded, drawn by its renderers from waveforms of unsigned
 * 8-bit samples, the form android.media.audiofx.Visualizer and the recognition SDK deliver.
 */
public class VisualizerView extends View {

	private final List<WaveformRenderer> renderers = new ArrayList<WaveformRenderer>();
	private final Rect rect = new Rect();
	private volatile byte[] bytes;

	public VisualizerView(Context context) {
		super(context);
	}

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addRenderer(WaveformRenderer renderer) {
		if (renderer != null) {
			renderers.add(renderer);
		}
	}

	/** Draws with one waveform renderer in the given style, in place of any others. */
	public void setStyle(GradientColors style) {
		renderers.clear();
		addRenderer(new WaveformRenderer(style.getPaint(), style.getFlashPaint(), style.isCycleColor()));
	}

	/** Shows a waveform of unsigned 8-bit samples centred on 128; any thread may call it. */
	public void updateWave(byte[] data) {
		bytes = data == null ? null : data.clone();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		byte[] data = bytes;
		if (data == null) {
			return;
		}
		rect.set(0, 0, getWidth(), getHeight());
		for (WaveformRenderer renderer : renderers) {
			renderer.render(canvas, data, rect);
		}
	}
}
