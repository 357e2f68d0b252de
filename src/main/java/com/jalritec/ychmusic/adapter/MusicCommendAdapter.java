/*
 * Binds recommended music items into the music_commend_item layout. The status icon shows a video
 * or audio icon, and the cover image is loaded into the photo view. The parent LayoutBaseAdapter
 * calls bindItem per position. The thumbnail size comes from the photo_vactor_size_normal
 * dimension.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class MusicCommendAdapter extends LayoutBaseAdapter<MusicBean> {


    public MusicCommendAdapter(Context context, List<MusicBean> data) {
        super(context, data, R.layout.music_commend_item);
    }


    @Override
    protected void bindItem(ItemViewHolder holder, MusicBean item, int i) {
        ImageView status = (ImageView) holder.getView(R.id.status);
        InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.getView(R.id.photo);
        // A positive video value picks the video icon; zero or below picks the audio icon.
        status.setImageResource(item.video > 0 ? R.drawable.icon_shouye_shipin_2: R.drawable.icon_shouye_yinpin_2);
        //图片尺寸设置
        int thumbnailSize = (int) getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
        if (item != null && item.img_url != null) {
            Uri uri = Uri.parse(item.img_url);
            // With at most one query parameter, cover_url is set to img_url plus square size
            // parameters, for example "&size=120x120". The view itself loads img_url.
            if (uri.getQueryParameterNames().size() <= 1) {
                item.cover_url = item.img_url + String.format("&size=%dx%d", thumbnailSize, thumbnailSize);
            }
            PFFrescoUtils.loadImageFromUrl(item.img_url, photo);
        }
    }
}
