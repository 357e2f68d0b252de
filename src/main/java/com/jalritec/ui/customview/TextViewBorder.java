/*
 * A TextView that strokes a thin rounded rectangle in a colour taken from the TextViewBorder
 * styleable attributes and then draws its text over it. The colour can later be replaced through
 * setBorderColor.
 */
package com.jalritec.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class TextViewBorder extends TextView {
    private int borderColor;
    private Paint borderPaint;

    public TextViewBorder(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextViewBorder, 0, 0);

        try {
            // Read as a plain integer, so the attribute is used as a raw ARGB value. When it is
            // absent the colour is 0, which is fully transparent.
            borderColor = a.getInteger(R.styleable.TextViewBorder_borderColor, 0);
        } finally {
            a.recycle();
        }

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setAntiAlias(true);
    }

    // Draws the rounded border around the text; nothing is drawn when the text is empty
    @Override
    protected void onDraw(Canvas canvas) {
        if(getText().toString().length() == 0){
            return;
        }
        // The colour is applied on every draw, so a value from setBorderColor takes effect on the
        // next frame.
        borderPaint.setColor(borderColor);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Inset by 1 horizontally and 2 vertically so the 2-pixel stroke stays inside the view.
        // For a 100x40 view the rectangle runs from (1,2) to (99,38), with a corner radius of 5.
        canvas.drawRoundRect(new RectF(1, 2, width - 1, height - 2), 5, 5, borderPaint);
        // Text is drawn after the border so it sits on top of it.
        super.onDraw(canvas);
    }

    public int getBordderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        // invalidate() redraws with the new colour, and requestLayout() also asks for a new
        // measure pass.
        invalidate();
        requestLayout();
    }

}
