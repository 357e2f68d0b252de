/*
 * Binds a row of tab-like tag names. The selected tag is drawn in state_red with its underline
 * shown; every other tag is drawn in black_deep with the underline hidden. Selection state lives
 * in each TagEntity, so callers change isSelected and refresh the adapter to move the highlight.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalritec.model.TagEntity;
import com.jalritec.ychmusic.R;

import java.util.List;

public class LessonTagAdapter extends RecyclerHeaderFooterAdapter {
    private Context context;

    @Override
    public void bindData(BaseViewHolder holder, int position, Object item) {
        TagEntity tagEntity = (TagEntity) item;
        bindTag(holder, position, tagEntity);
    }

    public LessonTagAdapter(Context context, List data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_lesson_tag;
    }

    public void bindTag(BaseViewHolder holder, int i, TagEntity entity) {
        TextView tv_name = (TextView) holder.getViewById(R.id.tv_name);
        View v_line = holder.getViewById(R.id.v_line);
        tv_name.setText(entity.getName());
        // Both the colour and the underline are set in each branch, so a recycled row never keeps
        // the previous tag's look.
        if (entity.isSelected()) {
            tv_name.setTextColor(context.getResources().getColor(R.color.state_red));
            v_line.setVisibility(View.VISIBLE);
        } else {
            tv_name.setTextColor(context.getResources().getColor(R.color.black_deep));
            v_line.setVisibility(View.GONE);
        }

    }
}
