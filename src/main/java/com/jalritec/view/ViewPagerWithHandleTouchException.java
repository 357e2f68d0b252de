/*
 * A ViewPager whose touch handling catches any Exception thrown by the base class, prints its
 * stack trace and reports the event as not intercepted or not handled.
 */
package com.jalritec.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerWithHandleTouchException extends ViewPager {

    public ViewPagerWithHandleTouchException(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerWithHandleTouchException(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            // On an exception ret stays false, so the event goes on to the children as if it were
            // not intercepted.
            ret = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            //忽略ViewPager触摸处理中抛出的异常
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            // Returning false here tells the parent the event was not consumed.
            ret = super.onTouchEvent(ev);
        } catch (Exception e) {
            //忽略ViewPager触摸处理中抛出的异常
            e.printStackTrace();
        }
        return ret;
    }
}
