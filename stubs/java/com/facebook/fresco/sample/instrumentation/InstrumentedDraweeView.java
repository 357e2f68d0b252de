/*
 * Stand-in for Fresco's sample InstrumentedDraweeView (a sample class, not in any served
 * artifact): a SimpleDraweeView that carries a controller listener, which callers hand to each
 * controller they build for this view. The listener logs how long each image took to load.
 */
package com.facebook.fresco.sample.instrumentation;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

public class InstrumentedDraweeView extends SimpleDraweeView {
    private static final String TAG = "InstrumentedDraweeView";

    private final ControllerListener<Object> listener = new BaseControllerListener<Object>() {
        private long submitTime;

        @Override
        public void onSubmit(String id, Object callerContext) {
            submitTime = SystemClock.uptimeMillis();
        }

        @Override
        public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
            Log.d(TAG, "image " + id + " loaded in " + (SystemClock.uptimeMillis() - submitTime) + " ms");
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            Log.w(TAG, "image " + id + " failed after " + (SystemClock.uptimeMillis() - submitTime) + " ms", throwable);
        }

        @Override
        public void onRelease(String id) {
            submitTime = 0;
        }
    };

    public InstrumentedDraweeView(Context context) {
        super(context);
    }

    public InstrumentedDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstrumentedDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The listener to pass to controllers built for this view. */
    public ControllerListener<Object> getListener() {
        return listener;
    }
}
