/*
 * Stand-in for the Baidu map SDK (not served; its renderer is native code): makes
 * marker icons from bitmaps.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Null for a null bitmap. The icon keeps its own copy of the pixels, in ARGB_8888, as the
     * SDK's renderer takes an icon over: later changes to the bitmap (or its recycling) don't
     * touch it.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new BitmapDescriptor(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }
}
