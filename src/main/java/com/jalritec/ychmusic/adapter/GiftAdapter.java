/*
 * ListView adapter for gift items, built on LayoutBaseAdapter with the gift_item layout; each row
 * shows the gift's coin count, title and icon.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.model.GiftBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

/**
 * 礼物Adapter
 */
public class GiftAdapter extends LayoutBaseAdapter<GiftBean> {

    public GiftAdapter(Context context, List<GiftBean> data) {
        super(context, data, R.layout.gift_item);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, GiftBean item, int position) {
        TextView coin=(TextView)holder.findView(R.id.coin);
        InstrumentedDraweeView photo=(InstrumentedDraweeView) holder.findView(R.id.photo);
        TextView title=(TextView) holder.findView(R.id.title);
        // The coin count gets an "x" prefix, e.g. coin 5 shows "x5".
        coin.setText("x"+item.coin);
        title.setText(item.title);
        // The icon value is turned into a string by concatenation before the attachment is loaded.
        PFFrescoUtils.loadVectorFromAttachment(item.icon+"",photo,getContext());
    }



}
