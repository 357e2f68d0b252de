/*
 * Binds each schedule step as one row of a vertical timeline: a dot, connector lines above and
 * below, a title and a check icon. bindItemView sets connector visibility from the row's position
 * in the adapter's list. It sets bright or dim styling from the highlight flag and from whether
 * the previous entry was viewed, so each row's look depends on its neighbour.
 */
package com.jalritec.yinyueba.common.schedule;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.yinyueba.common.entity.ScheduleCreationEntity;

import java.util.List;

public class ScheduleCreationAdapter extends RecyclerHeaderFooterAdapter {
    /**
     * When false, every row is dim; a change reaches only rows bound after it.
     */
    private boolean highlightEnabled;

    public ScheduleCreationAdapter(Context context, List data, boolean highlight) {
        super(context, data);
        highlightEnabled = highlight;
    }

    public void setHighlightEnabled(boolean enable) {
        highlightEnabled = enable;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_schedule_creation;
    }

    @Override
    public void bindData(BaseViewHolder holder, int i, Object o) {
        // Items must be ScheduleCreationEntity, or the cast throws ClassCastException.
        bindItemView(holder, i, (ScheduleCreationEntity) o);
    }

    public void bindItemView(BaseViewHolder bvh, int position, ScheduleCreationEntity t) {
        View pointView = bvh.getViewById(R.id.v_point);
        View topView = bvh.getViewById(R.id.v_top);
        View bottomView = bvh.getViewById(R.id.v_bottom);

        // Connectors join neighbours: a lone row shows neither line, the first row shows only the
        // bottom line, and the last row shows only the top line.
        if (getData().size() == 1) {
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        } else {
            if (position == 0) {
                topView.setVisibility(View.GONE);
                bottomView.setVisibility(View.VISIBLE);
            } else if (position == getData().size() - 1) {
                topView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.GONE);
            } else {
                topView.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
            }
        }

        TextView titleView = (TextView) bvh.getViewById(R.id.tv_title);
        titleView.setText(t.getTitle());

        ScheduleCreationEntity preT = null;
        int preIndex = position - 1;
        if (preIndex >= 0) {
            preT = (ScheduleCreationEntity) getData().get(preIndex);
        }

        // A row is bright when highlighting is on and the row is first or its predecessor is
        // viewed; with entries viewed, unviewed, unviewed, rows 0 and 1 are bright and row 2 is
        // dim.
        if (highlightEnabled && (preT == null || preT.isViewed())) {
            titleView.setTextColor(mContext.getResources().getColor(R.color.white));
            pointView.setBackgroundResource(R.drawable.corners_10_white);
        } else {
            titleView.setTextColor(mContext.getResources().getColor(R.color.transparent_77_white));
            pointView.setBackgroundResource(R.drawable.box_white_red_10);
        }

        // The check icon appears on the right only for viewed entries; passing 0 clears an icon
        // left on a recycled row.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                t.isViewed() ? R.drawable.icon_gou : 0, 0);
    }
}
