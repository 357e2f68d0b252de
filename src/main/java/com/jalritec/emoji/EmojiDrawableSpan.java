/*
 * Span that shows a drawable resource inside text as a size-by-size square, loading it on the
 * first request and reusing it for later draws.
 */
package com.jalritec.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class EmojiDrawableSpan extends DynamicDrawableSpan {
    private final Context context;
    private final int resId;
    private final int size;
    private Drawable drawable;

    public EmojiDrawableSpan(Context context, int resId, int size) {
        this.context = context;
        this.resId = resId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        // Loading happens only once; if it throws, the field stays null, null is returned and the
        // next call tries again.
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resId);
                drawable.setBounds(0, 0, size, size);
            } catch (Exception e) {
                // swallow
            }
        }
        return drawable;
    }
}
