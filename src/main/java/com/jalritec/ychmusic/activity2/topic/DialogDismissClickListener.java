/*
 * Another click handler that only calls PFNewTalksActivity.dismissDialog, closing its dialog when
 * one is open; the clicked view is ignored.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.view.View;

class DialogDismissClickListener implements View.OnClickListener {
	final PFNewTalksActivity activity;

	DialogDismissClickListener(PFNewTalksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dismissDialog();
	}
}
