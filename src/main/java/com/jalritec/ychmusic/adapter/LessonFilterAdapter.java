/*
 * Binds a list of filter groups. Each group is a title with a three-column grid of selectable
 * tags. Every bind builds a fresh TagFilterAdapter over the group's tag list and installs a click
 * listener that toggles selection on those same TagEntity objects. Groups whose type is "check"
 * allow multiple selections; any other type behaves as single choice.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalritec.model.LessonFilterEntity;
import com.jalritec.model.TagEntity;
import com.jalritec.ychmusic.R;

import java.util.Iterator;
import java.util.List;

public class LessonFilterAdapter extends RecyclerHeaderFooterAdapter {
    private Context context;

    @Override
    public void bindData(BaseViewHolder holder, int position, Object item) {
        LessonFilterEntity lessonFilterEntity = (LessonFilterEntity) item;
        bindFilter(holder, position, lessonFilterEntity);
    }

    public LessonFilterAdapter(Context context, List data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_lesson_filter;
    }

    /**
     * An empty or null tag list hides the grid entirely instead of leaving stale contents from a
     * recycled holder.
     */
    public void bindFilter(BaseViewHolder holder, int i, final LessonFilterEntity data) {
        TextView tv_name = (TextView) holder.getViewById(R.id.tv_name);
        final RecyclerView rv_item = (RecyclerView) holder.getViewById(R.id.rv_item);
        tv_name.setText(data.getTitle());
        if (data.getTags() != null && data.getTags().size() > 0) {
            rv_item.setVisibility(View.VISIBLE);
            // The inner adapter wraps the same list that the listener reads, so
            // data.getTags().get(i) and the adapter's items refer to the same objects.
            final TagFilterAdapter adapter = new TagFilterAdapter(context, data.getTags());
            adapter.setOnItemClickListener(new OnItemClickListener2() {
                @Override
                public void onItemClick(View view, int i) {
                    TagEntity tagEntity = data.getTags().get(i);
                    // single-choice filters clear the other tags first
                    if (!"check".equalsIgnoreCase(data.getType())) {
                        // Others are cleared only when the tapped tag is being turned on. Tapping
                        // the selected tag simply deselects it, so a single-choice group can end
                        // with nothing selected.
                        if (!tagEntity.isSelected()) {
                            for (Iterator iterator = adapter.getData().iterator(); iterator.hasNext(); ) {
                                TagEntity t = (TagEntity) iterator.next();
                                t.setSelected(false);
                            }
                        }
                    }
                    tagEntity.setSelected(!tagEntity.isSelected());
                    // A full refresh redraws every checkbox, because clearing may have changed all
                    // rows, not just the tapped one.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onItemLongClick(View view, int i) {

                }
            });
            // The layout manager and adapter are replaced on each bind, so a recycled grid always
            // shows this group's tags.
            rv_item.setLayoutManager(new GridLayoutManager(context, 3));
            rv_item.setHasFixedSize(true);
            rv_item.setAdapter(adapter);
        } else {
            rv_item.setVisibility(View.GONE);
        }
    }
}
