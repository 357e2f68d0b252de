/*
 * Feeds lesson sections to an expandable list, with each section as a group and its slices as that
 * group's children. Row views are recycled through convertView, and a holder kept in the view's
 * tag finds the subviews once and rebinds them by position on every call. The adapter keeps the
 * caller's list rather than a copy, so changes to that list or to a section's loading flag show on
 * the next redraw.
 */
package com.jalritec.yinyueba.main.lesson;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalritec.model.LessonSliceEntity;
import com.jalritec.ychmusic.R;
import com.jalritec.yinyueba.common.entity.LessonSectionEntity;

import java.util.List;

public class LessonSectionAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<LessonSectionEntity> sections;

    /**
     * A null sections list would fail at the first getGroupCount call.
     */
    public LessonSectionAdapter(Context context, List<LessonSectionEntity> sections) {
        this.context = context;
        this.sections = sections;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;

        if (null == convertView) {
            // Inflating with the parent and attachToRoot false keeps the row's layout parameters
            // without adding the row to the parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lesson_section, parent, false);
            holder = new GroupViewHolder(convertView);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.bindData(groupPosition, isExpanded);

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder = null;

        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lesson_section_slice, parent, false);
            holder = new ChildViewHolder(convertView);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.bindData(groupPosition, childPosition);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A section whose slices are null has zero children rather than causing an error.
        return sections.get(groupPosition).getSlices() == null ? 0 : sections.get(groupPosition).getSlices().size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null for a section with null slices, which ChildViewHolder handles by hiding the
        // name.
        return sections.get(groupPosition).getSlices() == null ? null : sections.get(groupPosition).getSlices().get(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupViewHolder {

        private LinearLayout llTitle;
        private TextView tvTitle;
        private ProgressBar pbLoading;

        private GroupViewHolder(View view) {
            llTitle = (LinearLayout) view.findViewById(R.id.ll_title);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
            view.setTag(this);
        }

        private void bindData(int position, boolean isExpanded) {
            // With only one section, the whole header row is hidden, so the list reads as a flat
            // list of slices.
            if (getGroupCount() == 1) {
                llTitle.setVisibility(View.GONE);
            } else {
                llTitle.setVisibility(View.VISIBLE);

                LessonSectionEntity group = (LessonSectionEntity) getGroup(position);

                // A missing title falls back to the 1-based index, so the group at position 0
                // shows "1、".
                tvTitle.setText(TextUtils.isEmpty(group.getTitle()) ? String.format("%s、", position + 1) : group.getTitle());
                if (isExpanded) {
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_shouqi, 0);
                } else {
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_zhankai, 0);
                }
                // While loading, the spinner replaces the expand or collapse arrow chosen above.
                if (group.isLoading()) {
                    pbLoading.setVisibility(View.VISIBLE);
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    pbLoading.setVisibility(View.GONE);
                }
            }
        }
    }

    private class ChildViewHolder {

        private TextView tvName;

        private ChildViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(this);
        }

        private void bindData(int groupPosition, int childPosition) {
            LessonSliceEntity child = (LessonSliceEntity) getChild(groupPosition, childPosition);
            if (null == child) {
                tvName.setVisibility(View.GONE);
            } else {
                tvName.setVisibility(View.VISIBLE);
                // Uses the same 1-based fallback as the groups: a child at position 2 with no
                // title shows "3、".
                tvName.setText(TextUtils.isEmpty(child.getTitle()) ? String.format("%s、", childPosition + 1) : child.getTitle());
                // A selected slice is red. Otherwise, a purchased value that parses above 0 gives
                // deep black; for example "2" is deep, while "0" or an empty value is light.
                if (child.isSelected()) {
                    tvName.setTextColor(context.getResources().getColor(R.color.state_red));
                } else {
                    boolean bFlag = !TextUtils.isEmpty(child.getPurchased()) && Integer.valueOf(child.getPurchased()) > 0;
                    tvName.setTextColor(context.getResources().getColor(bFlag ? R.color.black_deep : R.color.black_light));
                }
            }
        }
    }
}
