/*
 * Stand-in for the niceapp tagview library (not served): a flowing list of tags made from strings,
 * each tag a view inflated from a layout the caller names, with click and check callbacks.
 */
package com.niceapp.lib.tagview.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Lays its tags out in rows, starting a new row where the next tag no longer fits. */
public class TagListView extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(TagView tagView, Tag tag);
    }

    public interface OnTagCheckedChangedListener {
        void onTagCheckedChanged(TagView tagView, Tag tag);
    }

    private int tagViewLayoutRes;
    private int tagViewBackgroundRes;
    private int tagViewTextColorRes;
    private OnTagClickListener onTagClickListener;
    private OnTagCheckedChangedListener onTagCheckedChangedListener;
    private final int spacing;

    public TagListView(Context context) {
        this(context, null);
    }

    public TagListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    /** The layout each tag is inflated from; its first TextView shows the tag's text. */
    public void setTagViewLayoutRes(int layoutRes) {
        this.tagViewLayoutRes = layoutRes;
    }

    /** A background (e.g. a selector with a checked state) for each tag. */
    public void setTagViewBackgroundRes(int backgroundRes) {
        this.tagViewBackgroundRes = backgroundRes;
    }

    /** A text colour (or colour state list) for each tag. */
    public void setTagViewTextColorRes(int colorRes) {
        this.tagViewTextColorRes = colorRes;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.onTagClickListener = listener;
    }

    public void setOnTagCheckedChangedListener(OnTagCheckedChangedListener listener) {
        this.onTagCheckedChangedListener = listener;
    }

    /** Shows one tag per part of text between separators (empty parts are left out). */
    public void setString(String text, String separator) {
        List<String> titles = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (String part : TextUtils.split(text, java.util.regex.Pattern.quote(separator))) {
                if (!TextUtils.isEmpty(part.trim())) {
                    titles.add(part.trim());
                }
            }
        }
        setTags(titles.toArray(new String[titles.size()]), false);
    }

    /** Shows one tag per string. */
    public void setString(String[] titles) {
        setTags(titles, false);
    }

    /** Shows one tag per string; checkable tags turn checked and back when tapped. */
    public void setString(String[] titles, boolean checkable) {
        setTags(titles, checkable);
    }

    private void setTags(String[] titles, final boolean checkable) {
        removeAllViews();
        if (titles == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < titles.length; i++) {
            final Tag tag = new Tag(i);
            View content = null;
            if (tagViewLayoutRes != 0) {
                content = inflater.inflate(tagViewLayoutRes, this, false);
            } else {
                TextView text = new TextView(getContext());
                text.setPadding(spacing * 2, spacing, spacing * 2, spacing);
                content = text;
            }
            final TagView tagView;
            if (content instanceof TagView) {
                tagView = (TagView) content;
                tagView.setContent(null);
            } else {
                tagView = new TagView(getContext());
                tagView.setContent(content);
            }
            tagView.setText(titles[i]);
            if (tagViewBackgroundRes != 0) {
                tagView.getBackgroundView().setBackgroundResource(tagViewBackgroundRes);
            }
            if (tagViewTextColorRes != 0) {
                tagView.getTextView().setTextColor(getResources().getColorStateList(tagViewTextColorRes));
            }
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkable) {
                        tagView.toggle();
                        if (onTagCheckedChangedListener != null) {
                            onTagCheckedChangedListener.onTagCheckedChanged(tagView, tag);
                        }
                    }
                    if (onTagClickListener != null) {
                        onTagClickListener.onTagClick(tagView, tag);
                    }
                }
            });
            MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, spacing, spacing);
            addView(tagView, params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                totalHeight += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        usedWidth = Math.max(usedWidth, rowWidth);
        totalHeight += rowHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
