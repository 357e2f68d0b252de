/*
 * Binds tag checkboxes for a filter grid. Each box's checked state and text colour mirror
 * TagEntity.isSelected. The adapter holds no selection state of its own: LessonFilterAdapter's
 * click listener changes the entities and then calls notifyDataSetChanged, which runs this binding
 * again.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.CheckBox;

import com.jalritec.model.TagEntity;
import com.jalritec.ychmusic.R;

import java.util.List;

public class TagFilterAdapter extends RecyclerHeaderFooterAdapter {
    private Context context;
    @Override
    public void bindData(BaseViewHolder holder, int position, Object item) {
        TagEntity tagEntity = (TagEntity) item;
        bindTagItem(holder,position,tagEntity);
    }

    public TagFilterAdapter(Context context, List data) {
        super(context, data,false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_lesson_filter_item;
    }
    /**
     * Selected tags are checked and drawn in state_red; unselected ones are unchecked and drawn in
     * black_deep, so recycled boxes always match their entity.
     */
    public void bindTagItem(BaseViewHolder holder, int i, TagEntity entity) {
        CheckBox tv_name = (CheckBox) holder.getViewById(R.id.cb_item);
        tv_name.setText(entity.getName());
        tv_name.setChecked(entity.isSelected());
        tv_name.setTextColor(context.getResources().getColor(entity.isSelected() ? R.color.state_red : R.color.black_deep));

    }
}
