/*
 * Row holder for the RecyclerView adapters that caches child views by id, so repeated binds of a
 * recycled row skip findViewById. The typed getters all go through findView and only cast its
 * result.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    protected SparseArray<View> views;
    protected Context context;

    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.views = new SparseArray<>();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId) {
        // A cache miss falls back to findViewById, including an id the row does not contain; a
        // null result is stored but reads back as null, so it is searched again on the next call.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast, so a wrong target type fails with ClassCastException at the caller.
        return (T) view;
    }

    public View getViewById(int viewId) {
        return findView(viewId);
    }

    public TextView getTextView(int viewId) {
        return (TextView) getViewById(viewId);
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) getViewById(viewId);
    }

    public ImageButton getImageButton(int viewId) {
        return (ImageButton) getViewById(viewId);
    }
}
