/*
 * Draws the view's text itself as a centred StaticLayout built from the current text size, text
 * colour and view width, and replaces TextView's own drawing with that layout.
 */
package com.jalritec.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CenterTextView extends TextView {

    private StaticLayout layout;
    private TextPaint paint;

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout is built from getWidth(), so it can only be built once the new width is
        // known. prepareLayout is called only from here, so text or colour set later show up after
        // the next size change.
        prepareLayout();
    }

    private void prepareLayout() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getTextSize());

        paint.setColor(getCurrentTextColor());
        layout = new StaticLayout(getText(), paint, getWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the prepared layout is painted, starting at the
        // canvas origin with no padding offset.
        layout.draw(canvas);
    }

}
