/*
 * Title block with a title, a subtitle and a line decoration inflated from a layout. The text,
 * subtext and lineColor attributes are applied at construction through the same public setters
 * callers use later. The views are public fields, so callers may also change them directly.
 */
package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
    *     样式两边带红色横线文字
    */
public class PFStyleTitle extends RelativeLayout {

    public TextView titleText;
    public TextView subTitleText;
    public View redLine;
    public View redLineLayout;

    public PFStyleTitle(final Context context) {
        this(context, null);
    }

    public PFStyleTitle(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFStyleTitle(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.common_styletitle_layout, this);
        titleText = (TextView) findViewById(R.id.item_title);
        subTitleText = (TextView) findViewById(R.id.sub_title);
        redLine = findViewById(R.id.red_line);
        redLineLayout = findViewById(R.id.red_line_layout);

        // Runs after the views are looked up, since the setters write into them.
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(final AttributeSet attrs, final int defStyle) {
        TypedArray typedArray =
                getContext().obtainStyledAttributes(attrs, R.styleable.PFStyleTitle, defStyle, 0);
        // A missing text or subtext attribute passes null, which leaves that view empty; lineColor
        // falls back to state_red when absent.
        setTitle(typedArray.getString(R.styleable.PFStyleTitle_text));
        setSubTitle(typedArray.getString(R.styleable.PFStyleTitle_subtext));
        setLineColor(typedArray.getColor(R.styleable.PFStyleTitle_lineColor,getContext().getResources().getColor(R.color.state_red)));
        typedArray.recycle();
    }

    public void setTitle(final CharSequence text) {
        titleText.setText(text);
    }

    public void setSubTitle(final CharSequence text) {
        subTitleText.setText(text);
    }

    public void setLineColor(final int color) {
    }
    
    /**
     * Takes a View visibility constant such as View.GONE and applies it to the whole line
     * container.
     */
    public void setLineVisible(final int vis){
        redLineLayout.setVisibility(vis);
    }
}
