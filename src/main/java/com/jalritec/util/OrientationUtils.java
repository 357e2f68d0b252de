/*
 * Reports whether an activity's current configuration is landscape; portrait, undefined and any
 * other value all count as not landscape.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.res.Configuration;

public class OrientationUtils {

	public static boolean isLandscape(Activity activity) {
		Configuration conf = activity.getResources().getConfiguration();

		switch (conf.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			return true;
		case Configuration.ORIENTATION_PORTRAIT:
			return false;
		case Configuration.ORIENTATION_UNDEFINED:
		default:
			return false;
		}
	}

}
