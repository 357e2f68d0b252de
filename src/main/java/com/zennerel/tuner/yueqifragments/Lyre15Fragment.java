/*
 * Supplies only the lyre15 layout and uses the fifteen-entry default margins.
 */
package com.zennerel.tuner.yueqifragments;

import com.zennerel.tuner.R;

public class Lyre15Fragment extends HengxianYueqiFragmen {
    @Override
    int getLayoutId() {
        return R.layout.fragment_lyre15;
    }

}
