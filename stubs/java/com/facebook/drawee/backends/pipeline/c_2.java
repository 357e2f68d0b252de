/*
 * Stand-in for an obfuscated Fresco class that no served package holds (Fresco 0.14.1 is served,
 * this name is not): the controller builder under its short setter names, each handing on to
 * the PipelineDraweeControllerBuilder method that fits.
 */
package com.facebook.drawee.backends.pipeline;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class c_2 {
    private final PipelineDraweeControllerBuilder builder;

    c_2(PipelineDraweeControllerBuilder builder) {
        this.builder = builder;
    }

    /** The request to load. */
    public c_2 b(ImageRequest request) {
        builder.setImageRequest(request);
        return this;
    }

    /** The view's current controller, which the new one may reuse. */
    public c_2 a(DraweeController oldController) {
        builder.setOldController(oldController);
        return this;
    }

    /** The listener told about the load. */
    public c_2 a(ControllerListener<? super ImageInfo> listener) {
        builder.setControllerListener(listener);
        return this;
    }

    /** Whether animated images start playing once shown. */
    public c_2 b(boolean autoPlayAnimations) {
        builder.setAutoPlayAnimations(autoPlayAnimations);
        return this;
    }

    /** Builds the controller. */
    public AbstractDraweeController k() {
        return builder.build();
    }
}
