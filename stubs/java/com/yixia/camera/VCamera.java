/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the SDK's
 * settings holder. The app only reads the folder the recorder writes to; nothing sets it, so it
 * is a folder of its own on the external storage, ending with a separator because callers append
 * a folder name to it.
 */
package com.yixia.camera;

import android.os.Environment;

import java.io.File;

public class VCamera {

	private static String videoCachePath;

	public static String getVideoCachePath() {
		if (videoCachePath == null) {
			videoCachePath = new File(Environment.getExternalStorageDirectory(), "VCamera").getAbsolutePath()
					+ File.separator;
		}
		return videoCachePath;
	}
}
