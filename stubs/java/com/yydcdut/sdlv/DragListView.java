/*
 * Stand-in for yydcdut's SlideAndDragListView (not served): a ListView whose rows slide aside to
 * show menu buttons and can be long-pressed and dragged to a new place in their data list.
 */
package com.yydcdut.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/** A ListView whose rows can be dragged to a new place; the data list is reordered to match. */
public class DragListView extends ListView {

    /** Told where a dragged row starts, passes over and is dropped (data positions). */
    public interface OnDragListener {
        void onDragViewStart(int beginPosition);

        void onDragViewMoving(int position);

        void onDragViewDown(int position);
    }

    private OnDragListener onDragListener;
    private List dataList;
    /** Data position of the row being dragged, or -1. */
    int dragPosition = -1;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Rows can be dragged once a listener and the adapter's data list are set. */
    public void setOnDragListener(OnDragListener listener, List dataList) {
        this.onDragListener = listener;
        this.dataList = dataList;
    }

    boolean canDrag() {
        return dataList != null;
    }

    void startDrag(int position) {
        dragPosition = position;
        if (onDragListener != null) {
            onDragListener.onDragViewStart(position);
        }
        refresh();
    }

    /** Moves the dragged item to position, one place at a time. */
    void dragTo(int position) {
        if (dragPosition < 0 || position < 0 || position >= dataList.size() || position == dragPosition) {
            return;
        }
        int step = position > dragPosition ? 1 : -1;
        while (dragPosition != position) {
            Collections.swap(dataList, dragPosition, dragPosition + step);
            dragPosition += step;
        }
        if (onDragListener != null) {
            onDragListener.onDragViewMoving(position);
        }
        refresh();
    }

    void endDrag() {
        int position = dragPosition;
        dragPosition = -1;
        if (onDragListener != null) {
            onDragListener.onDragViewDown(position);
        }
        refresh();
    }

    void refresh() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
