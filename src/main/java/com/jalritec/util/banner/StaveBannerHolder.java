/*
 * Shows stave images in banner pages through Universal Image Loader instead of Drawee views.
 * createView inflates the layout, keeps the image view and builds the display options once per
 * page. UpdateUI casts each item to a String URI and displays it with those options, so createView
 * must run first.
 */
package com.jalritec.util.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Stave banner holder.
 */
public class StaveBannerHolder implements Holder {
    private ImageView imageView;
    /**
     * Shared loader singleton, fetched in createView; it must already be configured elsewhere
     * before display.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    @Override
    public void UpdateUI(Context context, int position, Object data) {
        bindStave(context, position, (String) data);
    }

    @Override
    public View createView(Context context) {
        // 填充layout
        View view = LayoutInflater.from(context).inflate(R.layout.item_stave, null);
        imageView = (ImageView) view.findViewById(R.id.iv_content);
        // imageloader配置
        imageLoader = ImageLoader.getInstance();
        // The same placeholder drawable is shown while loading, on failure and for an empty URI.
        // The view is reset before each load so a reused page does not keep an old stave. Images
        // are scaled to the view exactly, follow EXIF orientation, are cached on disk but not in
        // memory, and are decoded as RGB_565 to halve pixel memory against ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_bg_moren)
                .showImageOnFail(R.drawable.pic_bg_moren)
                .showImageOnLoading(R.drawable.pic_bg_moren)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return view;
    }

    public void bindStave(Context context, int position, String data) {
        // An empty or failing URI leaves the placeholder set in createView's options.
        imageLoader.displayImage(data, imageView, displayOptions);
    }
}
