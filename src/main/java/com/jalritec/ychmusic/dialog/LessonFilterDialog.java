/*
 * Shows a bottom sheet of lesson filter groups whose tags the user toggles through
 * LessonFilterAdapter. The selection state lives on the TagEntity objects, while the caller's map
 * holds the applied choices. syncSelection copies the map onto the tags, and the complete button
 * copies the tags back into that same map before notifying the listener. Reset clears only the
 * tags, so closing without completing leaves the map unchanged, and notifyDataSetChanged restores
 * the tags from it.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalritec.model.LessonFilterEntity;
import com.jalritec.model.TagEntity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.LessonFilterAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 课程筛选：列出全部筛选组，选中的标签在“完成”时写入 selectedFilters（筛选组的 key 对应选中标签的
 * id），然后通知 OnCompleteListener。“重置”清除所有选中。
 */
public class LessonFilterDialog extends Dialog implements View.OnClickListener {

    public interface OnCompleteListener {
        void onComplete();
    }

    private List<LessonFilterEntity> filters;
    /**
     * This is the caller's own map, kept by reference and rewritten in place on complete, so the
     * caller sees the new choices without any return value.
     */
    private Map<String, List<String>> selectedFilters;
    private LessonFilterAdapter adapter;
    private OnCompleteListener onCompleteListener;

    public LessonFilterDialog(Activity activity, List<LessonFilterEntity> filters,
                              Map<String, List<String>> selectedFilters) {
        super(activity, R.style.qq_dialog_style);
        this.filters = filters;
        this.selectedFilters = selectedFilters;

        setContentView(R.layout.dialog_lesson_filter);
        Window window = getWindow();
        if (window != null) {
            // Anchors the window at the bottom and stretches it to full width, with its height
            // following the content.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);

        // Must run before the adapter is set, so the first bind already shows the applied tags.
        syncSelection();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_filter_groups);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LessonFilterAdapter(activity, filters);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_filter_reset).setOnClickListener(this);
        findViewById(R.id.btn_filter_complete).setOnClickListener(this);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.onCompleteListener = listener;
    }

    /**
     * The filter list changed (another lesson tag was chosen): shows it again with the applied
     * choices.
     */
    public void notifyDataSetChanged() {
        syncSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks exactly the tags whose ids are applied in selectedFilters.
     */
    private void syncSelection() {
        for (LessonFilterEntity filter : filters) {
            if (filter.getTags() == null) {
                continue;
            }
            // A group missing from the map, e.g. one left empty on complete, gets all its tags
            // unselected.
            List<String> chosen = selectedFilters.get(filter.getKey());
            for (TagEntity tag : filter.getTags()) {
                tag.setSelected(chosen != null && chosen.contains(tag.getId()));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_filter_reset) {
            for (LessonFilterEntity filter : filters) {
                if (filter.getTags() == null) {
                    continue;
                }
                for (TagEntity tag : filter.getTags()) {
                    tag.setSelected(false);
                }
            }
            // Only redraws the cleared tags; the map keeps the earlier choices until complete is
            // pressed.
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.btn_filter_complete) {
            // Clearing first drops groups that no longer have selected tags; e.g. picking tags a
            // and c in group "level" gives {level: [a, c]}, and a group with nothing picked gets
            // no key.
            selectedFilters.clear();
            for (LessonFilterEntity filter : filters) {
                if (filter.getTags() == null) {
                    continue;
                }
                List<String> ids = new ArrayList<>();
                for (TagEntity tag : filter.getTags()) {
                    if (tag.isSelected()) {
                        ids.add(tag.getId());
                    }
                }
                if (!ids.isEmpty()) {
                    selectedFilters.put(filter.getKey(), ids);
                }
            }
            dismiss();
            if (onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        }
    }
}
