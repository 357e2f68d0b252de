/*
 * Abstract base for fragments whose xian are drawn by a QinxianView rather than by buttons.
 * Subclasses name a layout and margin arrays. onCreateView passes those arrays to the view and
 * forwards each xian tap to the host's DialogListener. selectXian highlights the index in the view
 * and, for three layouts, scrolls so the selected xian is visible. The fragment must be attached
 * before taps, and its view must exist before selectXian.
 */
package com.zennerel.tuner.yueqifragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zennerel.tuner.QinxianView;
import com.zennerel.tuner.R;
import com.zennerel.tuner.DialogListener;

abstract public class HengxianYueqiFragmen extends BaseFragment {
    /**
     * Kept separate from the inherited callback field, which this class leaves null.
     */
    private DialogListener callback2;
    private ScrollView scrollView = null;

    private int scrollOffset = 0;
    private int totalHeight = 0;
    abstract int getLayoutId();
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callback2 = (DialogListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        totalHeight = 0;
        callback2 = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        qinxianView = view.findViewById(R.id.qinxianView);
        qinxianView.setLeftMargin(getLeftMargins());
        qinxianView.setLeftTopMargin(getLeftTopMargins());
        qinxianView.setRightTopMargin(getRightTopMargins());
        qinxianView.setQinzhenLeftMargin(getQinzhenLeftMargins());
        qinxianView.setOnXianClickListener(new QinxianView.onXianClickListener() {
            @Override
            public void xianClick(int index) {
                callback2.onDialogAction(index);
            }
        });

        return view;
    }

    public int[] getQinzhenLeftMargins() {
        return new int[15];
    }

    /**
     * These defaults, used unchanged by Lyre15Fragment, hold fifteen entries each.
     */
    public int[] getLeftMargins() {
        return new int[]{410,309,225,160,112,77,49,29,18,17,27,46,78,126,187};
    }

    public int[] getLeftTopMargins() {
        return new int[]{1663,1567,1472,1377,1283,1188,1092,998,902,806,713,617,522,427,333};
    }

    public int[] getRightTopMargins() {
        return new int[]{1627,1520,1413,1325,1231,1147,1070,1004,928,853,787,717,628,549,455};
    }

    @Override
    public void selectXian(int index){
        super.selectXian(index);
        qinxianView.setSelectedIndex(index);
        int layoutId = getLayoutId();
        // Only these three layouts scroll. Other layouts only update the selection in the view.
        if(layoutId == R.layout.fragment_guzheng || layoutId == R.layout.fragment_lyre15 || layoutId == R.layout.fragment_shouboqin) {
            // 滚动条可以滚动
            scrollView = getView().findViewById(R.id.myScrollView);
            // 更新滚动条和弦位置
            updateXianPosition(index);
        }
    }

    /***
     * 滚动使选中的弦进入可见区域
     */
    public void updateXianPosition(int index){
        // 一筝总长
        totalHeight = (int) (qinxianView.getY() + qinxianView.getHeight());
        Log.i("updateXianPosition","mScrollView.getScrollY() = "+scrollView.getScrollY());
        Log.i("updateXianPosition","totalHeight = "+totalHeight);

        // 一共有多少根弦的意义上的总长
        int qinxianSumHeight =  getRightTopMargins().length ;

        // 上面的距离
        float top = scrollView.getTop();
        // 下面的距离
        float bottom = scrollView.getBottom();
        // 滚动视图的可见高度
        int offset = Math.abs((int)(bottom - top));

        // 通过一筝总长和筝弦总长计算偏移量
        int one = totalHeight / qinxianSumHeight;
        // Splits totalHeight into equal bands, one per xian, with index 0 at the bottom. For
        // example, 15 xian and a totalHeight of 1500 give one=100, so index 0 spans 1400 to 1500
        // and index 14 spans 0 to 100.
        int upperborder = (qinxianSumHeight-(index+1)+1 ) * one;
        int lowerborder = (qinxianSumHeight-(index+1) ) * one;

        // If the band starts above the current scroll position, scroll so the band begins at the
        // top edge.
        if((lowerborder - scrollView.getScrollY())< 0){
            // 选中的弦在可见区域上方
            scrollView.setScrollY(lowerborder);
        }
        // If the band ends past the visible height, scroll so it ends at the bottom edge.
        if((upperborder - scrollView.getScrollY()) > offset){
            // 选中的弦在可见区域下方
            scrollView.setScrollY(upperborder - offset);
        }
    }
}
