/*
 * A TextView whose setText swaps null for an empty string and passes any other text, with its
 * buffer type, on unchanged.
 */
package com.jalritec.common;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that ignores null text instead of showing nothing (used for headers' subtitles).
 */
public class HandyTextView extends AppCompatTextView {

    public HandyTextView(Context context) {
        super(context);
    }

    public HandyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's one-argument setText(CharSequence) delegates to this overload, so that call
        // is covered too.
        super.setText(text == null ? "" : text, type);
    }
}
