/*
 * Streams the entries of a zip archive one at a time and writes each under the target folder,
 * which is created first.
 */
package com.yixia.camera.demo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder.
 */
public class ZipUtils {

	/**
	 * Unpacks every entry of zipFileString under outPathString, creating folders as needed.
	 * Entries that would land outside the folder are refused.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		File outDir = new File(outPathString);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		// The trailing separator makes the prefix test exact: for target /data/out, an entry
		// resolving to /data/out2/x fails startsWith("/data/out/").
		String outCanonical = outDir.getCanonicalPath() + File.separator;
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = inZip.getNextEntry()) != null) {
				File file = new File(outDir, entry.getName());
				// Directory entries get a separator appended so an entry naming the target folder
				// itself passes; names with ../ or links leading out resolve elsewhere and throw
				// before that entry is written.
				if (!(file.getCanonicalPath() + (entry.isDirectory() ? File.separator : "")).startsWith(outCanonical)) {
					throw new IOException("zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					FileOutputStream out = new FileOutputStream(file);
					try {
						int len;
						while ((len = inZip.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
					}
				}
				inZip.closeEntry();
			}
		} finally {
			inZip.close();
		}
	}
}
