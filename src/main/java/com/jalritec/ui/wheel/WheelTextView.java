package com.jalritec.ui.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of one item on a wheel; the wheel's listener resizes it as it comes to the centre.
 */
public class WheelTextView extends TextView {

	public WheelTextView(Context context) {
		super(context);
	}

	public WheelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
