/*
 * A ListView that measures itself to the full height of all its rows, so it never scrolls by
 * itself and can sit inside a scrolling parent.
 */
package com.jalritec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewCanNotScroll extends ListView {

    public ListViewCanNotScroll(Context context) {
        super(context);
    }

    public ListViewCanNotScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCanNotScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
        // size it can hold, and AT_MOST with it lets the list report every row's height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
