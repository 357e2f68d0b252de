/*
 * Stand-in for readystatesoftware's Android-ViewBadger (not served): a small round label (a count,
 * or a dot when its text is empty) shown at the top right corner of a target view. A badge made
 * for a target is drawn in the target's overlay, so the target's layout is left as it is; a badge
 * placed in a layout is an ordinary text view that shows and hides itself.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BadgeView extends TextView {
    private static final int DEFAULT_COLOR = Color.parseColor("#ff3b30");

    private View target;
    private boolean shown;
    private int horizontalMargin;
    private int verticalMargin;
    private final GradientDrawable background = new GradientDrawable();

    /** Draws this badge over the target, at its top right corner less the margins. */
    private final Drawable overlay = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            if (!shown || target == null) {
                return;
            }
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measure(spec, spec);
            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            canvas.save();
            canvas.translate(target.getWidth() - getMeasuredWidth() - horizontalMargin, verticalMargin);
            BadgeView.this.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    public BadgeView(Context context) {
        this(context, (AttributeSet) null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        if (attrs == null) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
        setGravity(Gravity.CENTER);
        setSingleLine();
        background.setColor(DEFAULT_COLOR);
        background.setCornerRadius(dp(10));
        setBackground(background);
        int padding = dp(4);
        setPadding(padding, 0, padding, 0);
        fitText();
    }

    /** A badge for the top right corner of target; it stays hidden until shown. */
    public BadgeView(Context context, View target) {
        this(context, (AttributeSet) null);
        this.target = target;
        // measured and laid out in the overlay, outside any parent: its own size is its text's
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        target.getOverlay().add(overlay);
        overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                overlay.setBounds(0, 0, right - left, bottom - top);
                v.invalidate();
            }
        });
    }

    /** The label; an empty label shows a plain dot. */
    public void setTextStr(String text) {
        setText(text);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        fitText();
        if (target != null) {
            target.invalidate();
        }
    }

    public void setBadgeMargin(int margin) {
        setBadgeMargin(margin, margin);
    }

    /** Distance from the target's right edge and from its top edge, in pixels. */
    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        if (target != null) {
            target.invalidate();
        }
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
        if (target != null) {
            target.invalidate();
        }
    }

    public void show() {
        shown = true;
        if (target != null) {
            target.invalidate();
        } else {
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        shown = false;
        if (target != null) {
            target.invalidate();
        } else {
            setVisibility(GONE);
        }
    }

    /** A badge on a target counts as shown while it is shown and the target is on screen. */
    @Override
    public boolean isShown() {
        return target != null ? shown && target.isShown() : super.isShown();
    }

    private void fitText() {
        if (background == null) {
            // setText runs from TextView's constructor before this view's fields are set.
            return;
        }
        boolean dot = TextUtils.isEmpty(getText());
        int size = dot ? dp(8) : dp(16);
        setMinWidth(size);
        setMinHeight(size);
        setMaxHeight(dot ? size : Integer.MAX_VALUE);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
