/*
 * Stand-in for the timqi SectorProgressView library (not served): a round progress view that
 * fills a pie sector, clockwise from the top, for the percentage set.
 */
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SectorProgressView extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent;

    public SectorProgressView(Context context) {
        this(context, null);
    }

    /**
     * Layout attributes are ignored: the colours are fixed and the sector always starts at the
     * top, where the library reads bgColor, fgColor and startAngle.
     */
    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(Color.argb(0x66, 0xff, 0xff, 0xff));
        frontPaint.setColor(Color.argb(0xcc, 0xff, 0xff, 0xff));
    }

    /** The share done, from 0 to 100. */
    public void setPercent(float percent) {
        this.percent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2f;
        float top = getPaddingTop() + (height - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, true, backPaint);
        canvas.drawArc(oval, -90, percent * 3.6f, true, frontPaint);
    }
}
