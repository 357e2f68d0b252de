/*
 * Edits up to five tags in a token view. The view is pre-filled from the space-separated "value"
 * extra, and the result is returned as one space-joined string when the header's left button or
 * the back key is pressed.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class InputTagsActivity extends BaseActivity implements
		PFHeader.PFHeaderListener {

	private PFHeader header;
	private ContactsCompletionView tagsView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_tags);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		this.header = (PFHeader) findViewById(R.id.chatlist_header);

		this.header.getmRightBtn().setVisibility(View.GONE);
		this.header.setDefaultTitle("擅长标签", "");
		this.header.setListener(this);

		tagsView = (ContactsCompletionView) this.findViewById(R.id.editText);

	}

	@Override
	protected void initEvents() {
		// When the incoming value already holds more than five space-separated words, no token
		// limit is set and a toast warns instead. The five-tag rule is then enforced when leaving.
		boolean bTag = true;
		if (getIntent().hasExtra("value")) {
			String val = getIntent().getExtras().getString("value", "");
			tagsView.setString(val," ");
			if(val.split(" ").length > 5)
				bTag = false;
			else
				bTag = true;
		}
		tagsView.requestFocus();
		if(bTag)
		{
			tagsView.setTokenLimit(5);
		}
		else
		{
			showCustomToast("最多可添加5个标签!");
		}
	}

	@Override
	public void onLeftClicked() {
		// Refuses to leave while more than five tags exist. Otherwise it joins the tokens with
		// single spaces, so [a, b, c] gives "a b c", and returns the string as "value" with
		// RESULT_OK.
		if(tagsView.getObjects().size() > 5)
		{
			showCustomToast("最多可添加5个标签!");
		}
		else {
			Intent returnIntent = new Intent();
			StringBuilder builder = new StringBuilder("");
			for (int i =0;i<tagsView.getObjects().size();i++)
			{
				builder.append(tagsView.getObjects().get(i).toString());
				if(i<tagsView.getObjects().size()-1)
					builder.append(" ");
			}


			String val = builder.toString();
			Log.i("InputTags",builder.toString());
			returnIntent.putExtra("value", val);
			Log.i("InputTags", val);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	public void onRightClicked() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;		
		// Routes back through onLeftClicked, so leaving by back also applies the five-tag check
		// and returns the result.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			handled = true;
			onLeftClicked();
		}
		else
			handled = super.onKeyDown(keyCode, event);	
		return handled;
	}

}
