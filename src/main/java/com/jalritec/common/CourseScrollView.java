/*
 * Passes each scroll position change of a horizontal scroll view to one registered listener, along
 * with the view itself and the old and new offsets. There is a single listener slot, and null
 * means nothing is reported.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to an OnScrollListener.
 */
public class CourseScrollView extends HorizontalScrollView {

    private OnScrollListener scrollViewListener;

    public CourseScrollView(Context context) {
        super(context);
    }

    public CourseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CourseScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setScrollViewListener(OnScrollListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The scroll view's own handling runs first, so the listener sees the new offsets already
        // in place.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
