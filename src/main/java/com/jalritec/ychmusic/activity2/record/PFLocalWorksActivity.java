/*
 * Lists the names of works from the PFWork content provider in a plain one-line list, sorted by
 * NAME. The rows shown are those of the logged-in user plus those stored with USER_ID 0.
 */
package com.jalritec.ychmusic.activity2.record;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.dao.PFWork;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFLocalWorksActivity extends BaseActivity {

	private ListView workList;
	private SimpleCursorAdapter cursorAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_pflocal_works);
		
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		workList = (ListView) findViewById(R.id.work_list);
	}

	@Override
	protected void initEvents() {
		
		// managedQuery ties the cursor's lifecycle to this activity, so it is not closed here.
		Cursor cursor = managedQuery(PFWork.Work.CONTENT_URI, 
				null, "USER_ID=" + AccountInfoManager.sharedManager().loginUserId() 
					+ " or USER_ID=0", null, "NAME");
		
		// Only one target view is given, so only the first column, NAME, is shown; WAV_PATH and
		// XML_PATH are bound to nothing.
		cursorAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, 
				cursor, new String[]{"NAME", "WAV_PATH", "XML_PATH"}, 
				new int[]{android.R.id.text1}, 0);
		
		workList.setAdapter(cursorAdapter);
	}
}
