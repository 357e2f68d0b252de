/*
 * Turns raw touches on the video into the listener's down, up and click calls; a click needs the
 * up within the touch slop of the down point on both axes and before the long-press timeout.
 */
package com.yixia.camera.demo.ui.record.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Video view that reports touches: down, up, and a tap (a short touch that did not move) as a
 * click.
 */
public class VideoViewTouch extends TextureVideoView {

	public interface OnTouchEventListener {
		void onVideoViewDown();

		void onVideoViewUp();

		/** True when the click was handled. */
		boolean onClick();
	}

	private OnTouchEventListener onTouchEventListener;
	private float downX, downY;
	private long downTime;

	public VideoViewTouch(Context context) {
		super(context);
	}

	public VideoViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchEventListener(OnTouchEventListener listener) {
		onTouchEventListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downTime = event.getEventTime();
			if (onTouchEventListener != null) {
				onTouchEventListener.onVideoViewDown();
			}
			// Consuming the down is what lets this view receive the rest of the gesture, including
			// its up.
			return true;
		case MotionEvent.ACTION_UP:
			if (onTouchEventListener != null) {
				onTouchEventListener.onVideoViewUp();
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				boolean tap = Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
						&& event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
				if (tap) {
					// The result of onClick is ignored; the up is consumed either way.
					onTouchEventListener.onClick();
				}
			}
			return true;
		}
		// Moves and cancels go to the default handling, so a cancelled gesture gives no up call.
		return super.onTouchEvent(event);
	}
}
