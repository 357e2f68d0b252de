/*
 * Stand-in for the niceapp tagview library (not served): a flowing list of tags made from strings,
 * each tag a view inflated from a layout the caller names, with click and check callbacks.
 */
package com.niceapp.lib.tagview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One tag: holds the view inflated for it and shows the tag's text in the first TextView of that
 * view. It can be checked; the checked state reaches the drawables of the view inside.
 */
public class TagView extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private TextView textView;

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the tag's view inside (null keeps what the tag holds already). */
    void setContent(View content) {
        if (content != null && content != this) {
            removeAllViews();
            addView(content);
        }
        textView = findTextView(this);
        if (textView == null) {
            textView = new TextView(getContext());
            addView(textView);
        }
        // The views between this tag and its text take this tag's state, so their selectors
        // follow pressed and checked.
        View view = textView;
        while (view != this && view != null) {
            view.setDuplicateParentStateEnabled(true);
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
    }

    TextView getTextView() {
        return textView;
    }

    /** The view whose background stands for the tag. */
    View getBackgroundView() {
        return getChildCount() == 1 && getChildAt(0) != textView ? getChildAt(0) : this;
    }

    public CharSequence getText() {
        return textView == null ? "" : textView.getText();
    }

    void setText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
