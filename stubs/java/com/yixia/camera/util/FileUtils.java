/*
 * Stand-in for the yixia camera SDK (video recorder with native code, not served): the file
 * helper the app calls, written from its callers.
 */
package com.yixia.camera.util;

import java.io.File;

public class FileUtils {

	/** True when the file or folder exists. */
	public static boolean checkFile(File f) {
		return f != null && f.exists();
	}
}
