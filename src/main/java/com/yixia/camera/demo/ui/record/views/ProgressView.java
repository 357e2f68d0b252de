package com.yixia.camera.demo.ui.record.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.yixia.camera.model.MediaObject;

/**
 * Recording progress bar: each recorded part takes its share of the width against the maximum
 * duration, with a gap between parts. A part marked for removal is drawn in another colour, and a
 * mark shows the 3 s that a recording needs before it can be confirmed.
 */
public class ProgressView extends View {

	/** Shortest recording that can be confirmed, in ms. */
	private static final int MIN_DURATION = 3000;

	private final Paint progressPaint = new Paint();
	private final Paint removePaint = new Paint();
	private final Paint minimumPaint = new Paint();
	private final Paint gapPaint = new Paint();

	private MediaObject mediaObject;
	private int maxDuration = 10 * 1000;

	public ProgressView(Context context) {
		super(context);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		progressPaint.setColor(Color.rgb(0x19, 0xe3, 0xcf));
		removePaint.setColor(Color.rgb(0xe2, 0x5b, 0x5b));
		minimumPaint.setColor(Color.WHITE);
		gapPaint.setColor(Color.BLACK);
	}

	public void setMaxDuration(int duration) {
		maxDuration = duration;
	}

	/** Shows the parts of this recording and redraws. */
	public void setData(MediaObject mediaObject) {
		this.mediaObject = mediaObject;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (maxDuration <= 0 || width <= 0) {
			return;
		}
		int gap = Math.max(1, height / 4);
		int left = 0;
		int elapsed = 0;
		if (mediaObject != null) {
			for (MediaObject.MediaPart part : mediaObject.getMediaParts()) {
				elapsed += part.getDuration();
				int right = (int) ((long) Math.min(elapsed, maxDuration) * width / maxDuration);
				canvas.drawRect(left, 0, right, height, part.remove ? removePaint : progressPaint);
				if (!part.recording && right + gap < width) {
					canvas.drawRect(right, 0, right + gap, height, gapPaint);
					right += gap;
				}
				left = right;
			}
		}
		if (elapsed < MIN_DURATION) {
			int x = (int) ((long) MIN_DURATION * width / maxDuration);
			canvas.drawRect(x, 0, x + gap, height, minimumPaint);
		}
	}
}
