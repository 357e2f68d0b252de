/*
 * Stores a device MAC address in a file named macInfo at the root of external storage. The single
 * instance, built lazily through a holder class, works out the path once. If storage was not
 * mounted at that moment, the path stays null and every later save is skipped. Saving checks the
 * address format and then writes through writeFileSafely, which replaces the file via a temporary
 * copy.
 */
package com.welranix.piano.common;

import android.os.Environment;
import android.text.TextUtils;

import com.welranix.piano.util.MacAddress;
import com.welranix.piano.util.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用于保存获取mac地址的类
 */
public class MacManager {

	private String macFilePath;

	private MacManager() {
		boolean isExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		SdkLog.logDebug("isExist:" + isExist);
		if (isExist) {
			String rootDirAbsolutePath = Environment.getExternalStorageDirectory().getPath();
			macFilePath = rootDirAbsolutePath + File.separator + "macInfo";
		}
	}

	public static MacManager getInstance() {
		return MacMangerHolder.instance;
	}

	/**
	 * The JVM initialises this holder on the first call to getInstance, which gives lazy,
	 * thread-safe creation without locking.
	 */
	private static class MacMangerHolder {
		public static final MacManager instance = new MacManager();
	}

	public void saveMac(String mac) {
		if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(macFilePath))
			return;
		SdkLog.logDebug("setMac:mac" + mac);
		// Text that MacAddress.isMacAddress rejects is dropped without any notice.
		if (MacAddress.isMacAddress(mac))
			writeFileSafely(macFilePath, mac);
	}

	// Writes to a ".bak" file first, then replaces the target file with it.
	public static boolean writeFileSafely(String filePath, String fileContent) {
		boolean result = false;
		if (TextUtils.isEmpty(fileContent) || TextUtils.isEmpty(filePath)) {
			return false;
		} else {
			final String backupsFilepath = filePath + ".bak";
			File backupsFile = new File(backupsFilepath);
			if (backupsFile.exists()) {
				backupsFile.delete();
			}
			if (backupsFile != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(backupsFile);
					byte[] bytes = fileContent.getBytes();
					fos.write(bytes);
					result = true;
				} catch (Exception e) {
					SdkLog.logError("writeJsonData() ==> :" + e);
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						// A failed close counts as a failed write, so the target file is left as
						// it was.
						result = false;
						SdkLog.logError("writeJsonData() ==> :" + e);
					}
				}
				if (result) {
					final File oldFile = new File(filePath);
					// The target is removed before renameTo, because File.renameTo is not
					// guaranteed to replace an existing file.
					if (oldFile.exists()) {
						oldFile.delete();
					}
					backupsFile.renameTo(oldFile);
				}
			} else {
				return false;
			}
		}

		return result;
	}
}
