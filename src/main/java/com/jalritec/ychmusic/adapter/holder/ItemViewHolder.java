package com.jalritec.ychmusic.adapter.holder;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row holder for ListView adapters: inflates the row once, keeps itself in the row's tag and
 * caches child views by id.
 */
public class ItemViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View rootView;

    private ItemViewHolder(Context context, ViewGroup parent, int layoutId) {
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        rootView.setTag(this);
    }

    /**
     * Reuses the holder kept in convertView when there is one, otherwise inflates layoutId.
     */
    public static ItemViewHolder create(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
            return (ItemViewHolder) convertView.getTag();
        }
        return new ItemViewHolder(context, parent, layoutId);
    }

    public View findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public View getView(int viewId) {
        return findView(viewId);
    }

    public View getRootView() {
        return rootView;
    }

    public View getItemView() {
        return rootView;
    }
}
