/*
 * Supplies advertisement pages to a ConvenientBanner. createView inflates a layout whose root is
 * the image view and keeps it in a field. UpdateUI casts each item to AdvertiseEntity and loads
 * its banner attachment into that view, so createView must run before any binding.
 */
package com.jalritec.util.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

/**
 * Advertise banner holder.
 */
public class AdvertiseBannerHolder implements Holder {

    private SimpleDraweeView imageView;

    @Override
    public void UpdateUI(Context context, int position, Object data) {
        bindAdvertise(context, position, (AdvertiseEntity) data);
    }

    @Override
    public View createView(Context context) {
        imageView = (SimpleDraweeView) LayoutInflater.from(context).inflate(R.layout.item_advertise_banner, null);
        return imageView;
    }

    public void bindAdvertise(final Context context, final int position, final AdvertiseEntity data) {
        // Appends '&size=1000x' to the attachment URL and asks the image pipeline to resize
        // decoding to 1000 by 1000 pixels.
        DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(data.getBanner()), "&size=1000x"),
                imageView, new ResizeOptions(1000, 1000));
    }
}
