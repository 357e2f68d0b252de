/*
 * Swipe-to-refresh layout tinted with one red colour in all four scheme slots. It can show its
 * spinner from code and only intercepts touches that move at least as far vertically as
 * horizontally. Horizontal drags are left to child views. The down position stored on ACTION_DOWN
 * is what each later move is measured against.
 */
package com.jalritec.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalritec.ychmusic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AutoSwipeRefreshLayout extends SwipeRefreshLayout{
	private float mDownPosX = 0;
	private float mDownPosY = 0;

    public AutoSwipeRefreshLayout(Context context) {
    	super(context);
    	this.setColorSchemeResources(R.color.state_red, R.color.state_red,  R.color.state_red,  R.color.state_red);
    }

    public AutoSwipeRefreshLayout(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.setColorSchemeResources(R.color.state_red, R.color.state_red,  R.color.state_red,  R.color.state_red);
    }

    /**
     * Reaches the private circle view and the private two-flag setRefreshing overload by
     * reflection, passing true for both flags. If the field or method can't be found or invoked,
     * the exception is printed and no refresh starts.
     */
    public void autoRefresh() {
    	try {
    		Field mCircleViewField = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
    		mCircleViewField.setAccessible(true);
    		View mCircleView = (View) mCircleViewField.get(this);
    		mCircleView.setVisibility(View.VISIBLE);
    		Method setRefreshingMethod = SwipeRefreshLayout.class.getDeclaredMethod("setRefreshing", boolean.class, boolean.class);
    		setRefreshingMethod.setAccessible(true);
    		setRefreshingMethod.invoke(this, true, true);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	float curX = ev.getX();
    	float curY = ev.getY();
    	boolean yIntercept = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	yIntercept = true;
            	mDownPosX = curX;
            	mDownPosY = curY;
                break;

            case MotionEvent.ACTION_MOVE:
            	float deltaX = Math.abs(curX - mDownPosX);
            	float deltaY = Math.abs(curY - mDownPosY);

            	// Equal movement counts as vertical. Down at (0,0) and move to (30,10) gives
            	// deltaX 30 > deltaY 10, so the move is not intercepted.
            	if(deltaX <= (deltaY)) {
            		yIntercept = true;
            	} else {
            		yIntercept = false;
            	}
                break;

            case MotionEvent.ACTION_UP:
            	mDownPosX = 0;
            	mDownPosY = 0;
            	break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }

        // When yIntercept is false, super is not called at all, so the refresh gesture never sees
        // that horizontal move.
        return yIntercept && super.onInterceptTouchEvent(ev);
    }

}
