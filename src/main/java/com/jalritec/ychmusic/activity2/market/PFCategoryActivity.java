/*
 * Shows the items of one category, reusing the paged list of PFConvertActivity and hiding two of
 * its header views. createIntent stores the category id as the "id" extra, and refreshItems reads
 * it back to build each page request.
 */
package com.jalritec.ychmusic.activity2.market;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;

public class PFCategoryActivity extends PFConvertActivity {

	public static Intent createIntent(Context context, int id) {
		Intent intent = new Intent(context, PFCategoryActivity.class);
		intent.putExtra("id", id);
		
		return intent;
	}
	
	@Override
	protected void refreshItems() {
		
		int id = getIntent().getIntExtra("id", 0);
		// Requests the page after the current one: with pageIndex 0 it asks for page 1.
		String url = PFInterface.itemCategoryUrl(id, virtualBeans.pageIndex + 1, virtualBeans.pageSize, virtualBeans.firstLoadTime);
		
		if(!TextUtils.isEmpty(attach)) {
			// Extra query text is joined with "&": url "…?a=1" and attach "b=2" give "…?a=1&b=2".
			url = String.format("%s&%s", url, attach);
		}
		
		putNetworkTask(RoboSpiceManager.getInstance()
				.startGetRequest(this, url, 74, "freshRequestTag", 0, this));
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		headerView.findViewById(R.id.all_item).setVisibility(View.GONE);
		headerView.findViewById(R.id.line_h).setVisibility(View.GONE);
	}
}
