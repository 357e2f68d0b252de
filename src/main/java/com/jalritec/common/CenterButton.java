/*
 * Draws the button's left drawable and its text as one block centred across the width. The
 * drawable, its padding and the text are measured, and the canvas is shifted before the normal
 * drawing runs; a button without a left drawable draws as usual.
 */
package com.jalritec.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button that draws its left drawable and text together in the middle, instead of the drawable at
 * the left edge.
 */
public class CenterButton extends AppCompatButton {

    public CenterButton(Context context) {
        super(context);
    }

    public CenterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        if (left != null) {
            float textWidth = getPaint().measureText(getText().toString());
            int drawableWidth = left.getIntrinsicWidth();
            // The width of the whole block: drawable, the gap the button keeps between drawable
            // and text, and the text.
            float bodyWidth = textWidth + drawableWidth + getCompoundDrawablePadding();
            canvas.save();
            // The normal drawing puts the drawable at the left padding, so the shift moves it to
            // where the block starts. With width 200, text 80, drawable 24, gap 8 and left padding
            // 10, the block is 112 wide and the shift is (200 - 112) / 2 - 10 = 34. Nothing is
            // shifted vertically.
            canvas.translate((getWidth() - bodyWidth) / 2 - getPaddingLeft(), 0);
            super.onDraw(canvas);
            // Undoes the shift, so anything drawn on the canvas afterwards is not offset.
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
