/*
 * Supplies the guqin layout and seven-entry margin arrays. The left margins are all zero, while
 * the inherited qinzhen margins array keeps fifteen zeros.
 */
package com.zennerel.tuner.yueqifragments;

import com.zennerel.tuner.R;

public class GuqinFragment extends HengxianYueqiFragmen {


    @Override
    int getLayoutId() {
        return R.layout.fragment_guqin;
    }

    @Override
    public int[] getLeftMargins() {
        return new int[]{0,0,0,0,0,0,0};
    }

    @Override
    public int[] getLeftTopMargins() {
        return new int[]{863,778,697,629,554,475,392};
    }

    @Override
    public int[] getRightTopMargins() {
        return new int[]{915,821,725,629,532,437,340};
    }
}
