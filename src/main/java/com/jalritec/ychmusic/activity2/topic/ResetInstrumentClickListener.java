/*
 * Click handler that resets the activity's selectedInstrumentId to 0, broadcasts that value as
 * ALBUM_SELECTED with extra id, then closes the dialog.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Intent;
import android.view.View;

class ResetInstrumentClickListener implements View.OnClickListener {
	final PFNewTalksActivity activity;

	ResetInstrumentClickListener(PFNewTalksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.selectedInstrumentId = 0;
		Intent i = new Intent("ALBUM_SELECTED");
		i.putExtra("id", activity.selectedInstrumentId);
		activity.sendBroadcast(i);
		activity.dismissDialog();
	}
}
