package com.jalritec.cycleviewpager.util;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Builds the page views of a CycleViewPager.
 */
public class CycleImageFactory {

    /** An ImageView filling its page that loads url (through Universal Image Loader). */
    public static ImageView getImageView(Context context, String url, ImageLoadingListener listener, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(scaleType);
        ImageLoader.getInstance().displayImage(url, imageView, listener);
        return imageView;
    }
}
