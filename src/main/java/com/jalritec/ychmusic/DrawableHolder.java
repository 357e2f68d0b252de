/*
 * Two static, process-wide drawable slots that any code can set or read; both stay null until
 * something assigns them.
 */
package com.jalritec.ychmusic;

import android.graphics.drawable.Drawable;

public class DrawableHolder {
	public static Drawable placeholder;
	public static Drawable fallback;
}
