/*
 * Stand-in for the old Sina Weibo SDK (not served): the picture of a Weibo share, kept as JPEG
 * bytes (the picture itself, or a thumbnail).
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {

	public byte[] imageData;

	public byte[] thumbData;

	public void setImageObject(Bitmap bitmap) {
		imageData = compress(bitmap);
	}

	public void setThumbImage(Bitmap bitmap) {
		thumbData = compress(bitmap);
	}

	private static byte[] compress(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}
}
