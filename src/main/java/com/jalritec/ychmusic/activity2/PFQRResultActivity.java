/*
 * Displays the string passed in the launch intent in a text view under a header whose left button
 * closes the screen.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFQRResultActivity extends BaseActivity implements PFHeader.PFHeaderListener{
	private PFHeader header = null;
	private TextView resultView = null;
	private String result = "";
	public static Intent createIntent(Context c, String result) {
		Intent intent = new Intent(c, PFQRResultActivity.class);
		intent.putExtra("result", result);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initViews, which shows it; if the extra is missing, result is null and the
		// text view shows nothing.
		result = getIntent().getStringExtra("result");
		setContentView(R.layout.activity_qrresult);
		initViews();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.publish_work_header);
		header.setDefaultTitle("扫描结果", "");
		header.getmRightBtn().setVisibility(View.GONE);
		// The header listener is set here because initEvents is empty and onCreate never calls it.
		header.setListener(this);
		resultView = (TextView)findViewById(R.id.result);
		resultView.setText(result);
	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}
}
