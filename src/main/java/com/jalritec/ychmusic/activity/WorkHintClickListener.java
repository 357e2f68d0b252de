/*
 * Click listener that hides the work hint on the given screen by calling its hideWorkHint method.
 */
package com.jalritec.ychmusic.activity;

import android.view.View;

class WorkHintClickListener implements View.OnClickListener {

    final PFDiscoveryFragment discoveryFragment;

    WorkHintClickListener(PFDiscoveryFragment fragment) {
        discoveryFragment = fragment;
    }

    public void onClick(View view) {
        discoveryFragment.hideWorkHint();
    }
}
