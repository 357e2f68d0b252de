package com.jalritec.ychmusic;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Tells whether the app's process is the one the user sees.
 */
public class AppForegroundChecker {

	/**
	 * True when this app's process runs with foreground importance, false when it is in the
	 * background or the application is not created yet.
	 */
	public static boolean isForeground() {
		Context context = MusicApplication.getInstance();
		if (context == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
