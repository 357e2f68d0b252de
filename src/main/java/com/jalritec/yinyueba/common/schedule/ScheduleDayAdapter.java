/*
 * Binds day entries into cells that show the day value, styled as selected or plain from each
 * entity's own flag; the adapter keeps no selection state of its own.
 */
package com.jalritec.yinyueba.common.schedule;

import android.content.Context;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.yinyueba.common.entity.ScheduleDayEntity;

import java.util.List;

public class ScheduleDayAdapter extends RecyclerHeaderFooterAdapter {
    public ScheduleDayAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_schedule_day;
    }

    @Override
    public void bindData(BaseViewHolder holder, int i, Object o) {
        bindItemView(holder, i, (ScheduleDayEntity) o);
    }

    public void bindItemView(BaseViewHolder bvh, int position, ScheduleDayEntity t) {
        TextView dayView = (TextView) bvh.getViewById(R.id.tv_day);
        // %s turns whatever getDay returns into text, so a null value shows as "null".
        dayView.setText(String.format("%s", t.getDay()));

        // Both background and text colour are set on every bind, so a recycled cell never keeps an
        // earlier selected style.
        dayView.setBackgroundResource(t.isSelected() ? R.drawable.icon_bg_day : R.color.white);
        dayView.setTextColor(mContext.getResources().getColor(t.isSelected() ? R.color.white : R.color.black_deep));
    }
}
