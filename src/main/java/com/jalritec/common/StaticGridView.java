/*
 * GridView that lays out every row at full height instead of scrolling, and picks its column count
 * and width from how many items it has.
 */
package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class StaticGridView extends GridView {
    public StaticGridView(Context context) {
        super(context);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Size bits cannot hold Integer.MAX_VALUE, so it is shifted by two. An AT_MOST spec with this
     * near-unlimited size makes the grid measure the full height of all its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * One item gives 1 column, two or four give 2, and any other count (0 included) gives 3. The
     * view must already have layout params, since their width is written directly.
     */
    public void setAutoFitColumes(Activity activity, int itemSize, int width,
            int height, int deviation) {
        int allocate_cols;
        switch (itemSize) {
            case 1:
                allocate_cols = 1;
                break;
            case 2:
                allocate_cols = 2;
                break;
            case 4:
                allocate_cols = 2;
                break;
            default:
                allocate_cols = 3;
                break;
        }
        // Width is half the display width, scaled down for tall images above a 0.33 ratio. For
        // example, a 600x900 image on a 1080 px display gives 540 × 0.667 = 360.
        if (allocate_cols == 1) {
            if (width == 0 || height == 0) {
                width = activity.getWindowManager().getDefaultDisplay()
                        .getWidth() / 2;
            } else if (width < height) {
                if (width * (1.0f / height) > 0.33f) {
                    width = (int) (activity.getWindowManager()
                            .getDefaultDisplay().getWidth() / 2 * (width / (height * 1.0f)));
                } else {
                    width = activity.getWindowManager().getDefaultDisplay()
                            .getWidth() / 2;
                }

            } else {
                if (height * (1.0f / width) < 0.33f) {
                    width = activity.getWindowManager().getDefaultDisplay()
                            .getWidth() / 2;
                } else {
                    width = activity.getWindowManager().getDefaultDisplay()
                            .getWidth() / 2;
                }
            }
            getLayoutParams().width = width;
        } else if (allocate_cols == 2) {
            // For example, span 1080 and deviation 30 give itemWidth 350, so the width is 1080 −
            // 350 − 30 = 700.
            int span = activity.getWindowManager().getDefaultDisplay()
                    .getWidth();
            int itemWidth = (span - deviation) / 3;
            getLayoutParams().width = span - itemWidth - deviation;
        } else {
            getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        }
        setNumColumns(allocate_cols);
    }
}
