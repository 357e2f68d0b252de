/*
 * Serves one row per choice to a grid or a list, inflating simple_grid_item or simple_list_item
 * and recycling rows through a holder kept in each row's tag. Labels set the row count and the
 * text, and icons add a picture only where a nonzero resource id exists.
 */
package com.jalritec.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * Adapter of dialog choices: an icon with a label each, as grid cells (isGrid) or list rows.
 * icons may be null or shorter than the labels: rows without an icon show none.
 */
public class SimpleAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final boolean isGrid;
    private final int[] icons;
    private final String[] labels;

    public SimpleAdapter(Context context, boolean isGrid, int[] icons, String[] labels) {
        this.inflater = LayoutInflater.from(context);
        this.isGrid = isGrid;
        this.icons = icons;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // Whenever labels are present they decide the count, so icons beyond them are never shown;
        // icons are counted only when labels are null.
        if (labels != null) {
            return labels.length;
        }
        return icons == null ? 0 : icons.length;
    }

    @Override
    public Object getItem(int position) {
        // With labels null, icon-only rows report null as their item.
        return labels != null ? labels[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(isGrid ? R.layout.simple_grid_item : R.layout.simple_list_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text_view);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Empty text appears only when labels are null, since otherwise the count never exceeds
        // the labels.
        holder.textView.setText(labels != null && position < labels.length ? labels[position] : "");
        // A zero id counts as no icon. GONE frees the icon's space, and a recycled row must have
        // its icon hidden again.
        if (icons != null && position < icons.length && icons[position] != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(icons[position]);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
