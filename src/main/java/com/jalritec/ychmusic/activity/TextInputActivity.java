/*
 * Edits a single text value and always returns it: the header's left button and the hardware back
 * key both put the current text in the "value" extra with RESULT_OK. The title and the description
 * text depend on whether the logged-in account is a teacher. Any "value" extra passed in is
 * preloaded, and the field gets focus.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class TextInputActivity extends BaseActivity implements PFHeader.PFHeaderListener {

	private PFHeader topBar;
	private EmojiEditText editText;
	private TextView descriptionView;
	private boolean isTeacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_input);
		// Read before initViews because the title and description chosen there depend on it.
		isTeacher = AccountInfoManager.sharedManager().isTeacher();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		topBar = (PFHeader) findViewById(R.id.chatlist_header);
		topBar.getmRightBtn().setVisibility(View.GONE);
		topBar.setDefaultTitle(isTeacher?"个人简介":"个性签名", "");
		topBar.setListener(this);

		descriptionView = (TextView) findViewById(R.id.description);
		if (isTeacher) {
			descriptionView.setText(R.string.teacher_despription_outline);
		}
		editText = (EmojiEditText) findViewById(R.id.editText);

	}

	@Override
	protected void initEvents() {
		if (getIntent().hasExtra("value")) {
			// An extra that is present but holds null falls back to the empty string.
			String value = getIntent().getExtras().getString("value", "");
			editText.setText(value);
		}
		editText.requestFocus();
	}

	@Override
	public void onLeftClicked() {
		Intent intent = new Intent();
		intent.putExtra("value", editText.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRightClicked() {

	}

	/**
	 * Consumes the back key and returns true, so the default back handling, which would finish
	 * without a result, never runs; leaving by back still saves the text.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onLeftClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
