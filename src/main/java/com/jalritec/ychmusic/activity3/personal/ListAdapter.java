/*
 * Binds a list of strings into list_item_kecheng rows, showing each string as the lesson name; a
 * null list shows no rows.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter {
    /**
     * Set directly from outside the adapter; null gives a count of zero, so no row is bound.
     */
    List<String> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates MyViewHolder.
        bindHolder((MyViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MyViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_kecheng, parent, false);
        return new MyViewHolder(view);
    }

    public void bindHolder(MyViewHolder holder, int position) {
        holder.title.setText(items.get(position));
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            // Only the lesson name view is looked up; the layout's other views keep their XML
            // content.
            title = (TextView) itemView.findViewById(R.id.lesson_name);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
