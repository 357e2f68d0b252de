package com.jalritec.ychmusic.activity;

import android.view.View;

class WorkHintClickListener implements View.OnClickListener {

    final PFDiscoveryFragment this$0;

    WorkHintClickListener(PFDiscoveryFragment flag) {
        this$0 = flag;
    }

    /**
     * Hides the work hint and stores that it stays hidden.
     */
    public void onClick(View view) {
        this$0.hideWorkHint();
    }
}
