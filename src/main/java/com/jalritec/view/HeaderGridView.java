/*
 * Shows full-width header rows above the items of whatever adapter the grid is given. setAdapter
 * wraps the caller's adapter in HeaderAdapter, which reserves headers.size() × column-count
 * positions at the front and shifts every later position back by that many before asking the
 * wrapped adapter. In each reserved row, the first cell holds the header inside FullWidthLayout,
 * which measures itself to the grid's inner width so it spans the row; the other cells are blank
 * spacers. Adding a header after setAdapter fires a data-set change so the grid lays out again.
 */
package com.jalritec.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header rows. Each header takes a whole row, that is numColumns positions: the
 * first shows the header across the full width, the others are empty. Item positions (and click
 * positions) therefore come after numColumns positions per header.
 */
public class HeaderGridView extends GridView {

    /**
     * Header views in row order; header i fills positions i*columns through i*columns+columns-1.
     */
    private final ArrayList<View> headers = new ArrayList<>();
    /**
     * Null until setAdapter gets a non-null adapter; until then addHeaderView only stores the
     * view, and the next setAdapter counts it.
     */
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        headers.add(v);
        // The slot count grows by one row, so the grid must re-read getCount and shift every item
        // down.
        if (headerAdapter != null) {
            headerAdapter.notifyChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter also drops the wrapper, so later addHeaderView calls notify nothing.
        if (adapter == null) {
            headerAdapter = null;
            super.setAdapter(null);
            return;
        }
        // A new wrapper is made on each call; its constructor registers an observer on the given
        // adapter, which forwards that adapter's changes to the grid.
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    private int columns() {
        // A non-positive column count is treated as 1, so headerSlots stays at one slot per header
        // and position / cols in getView never divides by zero.
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    /** A header's holder: as wide as the grid, whatever cell it sits in. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the grid's measured width minus its horizontal padding, e.g. 1080 − 16
            // − 16 = 1048. The EXACTLY spec replaces the narrower cell width the grid offered.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter extends android.widget.BaseAdapter implements WrapperListAdapter {
        private final ListAdapter wrapped;

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            // Forwards the wrapped adapter's change and invalidation events to this wrapper, so
            // the grid refreshes when the item data changes.
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        void notifyChanged() {
            notifyDataSetChanged();
        }

        /**
         * Example: 2 headers in a 3-column grid give 6 slots, so position 7 maps to wrapped item
         * 1.
         */
        private int headerSlots() {
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrapped;
        }

        @Override
        public int getCount() {
            return headerSlots() + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            int slots = headerSlots();
            // Header slots have no data item.
            return position < slots ? null : wrapped.getItem(position - slots);
        }

        @Override
        public long getItemId(int position) {
            int slots = headerSlots();
            return position < slots ? -1 : wrapped.getItemId(position - slots);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Not every position is enabled, because header slots are disabled; this makes the
            // grid call isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int slots = headerSlots();
            // Header slots are never clickable or selectable. Item positions defer to the wrapped
            // adapter after the shift.
            return position >= slots && wrapped.isEnabled(position - slots);
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int slots = headerSlots();
            // IGNORE_ITEM_VIEW_TYPE keeps header holders out of the grid's recycler, so
            // convertView is not reused for them and each call below builds a fresh holder.
            return position < slots ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position - slots);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int slots = headerSlots();
            if (position >= slots) {
                return wrapped.getView(position - slots, convertView, parent);
            }
            // The row index picks the header and the column picks the cell. Example with 3
            // columns: position 4 gives header 4/3 = 1 and column 4%3 = 1, which is a blank
            // spacer.
            int cols = columns();
            View header = headers.get(position / cols);
            FrameLayout holder;
            if (position % cols == 0) {
                holder = new FullWidthLayout(getContext());
                // A view can have only one parent, so the header is detached from the holder built
                // on an earlier call before moving into this new one.
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                holder.addView(header);
            } else {
                // Empty cells of the header row, as tall as the header.
                holder = new FrameLayout(getContext());
                // The spacer takes the header's current height so the other cells of the row match
                // it; a header not yet laid out reports 0.
                holder.setMinimumHeight(header.getHeight());
            }
            return holder;
        }
    }
}
