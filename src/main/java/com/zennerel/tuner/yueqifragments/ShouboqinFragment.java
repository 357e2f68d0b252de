/*
 * Supplies the shouboqin layout with fifteen-entry margins built arithmetically. The base class
 * scrolls for this layout.
 */
package com.zennerel.tuner.yueqifragments;

import com.zennerel.tuner.R;

public class ShouboqinFragment extends HengxianYueqiFragmen {

    @Override
    int getLayoutId() {
        return R.layout.fragment_shouboqin;
    }


    @Override
    public int[] getLeftMargins() {
        int[] arr = new int[15];
        for(int i = 0; i < 15;i++){
            // Gives 21, 30 and so on up to 147 at i=14.
            arr[i] = 21 + 9 * i;
        }
        return arr;
    }

    @Override
    public int[] getRightTopMargins() {
        int[] arr = new int[15];
        for(int i = 0; i < 15;i++){
            arr[i] = 1611 - 90 * i;
        }
        return arr;
    }

    @Override
    public int[] getLeftTopMargins() {
        int[] arr = new int[15];
        for(int i = 0; i < 15;i++){
            // Steps down by 90 like the right top margins but starts 18 lower, so i=0 gives 1593
            // against 1611.
            arr[i] = 1593 - 90 * i;
        }
        return arr;
    }

    @Override
    public int[] getQinzhenLeftMargins() {
        return new int[15];
    }

}
