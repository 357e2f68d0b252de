/*
 * Binds tag entries as instrument labels and breaks names of exactly four characters into two
 * lines of two characters each.
 */
package com.jalritec.yinyueba.common.schedule;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.yinyueba.common.entity.ScheduleTagEntity;

import java.util.List;

public class ScheduleInstrumentAdapter extends RecyclerHeaderFooterAdapter {

    public ScheduleInstrumentAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_schedule_instrument;
    }

    @Override
    public void bindData(BaseViewHolder holder, int i, Object o) {
        bindItemView(holder, i, (ScheduleTagEntity) o);
    }

    public void bindItemView(BaseViewHolder bvh, int position, ScheduleTagEntity t) {
        TextView nameView = (TextView) bvh.getViewById(R.id.tv_name);

        String tmp;
        // Turning null into "" here keeps the length check below from failing on a null name. It
        // also writes "" back into the entity.
        tmp = TextUtils.isEmpty(t.getName()) ? "" : t.getName();
        t.setName(tmp);

        // Four-character names are split over two lines
        if (t.getName().length() == 4) {
            // A four-character name ABCD shows as AB, a newline, then CD. Names of any other
            // length, including empty ones, stay unchanged on one line.
            nameView.setText(String.format("%s\n%s", t.getName().substring(0, 2),
                    t.getName().substring(2, t.getName().length())));
        } else {
            nameView.setText(t.getName());
        }
    }
}
