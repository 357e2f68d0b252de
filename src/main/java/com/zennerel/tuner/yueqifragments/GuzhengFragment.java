/*
 * Supplies the guzheng layout and margin arrays of 21 entries, each built arithmetically. The left
 * and right top margins share one formula.
 */
package com.zennerel.tuner.yueqifragments;

import com.zennerel.tuner.R;

public class GuzhengFragment extends HengxianYueqiFragmen {

    @Override
    int getLayoutId() {
        return R.layout.fragment_guzheng;
    }

    @Override
    public int[] getQinzhenLeftMargins() {
        int[] arr = new int[21];
        for(int i = 0; i < 21;i++){
            // Steps left by 24 per entry, so i=0 gives 519 and i=20 gives 39.
            arr[i] = 519 - 24 * i;
        }
        return arr;
    }

    @Override
    public int[] getLeftMargins() {
        int[] arr = new int[21];
        return arr;
    }

    @Override
    public int[] getLeftTopMargins() {
        // 固定差90
        return computeTopMargins();
    }

    @Override
    public int[] getRightTopMargins() {
        // 固定差90
        return computeTopMargins();
    }

    private int[] computeTopMargins(){
        int[] arr = new int[21];
        for(int i = 0; i < 21;i++){
            // Steps by 90, so i=0 gives 2133 and i=20 gives 333.
            arr[i] = 2133 - 90 * i;
        }
        return arr;
    }
}
