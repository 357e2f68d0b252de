/*
 * Binds music items into grid cells. Each cell shows a media-type icon, a cover image, a paid
 * marker and a title. Covers load from img_url when present; otherwise they load from the item's
 * attachment id as a vector image. The parent LayoutBaseAdapter calls bindItem per position.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class MusicGridAdapter extends LayoutBaseAdapter<MusicBean> {

    public MusicGridAdapter(Context context, List<MusicBean> data) {
        super(context, data, R.layout.music_grid_item);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, MusicBean item, int i) {
        ImageView status = (ImageView) holder.getView(R.id.status);
        ImageView price = (ImageView) holder.getView(R.id.price);
        InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.getView(R.id.photo);
        // A positive video value shows the video icon; anything else shows audio.
        status.setImageResource(item.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);

        //图片尺寸设置
        int thumbnailSize = (int) getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);

        if (!TextUtils.isEmpty(item.img_url)) {
            Uri uri = Uri.parse(item.img_url);
            // The size parameters are written back into item.img_url. A URL with one parameter
            // gains a second, so later binds see two parameters and do not append again.
            if (uri.getQueryParameterNames().size() <= 1) {
                item.img_url = item.img_url + String.format("&size=%dx%d", thumbnailSize, thumbnailSize);
            }
            PFFrescoUtils.loadImageFromUrl(item.img_url, photo);

        } else {
            // Without a URL, the item's img field is loaded as an attachment vector; the
            // empty-string concatenation turns it into text.
            PFFrescoUtils.loadVectorFromAttachment(item.img + "", photo, getContext());
        }
        // The paid marker shows only for a positive price.
        price.setVisibility(item.price > 0 ? View.VISIBLE : View.GONE);

        ImageView icon_vip = (ImageView) holder.getView(R.id.icon_vip);
        EmojiTextView name = (EmojiTextView) holder.getView(R.id.name);
        View name_layout = holder.getView(R.id.name_layout);
        // An empty title clears the text and collapses the whole name area instead of leaving a
        // blank strip.
        if (!TextUtils.isEmpty(item.title)) {
            name.setText(item.title);
            name_layout.setVisibility(View.VISIBLE);
        } else {
            name.setText("");
            name_layout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.user.is_teacher) && Integer.valueOf(item.user.is_teacher) == 1) {
            icon_vip.setImageResource(R.drawable.icon_v_2);

        } else {
            icon_vip.setImageResource(R.drawable.icon_v_1);
        }

        icon_vip.setVisibility(View.GONE);
    }
}
