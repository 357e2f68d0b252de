/*
 * Click handler that confirms the current instrument choice: it broadcasts the activity's
 * selectedInstrumentId as ALBUM_SELECTED with extra id, then closes the dialog.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Intent;
import android.view.View;

class SelectInstrumentClickListener implements View.OnClickListener {
	final PFNewTalksActivity activity;

	SelectInstrumentClickListener(PFNewTalksActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent("ALBUM_SELECTED");
		i.putExtra("id", activity.selectedInstrumentId);
		activity.sendBroadcast(i);
		activity.dismissDialog();
	}
}
