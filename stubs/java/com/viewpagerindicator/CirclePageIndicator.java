/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator (served only as an apklib, which this
 * build cannot use): a row of small circles, one per page of a ViewPager, with the page showing
 * filled. It passes the pager's page events on to a listener set on it.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * There is no touch handling, so taps and drags do not change the page, unlike the library's
 * indicator.
 */
public class CirclePageIndicator extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        // Scroll offsets are only passed on; unlike the library's indicator, whose filled circle
        // slides with the scroll, the fill here moves only when onPageSelected fires.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
            if (listener != null) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius and colours are fixed; XML attributes are not read, unlike the library, which
        // takes them from the layout.
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.rgb(0x99, 0x99, 0x99));
    }

    /** Follows the given pager, one circle per page. */
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(pageListener);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    /** Hears the pager's page events through this indicator. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = radius * 4;
        float total = (count - 1) * step;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }
}
