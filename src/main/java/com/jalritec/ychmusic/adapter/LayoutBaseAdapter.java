/*
 * Generic ListView adapter for lists that use one row layout. It holds the item list and reports
 * its size. For each row it builds an ItemViewHolder from layoutId and hands it to the subclass's
 * bindItem.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public abstract class LayoutBaseAdapter<T> extends BaseAdapter {

    protected List<T> data;
    private Context context;
    private int layoutId;

    /**
     * Replaces the list reference and redraws; passing null shows an empty list because getCount
     * treats null as zero.
     */
    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LayoutBaseAdapter(Context context, List<T> data, int layoutId) {
        super();
        this.data = data;
        this.context = context;
        this.layoutId = layoutId;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount, this has no null check; it is reached with positions below getCount.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed to ItemViewHolder.create along with the parent and layoutId, and
        // the holder's root view is what the list displays.
        ItemViewHolder holder = ItemViewHolder.create(context, convertView, parent, layoutId);
        bindItem(holder, getItem(position), position);
        return holder.getRootView();
    }

    protected abstract void bindItem(ItemViewHolder holder, T item, int position);
}
