/*
 * Stand-in for Fresco's Bitmaps (served in imagepipeline, but its copy is native code in the
 * "imagepipeline" library, which the JVM host can't load): the member Fresco's BasePostprocessor
 * calls, copying the pixels in Java. It is compiled over the served class in the build's classes.
 */
package com.facebook.imagepipeline.nativecode;

import android.graphics.Bitmap;

import com.facebook.common.internal.Preconditions;

import java.nio.ByteBuffer;

public class Bitmaps {

    /** Copies the pixels of src into dest, which is mutable and of src's size and config. */
    public static void copyBitmap(Bitmap dest, Bitmap src) {
        Preconditions.checkArgument(src.getConfig() == dest.getConfig());
        Preconditions.checkArgument(dest.isMutable());
        Preconditions.checkArgument(dest.getWidth() == src.getWidth());
        Preconditions.checkArgument(dest.getHeight() == src.getHeight());
        ByteBuffer pixels = ByteBuffer.allocate(src.getByteCount());
        src.copyPixelsToBuffer(pixels);
        pixels.rewind();
        dest.copyPixelsFromBuffer(pixels);
    }
}
