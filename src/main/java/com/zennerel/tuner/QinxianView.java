/*
 * Custom ImageView that draws a fan of strings (fifteen with the default tables) from pegs on the
 * left to the right edge, highlights one, and reports which one the user taps. The constructor
 * reads XML flags and loads the drawables and default dp tables. onMeasure turns those tables into
 * per-string pixel endpoints for the current width. onDraw and the touch handler both read those
 * endpoint arrays, so neither works before the first measure pass. A tap selects the string whose
 * line lies closest vertically at the tap's x, notifies the listener and redraws.
 */
package com.zennerel.tuner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class QinxianView extends ImageView {
    private Paint linePaint;
    private Paint circlePaint;
    /**
     * Per-string pixel coordinates filled in onMeasure: the peg ring centre, the line's start and
     * end, and where the tuning-peg image sits. With the default tables, index 0 is the lowest
     * string.
     */
    private int[] pegCenterX;
    private int[] startX;
    private int[] endX;
    private int[] qinzhenX;
    private int[] pegCenterY;
    private int[] startY;
    private int[] endY;
    private int[] qinzhenY;

    /**
     * Layout tables in dp, one entry per string, halved after conversion in onMeasure. The setters
     * replace them but take effect only at the next measure pass, and each table needs at least as
     * many entries as leftTopMargins, which sets stringCount.
     */
    private int[] leftMargins;
    private int[] leftTopMargins;
    private int[] rightTopMargins;
    private int[] qinzhenLeftMargins;

    private Drawable qinzhenDrawable;
    private Drawable lyre15Drawable;
    private Drawable lyre7Drawable;
    private Drawable clickDrawable;

    private boolean hasQinzhen;
    private boolean isLyre15;
    private boolean isLyre7;
    private boolean hasQinkou;
    private int xianColor = 0xff977c69;
    private int topPadding;
    private int stringCount;
    private int selectedIndex;
    private onXianClickListener xianClickListener;

    public QinxianView(Context context) {
        this(context, null);
    }

    public QinxianView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public QinxianView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // This loop only visits attributes set in XML, so an omitted one leaves its field at its
        // initial value.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.QinxianView, defStyleAttr, 0);
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == R.styleable.QinxianView_xianColor) {
                xianColor = typedArray.getColor(attr, 0xff977c69);
            } else if (attr == R.styleable.QinxianView_hasQinkou) {
                hasQinkou = typedArray.getBoolean(attr, true);
            } else if (attr == R.styleable.QinxianView_hasQinzhen) {
                hasQinzhen = typedArray.getBoolean(attr, false);
            } else if (attr == R.styleable.QinxianView_isLyre15) {
                isLyre15 = typedArray.getBoolean(attr, false);
            } else if (attr == R.styleable.QinxianView_isLyre7) {
                isLyre7 = typedArray.getBoolean(attr, false);
            }
        }
        typedArray.recycle();
        // topPadding also shifts the line start right of the peg and is the peg ring radius, so
        // without a qinkou the ring has zero radius.
        topPadding = hasQinkou ? dpToPx(9) : 0;

        qinzhenDrawable = ContextCompat.getDrawable(context, R.drawable.pic_qinzhen);
        lyre15Drawable = ContextCompat.getDrawable(context, R.drawable.pic_lyre15_2);
        lyre7Drawable = ContextCompat.getDrawable(context, R.drawable.pic_lyre7);
        clickDrawable = ContextCompat.getDrawable(context, R.drawable.pic_click2);

        selectedIndex = 0;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(dpToPx(3));
        linePaint.setColor(xianColor);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(dpToPx(2));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));

        leftMargins = new int[] {410, 309, 225, 160, 112, 77, 49, 29, 18, 17, 27, 46, 78, 126, 187};
        leftTopMargins = new int[] {1663, 1567, 1472, 1377, 1283, 1188, 1092, 998, 902, 806, 713, 617, 522, 427, 333};
        rightTopMargins = new int[] {1627, 1520, 1413, 1325, 1231, 1147, 1070, 1004, 928, 853, 787, 717, 628, 549, 455};
        // Starts as all zeros, so tuning-peg images sit at x = 0 until setQinzhenLeftMargin
        // supplies positions.
        qinzhenLeftMargins = new int[leftTopMargins.length];
    }

    /**
     * Only the width comes from the parent, and the height is derived from string 0 plus 30dp. At
     * density 1 with topPadding 9, string 0 gets pegCenterX 410/2+9 = 214, startX 223, startY
     * (1663-299)/2+9 = 691 and endY (1627-299)/2 = 664, so the height is 691+30 = 721.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = View.MeasureSpec.getSize(widthMeasureSpec);

        stringCount = leftTopMargins.length;
        pegCenterX = new int[stringCount];
        startX = new int[stringCount];
        endX = new int[stringCount];
        qinzhenX = new int[stringCount];
        pegCenterY = new int[stringCount];
        startY = new int[stringCount];
        endY = new int[stringCount];
        qinzhenY = new int[stringCount];

        for (int i = 0; i < stringCount; i++) {
            pegCenterX[i] = dpToPx(leftMargins[i]) / 2 + topPadding;
            startX[i] = pegCenterX[i] + topPadding;
            endX[i] = w;
            qinzhenX[i] = dpToPx(qinzhenLeftMargins[i]) / 2;
            pegCenterY[i] = (dpToPx(leftTopMargins[i] - 299)) / 2 + topPadding;
            startY[i] = pegCenterY[i];
            endY[i] = dpToPx(rightTopMargins[i] - 299) / 2;
            qinzhenY[i] = endY[i];
        }

        int h = startY[0] > endY[0] ? startY[0] + dpToPx(30) : endY[0] + dpToPx(30);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The instrument image is drawn first and right-aligned, so strings and pegs paint over
        // it. If both flags are set, isLyre15 wins.
        if (isLyre15) {
            lyre15Drawable.setBounds(endX[0] - lyre15Drawable.getIntrinsicWidth(), dpToPx(123),
                    endX[0], dpToPx(123) + lyre15Drawable.getIntrinsicHeight());
            lyre15Drawable.draw(canvas);
        } else if (isLyre7) {
            lyre7Drawable.setBounds(endX[0] - lyre7Drawable.getIntrinsicWidth(), dpToPx(60),
                    endX[0], dpToPx(60) + lyre7Drawable.getIntrinsicHeight());
            lyre7Drawable.draw(canvas);
        }

        for (int i = 0; i < stringCount; i++) {
            if (hasQinzhen) {
                qinzhenDrawable.setBounds(qinzhenX[i], qinzhenY[i] - qinzhenDrawable.getIntrinsicHeight() / 2,
                        qinzhenX[i] + qinzhenDrawable.getIntrinsicWidth(), qinzhenY[i] + qinzhenDrawable.getIntrinsicHeight() / 2);
                qinzhenDrawable.draw(canvas);
            }
            if (i == selectedIndex) {
                canvas.save();

                // atan2 gives the string's angle. Rotating the canvas about the start point lets
                // the upright bounds below lie along the string, and save/restore keeps the
                // rotation out of later strings.
                float rotation = (float) Math.toDegrees(Math.atan2(endY[i] - startY[i], endX[i] - startX[i]));
                canvas.rotate(rotation, startX[i], startY[i]);
                clickDrawable.setBounds(startX[i], startY[i] - clickDrawable.getIntrinsicHeight() / 2,
                        startX[i] + endX[i], startY[i] + clickDrawable.getIntrinsicHeight() / 2);
                clickDrawable.draw(canvas);

                canvas.restore();
            } else {
                canvas.drawLine(startX[i], startY[i], endX[i], endY[i], linePaint);
            }
            // The ring is drawn after the line so it stays on top of the string's end.
            canvas.drawCircle(pegCenterX[i], pegCenterY[i], topPadding, circlePaint);
        }
    }

    /**
     * Returns true for every event so the view keeps receiving the gesture through ACTION_UP, and
     * only the release changes the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float factor;
            float upX = event.getX();
            float upY = event.getY();

            // pick the string whose line is nearest to the touch point at this x
            float avgLineY = (lineYAt(upX, stringCount - 1) + lineYAt(upX, stringCount - 2)) / 2;
            // The tests assume higher indices lie higher on screen, as with the default tables.
            // Each boundary is the midpoint between neighbouring lines at upX: a tap above the top
            // pair's midpoint selects the last string, and one below the bottom pair's selects
            // string 0.
            if (upY < avgLineY) {
                selectedIndex = stringCount - 1;
            } else if (upY > (lineYAt(upX, 0) + lineYAt(upX, 1)) / 2) {
                selectedIndex = 0;
            } else {
                // A middle string wins when the tap falls strictly between its midpoints with the
                // strings above and below. A tap exactly on a midpoint matches none and keeps the
                // previous selection.
                for (int i = 1; i < stringCount - 1; i++) {
                    factor = lineYAt(upX, i);
                    float toNextString = (lineYAt(upX, i + 1) + factor) / 2;
                    float baseY = (factor + lineYAt(upX, i - 1)) / 2;
                    if (upY > toNextString && upY < baseY) {
                        selectedIndex = i;
                        break;
                    }
                }
            }

            // The listener must be set before the first tap, since it is called without a null
            // check.
            xianClickListener.xianClick(selectedIndex);

            invalidate();
        }
        return true;
    }

    public void setLeftMargin(int[] leftMargins) {
        this.leftMargins = leftMargins;
    }

    public void setLeftTopMargin(int[] leftTopMargins) {
        this.leftTopMargins = leftTopMargins;
    }

    public void setRightTopMargin(int[] rightTopMargins) {
        this.rightTopMargins = rightTopMargins;
    }

    public void setQinzhenLeftMargin(int[] qinzhenLeftMargin) {
        this.qinzhenLeftMargins = qinzhenLeftMargin;
    }

    /**
     * Scales by the display density and truncates toward zero.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // y of the given string's line at the given x
    private float lineYAt(float x, int xianIndex) {
        // Float linear interpolation along the string. With start (100, 500), end (1100, 400) and
        // x = 600, this gives 500 * -100 / 1000 + 500 = 450.
        return (x - startX[xianIndex]) * (endY[xianIndex] - startY[xianIndex]) / (endX[xianIndex] - startX[xianIndex]) + startY[xianIndex];
    }

    public void setOnXianClickListener(onXianClickListener listener) {
        this.xianClickListener = listener;
    }

    /**
     * An index outside 0..stringCount-1 highlights nothing, so every string is drawn as a plain
     * line.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        invalidate();
    }

    /**
     * Receives the tapped index after selectedIndex is updated but before invalidate is called.
     */
    public interface onXianClickListener {
        void xianClick(int index);
    }
}
