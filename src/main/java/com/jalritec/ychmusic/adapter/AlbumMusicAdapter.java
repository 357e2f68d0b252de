/*
 * Binds one music item into the item_ablum_item row. It sets the uploader's nickname and the
 * title, loads a thumbnail, and shows a price badge. The parent LayoutBaseAdapter supplies the
 * holder and calls bindItem for each position.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class AlbumMusicAdapter extends LayoutBaseAdapter<MusicBean> {

    public AlbumMusicAdapter(Context context, List<MusicBean> data) {
        super(context, data, R.layout.item_ablum_item);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, MusicBean item, int i) {
        InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.getView(R.id.photo);
        TextView topic_name = (TextView) holder.getView(R.id.topic_name);
        TextView topic_sub = (TextView) holder.getView(R.id.topic_sub);
        TextView num_yuedou = (TextView) holder.getView(R.id.num_yuedou);


        topic_sub.setText(item.user.nickname);
        topic_name.setText(item.title);
        // The empty-string concatenation always passes a String built from img_url to the
        // thumbnail loader.
        PFFrescoUtils.loadThumbnail(item.img_url + "", photo, getContext());

        // A positive price shows the amount with the 约豆 suffix on a yellow_corner background, for
        // example 5 gives "5约豆". Zero or a negative price shows "免费" on green_corner, and the next
        // line picks the background by the same test.
        num_yuedou.setText((item.price > 0) ? (item.price + "约豆") : "免费");
        num_yuedou.setBackgroundResource((item.price > 0) ? R.drawable.yellow_corner : R.drawable.green_corner);

    }
}
