/*
 * A NestedScrollView that takes over a touch gesture once the finger has moved vertically more
 * than the touch slop, so vertical drags scroll this view instead of staying with its children.
 * The down position is saved on ACTION_DOWN and compared on each later ACTION_MOVE seen during
 * interception.
 */
package com.jalritec.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 纵向滑动距离超过touchSlop时拦截触摸事件，由ScrollView自身处理滑动。
 */
public class ScrollViewInterceptScrollEvent extends NestedScrollView {

    private int downX;
    private int downY;
    /**
     * Device-scaled minimum move in pixels before a drag counts as a scroll; every constructor
     * reads it from ViewConfiguration.
     */
    private int touchSlop;

    public ScrollViewInterceptScrollEvent(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollViewInterceptScrollEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollViewInterceptScrollEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) event.getRawY();
                // Only vertical distance on raw screen coordinates is checked; e.g. with a slop of
                // 8, a move from y=100 to y=109 intercepts, but one to y=108 does not.
                if (Math.abs(moveY - downY) > touchSlop) {
                    return true;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
