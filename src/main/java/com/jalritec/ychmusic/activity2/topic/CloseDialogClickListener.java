/*
 * Click handler that closes PFNewTalksActivity's dialog through dismissDialog, which does nothing
 * when no dialog is showing.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.view.View;

class CloseDialogClickListener implements View.OnClickListener {
	final PFNewTalksActivity activity;

	CloseDialogClickListener(PFNewTalksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dismissDialog();
	}
}
