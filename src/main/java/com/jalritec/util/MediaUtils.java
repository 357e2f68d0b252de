/*
 * Static helpers for media files: a size-based duration estimate, a file extension and the last
 * segment of a split string, plus shared image display options and vibration patterns.
 */
package com.jalritec.util;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.security.MessageDigest;

public class MediaUtils {

	public static boolean initialized = false;
	private static int lastIndex = -1;

	private static MessageDigest digest = null;

	static MediaPlayer mediaPlayer = null;

	/**
	 * Universal Image Loader options that cache in memory and on disk, apply EXIF rotation and
	 * decode to RGB_565, which uses 2 bytes per pixel.
	 */
	static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(true)
			.build();

	private final static long[] vibratePattern = new long[] { 300, 200, 300,
			200 };
	private final static long[] shortVibratePattern = new long[] { 300, 200 };

	/** 按文件大小估算时长（秒），上限60 **/
	public static int estimateDurationSeconds(String path) {
		File file = new File(path);
		if (file.exists()) {
			// Example: a 13000-byte file gives 13000/650 = 20 seconds, a 65000-byte file gives 100
			// and is capped at 60, and a file under 650 bytes gives 0. A missing file also gives
			// 0.
			int result = (int) Math.ceil(file.length() / 650);
			if (result > 60) {
				result = 60;
			} else if (result < 1) {
				result = 0;
			}
			return result;
		}
		return 0;
	}

	public static String getFileExtension(String path) {
		if (path != null && path.length() > 0) {
			int index = path.lastIndexOf('.');
			// A trailing dot or no dot at all returns an empty string; "clip.mp4" returns "mp4".
			if (index > -1 && index < path.length() - 1) {
				return path.substring(index + 1);
			}
		}
		return "";
	}

	public static String getLastSegment(String url, String str) {
		String fileName = null;
		try {
			// str is a regular expression for TextUtils.split. An empty url yields an empty array,
			// so index 0 throws and null is returned.
			String[] split = TextUtils.split(url, str);
			int index = split.length - 1;
			if (index < 0) {
				index = 0;
			}
			fileName = split[index];
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return fileName;
	}

}
