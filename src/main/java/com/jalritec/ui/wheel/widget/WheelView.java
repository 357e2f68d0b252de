package com.jalritec.ui.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A vertical TosGallery: a wheel that is turned up and down and stops with one item in the middle,
 * the selected one.
 */
public class WheelView extends TosGallery {

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
	}
}
