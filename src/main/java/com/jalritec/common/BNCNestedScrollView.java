/*
 * NestedScrollView with no added behaviour; the shorter constructors chain to the three-argument
 * one with a null attribute set and zero default style.
 */
package com.jalritec.common;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class BNCNestedScrollView extends NestedScrollView {

    public BNCNestedScrollView(Context context) {
        this(context, null);
    }

    public BNCNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BNCNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
