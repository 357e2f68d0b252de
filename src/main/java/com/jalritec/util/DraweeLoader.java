/*
 * Loads a URL into a Fresco DraweeView with auto-rotation, local thumbnail previews and
 * progressive rendering; the shorter overloads default to a 400x400 resize and a listener that
 * does nothing.
 */
package com.jalritec.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class DraweeLoader {
    public static void loadImage(String url, DraweeView draweeView) {
        loadImage(url, draweeView, new ResizeOptions(400, 400), new BaseControllerListener());
    }

    public static void loadImage(String url, DraweeView draweeView, ResizeOptions resizeOptions) {
        loadImage(url, draweeView, resizeOptions, new BaseControllerListener());
    }

    public static void loadImage(String url, DraweeView draweeView, ResizeOptions resizeOptions,
            ControllerListener<ImageInfo> listener) {
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(resizeOptions)
                .build();

        // Passing the old controller lets Fresco reuse it instead of building a new one from
        // scratch; tapping retries a failed load, and animated images play on their own.
        draweeView.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setControllerListener(listener)
                .setImageRequest(imageRequest)
                .setTapToRetryEnabled(true)
                .setAutoPlayAnimations(true)
                .build());
    }
}
