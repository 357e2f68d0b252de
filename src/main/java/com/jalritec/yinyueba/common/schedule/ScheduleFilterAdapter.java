/*
 * Binds tag entries as single-line name labels in a filter list.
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

public class ScheduleFilterAdapter extends RecyclerHeaderFooterAdapter {

    public ScheduleFilterAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_schedule_filter;
    }

    @Override
    public void bindData(BaseViewHolder holder, int i, Object o) {
        bindItemView(holder, i, (ScheduleTagEntity) o);
    }

    public void bindItemView(BaseViewHolder bvh, int position, ScheduleTagEntity t) {
        TextView nameView = (TextView) bvh.getViewById(R.id.tv_name);

        String tmp;
        // A null or empty name is written back into the entity as "", so binding changes the
        // entity itself. Later reads of getName then see "" rather than null.
        tmp = TextUtils.isEmpty(t.getName()) ? "" : t.getName();
        t.setName(tmp);

        nameView.setText(t.getName());
    }
}
