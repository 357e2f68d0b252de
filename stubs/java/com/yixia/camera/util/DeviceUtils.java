/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the device
 * checks the app calls, answered from the platform (Build, PackageManager).
 */
package com.yixia.camera.util;

import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtils {

	/** API 9 and up. */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/** API 11 and up. */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** API 14 and up. */
	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** True when the device reports a camera flash. */
	public static boolean isSupportCameraLedFlash(PackageManager pm) {
		return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/** True when the device model is one of the given ones. */
	public static boolean isDevice(String... devices) {
		String model = Build.MODEL;
		if (devices != null && model != null) {
			for (String device : devices) {
				if (model.trim().equalsIgnoreCase(device)) {
					return true;
				}
			}
		}
		return false;
	}
}
