package com.jalritec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A list that slides over the content behind it like a drawer. It starts half open (its top at
 * half this view's height); dragging it up while it is scrolled to the top opens it fully, dragging
 * it down closes it back to half. The list itself is reached through getmInnerContainer().
 */
public class DrawerListView extends FrameLayout {

    private final ListView mInnerContainer;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;
    private boolean drawerMoved;

    public DrawerListView(Context context) {
        this(context, null);
    }

    public DrawerListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mInnerContainer = new ListView(context);
        mInnerContainer.setVerticalScrollBarEnabled(false);
        addView(mInnerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getmInnerContainer() {
        return mInnerContainer;
    }

    /** Offset of the list when the drawer is closed (half open). */
    private float closedOffset() {
        return getHeight() / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!drawerMoved) {
            mInnerContainer.setTranslationY(closedOffset());
        }
    }

    /** Back to the starting, half open position. */
    public void resetDrawer() {
        drawerMoved = false;
        mInnerContainer.animate().translationY(closedOffset()).setDuration(200).start();
    }

    private boolean listAtTop() {
        return mInnerContainer.getChildCount() == 0
                || (mInnerContainer.getFirstVisiblePosition() == 0
                && mInnerContainer.getChildAt(0).getTop() >= mInnerContainer.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = false;
                // Touches above the list go to the content behind it.
                if (ev.getY() < mInnerContainer.getTranslationY()) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                float offset = mInnerContainer.getTranslationY();
                boolean open = offset <= 0;
                if (Math.abs(dy) > touchSlop && ((!open && dy < 0) || (dy > 0 && listAtTop() && offset < closedOffset()))) {
                    dragging = true;
                    lastY = ev.getY();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() >= mInnerContainer.getTranslationY()
                    || super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float offset = mInnerContainer.getTranslationY() + ev.getY() - lastY;
                offset = Math.max(0, Math.min(closedOffset(), offset));
                mInnerContainer.setTranslationY(offset);
                drawerMoved = true;
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float target = mInnerContainer.getTranslationY() < closedOffset() / 2 ? 0 : closedOffset();
                mInnerContainer.animate().translationY(target).setDuration(200).start();
                return true;
        }
        return true;
    }
}
