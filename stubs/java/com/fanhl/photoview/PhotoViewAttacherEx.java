/*
 * Stand-in for fanhl's PhotoViewAttacherEx (not served), on the served chrisbanes PhotoView
 * (uk.co.senab.photoview): an attacher with extra scale types. With CROP_TOP the image is scaled
 * to fill the view's width and shown from its top edge; zooming and panning work as usual.
 */
package com.fanhl.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewAttacherEx extends PhotoViewAttacher {

    /** Extra ways to fit the image into the view. */
    public enum ScaleTypeEx {
        /** Fill the view's width, top edge at the top of the view. */
        CROP_TOP
    }

    private ScaleTypeEx scaleTypeEx;
    private boolean exEnabled;
    private int appliedWidth = -1;
    private int appliedHeight = -1;

    public PhotoViewAttacherEx(ImageView imageView) {
        super(imageView);
    }

    public void setScaleTypeEx(ScaleTypeEx scaleTypeEx) {
        this.scaleTypeEx = scaleTypeEx;
        applyScaleTypeEx(true);
    }

    /** Whether the extra scale type is used (off by default). */
    public void setExEnabled(boolean enabled) {
        this.exEnabled = enabled;
        applyScaleTypeEx(true);
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();
        applyScaleTypeEx(false);
    }

    /** Applies the extra scale type once per view size, or again when forced. */
    private void applyScaleTypeEx(boolean force) {
        if (!exEnabled || scaleTypeEx != ScaleTypeEx.CROP_TOP) {
            return;
        }
        ImageView view = getImageView();
        if (view == null || view.getDrawable() == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (!force && view.getWidth() == appliedWidth && view.getHeight() == appliedHeight) {
            return;
        }
        appliedWidth = view.getWidth();
        appliedHeight = view.getHeight();
        // Start from the plain fit, then scale it to the view's width and move it to the top.
        setDisplayMatrix(new Matrix());
        RectF base = getDisplayRect();
        if (base == null || base.width() <= 0) {
            return;
        }
        float viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float scale = viewWidth / base.width();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, base.left, base.top);
        matrix.postTranslate(-base.left, -base.top);
        if (scale > getMaximumScale()) {
            setMaximumScale(scale);
        }
        setDisplayMatrix(matrix);
    }
}
