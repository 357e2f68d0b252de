/*
 * Supplies the cells of the profile photo grid: each item is an attachment string that
 * PFFrescoUtils loads into the cell's photo_talk drawee view, using the adapter's context.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;
import com.jalritec.util.PFFrescoUtils;

import java.util.List;

public class PersonalPhotoAdapter extends LayoutBaseAdapter<String> {

    public PersonalPhotoAdapter(Context context, List<String> mData) {
        super(context, mData, R.layout.personal_photo_item);
    }

    /**
     * Called for each visible cell; position is not used, so a cell's content depends only on its
     * item string.
     */
    @Override
    protected void bindItem(ItemViewHolder holder, String item, int position) {
        PFFrescoUtils.loadVectorFromAttachment(item,
                (InstrumentedDraweeView) holder.findView(R.id.photo_talk), getContext());
    }
}
