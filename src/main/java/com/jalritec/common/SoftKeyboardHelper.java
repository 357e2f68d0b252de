/*
 * Resizes a root view's layout height to match the part of the window left visible by the soft
 * keyboard, rerunning the check on each global layout pass.
 */
package com.jalritec.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardHelper {
    private View rootView;
    private FrameLayout.LayoutParams layoutParams;

    public static void initKeyboardHelper(Activity activity) {
        // currently a no-op
    }

    private ViewTreeObserver.OnGlobalLayoutListener mlayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            adjustLayoutForKeyboard();
        }
    };

    // 上次测得的可视高度
    private int lastVisibleHeight;

    /**
     * Acts only when the visible height has changed. For example, with a body of 2000 and a
     * visible height of 1200, 800 is hidden, which is more than 500, so the height becomes 1200. A
     * visible height of 1900 restores the full 2000.
     */
    final void adjustLayoutForKeyboard() {
        final int visibleHeight = getVisibleHeight();
        // 检测可视化范围巨光不变,部需要调整
        if (visibleHeight == this.lastVisibleHeight) {
            return;
        }
        // 计算到可视范围变化，说明键盘显示或者隐藏
        // 键盘弹起
        final int bodyHeight = rootView.getRootView().getHeight();
        final int preBodyHeight = bodyHeight - visibleHeight;

        if (preBodyHeight > bodyHeight / 4) {
            layoutParams.height = bodyHeight - preBodyHeight;
        } else {
            layoutParams.height = bodyHeight;
        }
        rootView.requestLayout();

        this.lastVisibleHeight = visibleHeight;
    }

    private int getVisibleHeight() {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
