/*
 * Supplies the lyre7 layout and seven-entry left and top margins, while the inherited qinzhen
 * margins stay fifteen zeros. selectXian does not scroll for this layout.
 */
package com.zennerel.tuner.yueqifragments;

import com.zennerel.tuner.R;

public class Lyre7Fragment extends  HengxianYueqiFragmen{
    @Override
    int getLayoutId() {
        return R.layout.fragment_lyre7;
    }

    @Override
    public int[] getLeftMargins() {
        return new int[]{173,119,83,69,74,101,142};
    }

    @Override
    public int[] getLeftTopMargins() {
        return new int[]{946,863,774,684,591,499,403};
    }

    @Override
    public int[] getRightTopMargins() {
        return new int[]{924,845,775,704,639,558,488};
    }
}
