/*
 * Shows each scan-mode item as a single image. createView inflates the page and keeps its image
 * view, and UpdateUI casts the item to a String and loads it straight into that view.
 */
package com.jalritec.util.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

/**
 * Scan mode banner holder.
 */
public class ScanModeBannerHolder implements Holder {

    private SimpleDraweeView imageView;

    @Override
    public void UpdateUI(Context context, int position, Object data) {
        bindScanMode(context, position, (String) data);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_scan_mode, null);
        imageView = (SimpleDraweeView) view.findViewById(R.id.dv_content);
        return view;
    }

    public void bindScanMode(Context context, int position, String data) {
        // The string is passed unchanged, with no size suffix and no resize options.
        DraweeLoader.loadImage(data, imageView);
    }
}
