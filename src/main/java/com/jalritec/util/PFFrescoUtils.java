/*
 * Static helpers that point an InstrumentedDraweeView at an image through Fresco. Each builds an
 * ImageRequest from a URI and wraps it in a controller that reuses the view's current controller,
 * keeps the view's listener and turns animation off; that controller is then set on the view.
 * Attachment ids become URLs through PFInterface, with a size read from a dimension resource or
 * given by the caller. The bubble variants add a postprocessor that passes the decoded bitmap
 * through BitmapUtils.createBubbleBitmap.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;

public class PFFrescoUtils {

    /**
     * Chooses the last argument of createBubbleBitmap: Bubble_Left gives 0 and Bubble_Right gives
     * 1.
     */
    public enum BubbleDirection {
        Bubble_Right, Bubble_Left
    }

    public static void loadBubbleImage(Uri uri, final BubbleDirection direction, InstrumentedDraweeView draweeView, final Activity activity) {
        BasePostprocessor mBorderPostprocessor = new BasePostprocessor() {
            @Override
            public void process(Bitmap output, Bitmap source) {
                // The bitmap from createBubbleBitmap, not the source, is passed to super.process
                // to fill Fresco's output bitmap.
                super.process(output, direction == BubbleDirection.Bubble_Left ? BitmapUtils.createBubbleBitmap(activity, source, 0) : BitmapUtils.createBubbleBitmap(activity, source, 1));
            }
        };

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(mBorderPostprocessor)
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        // setOldController lets Fresco reuse the view's current controller where it can, instead
        // of building a fresh one.
        AbstractDraweeController controller = controllerBuilder
                .setOldController(draweeView.getController())
                .setControllerListener(draweeView.getListener())
                .setAutoPlayAnimations(false)
                .build();
        draweeView.setController(controller);
    }

    public static void loadBubbleImageFromUrl(String uri, final BubbleDirection direction, InstrumentedDraweeView draweeView, final Activity activity) {
        loadBubbleImage(Uri.parse(uri), direction, draweeView, activity);
    }

    public static void loadBubbleImageFromAttachment(String attachmentId, final BubbleDirection direction, InstrumentedDraweeView draweeView, final Activity activity) {
        int size = (int) activity.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        // Goes through imageAttachmentUrl and then Uri.parse. The square size comes from
        // photo_vactor_size_normal, truncated to int, so a dimension of 72.6 px becomes 72.
        loadBubbleImageFromUrl(PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(size, size)), direction, draweeView, activity);

    }

    public static void loadImage(Uri uri, InstrumentedDraweeView draweeView) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        AbstractDraweeController controller = controllerBuilder
                .setOldController(draweeView.getController())
                .setControllerListener(draweeView.getListener())
                .setAutoPlayAnimations(false)
                .build();
        // Only loadImage tags the view with its request, so views filled by the bubble helpers
        // carry no such tag.
        draweeView.setTag(imageRequest);
        draweeView.setController(controller);
    }

    public static void loadImageFromUrl(String uri, InstrumentedDraweeView draweeView) {
        loadImage(Uri.parse(uri), draweeView);
    }

    public static void loadThumbnail(String attachmentId, InstrumentedDraweeView draweeView, Context context) {
        int size = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        // Thumbnails and banners build their URLs with imageAttachmentSizeUrl, while the
        // FromAttachment, vector and sized helpers use imageAttachmentUrl. Both take the same id
        // and Size arguments.
        loadImage(Uri.parse(PFInterface.imageAttachmentSizeUrl(attachmentId, new PFInterface.Size(size, size))), draweeView);
    }

    public static void loadBanner(String attachmentId, InstrumentedDraweeView draweeView, Context context) {
        // Banners are square too, using the one dimension for both width and height.
        int size = (int) context.getResources().getDimension(R.dimen.photo_banner_size_normal);
        loadImage(Uri.parse(PFInterface.imageAttachmentSizeUrl(attachmentId, new PFInterface.Size(size, size))), draweeView);
    }

    public static void loadBannerFromAttachment(String attachmentId, InstrumentedDraweeView draweeView, Context context) {
        int size = (int) context.getResources().getDimension(R.dimen.photo_banner_size_normal);
        loadImageFromUrl(PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(size, size)), draweeView);
    }

    public static void loadVectorFromAttachment(String attachmentId, InstrumentedDraweeView draweeView, Context context) {
        int size = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        loadImageFromUrl(PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(size, size)), draweeView);
    }

    /**
     * Width and height are passed straight through, with no dimension lookup.
     */
    public static void loadSizedImage(String attachmentId, InstrumentedDraweeView draweeView, Context context, int width, int height) {
        loadImageFromUrl(PFInterface.imageAttachmentUrl(attachmentId, new PFInterface.Size(width, height)), draweeView);
    }
}
