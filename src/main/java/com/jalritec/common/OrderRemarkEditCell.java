/*
 * Remark row that inflates a title, an emoji edit field and a button into itself and watches its
 * own field. The button shows only while the text is non-empty and differs, ignoring case, from
 * defaultText. Callers reach the public views and set defaultText directly.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.emoji.EmojiEditText;
import com.jalritec.ychmusic.R;

public class OrderRemarkEditCell extends RelativeLayout implements TextWatcher{

	public TextView titleView;
	public EmojiEditText contentEdit;
	public Button leftButton;
	/**
	 * Starts empty, so any non-empty text differs from it.
	 */
	public String defaultText = "";

	public OrderRemarkEditCell(Context context) {
		this(context, null);
	}

	public OrderRemarkEditCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderRemarkEditCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.inflate(context, R.layout.common_orderremarkeditcell_layout, this);

		titleView = (TextView)findViewById(R.id.item_title);
        contentEdit = (EmojiEditText) findViewById(R.id.item_content);
        leftButton = (Button) findViewById(R.id.left_button);

        contentEdit.addTextChangedListener(this);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Only switches between GONE and VISIBLE; a button left INVISIBLE matches neither branch and
	 * is not changed. A new defaultText is only applied on the next edit.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// With defaultText "Note", typing "note" keeps or sends the button GONE, while "Notes"
		// makes it VISIBLE.
		if ((s.length() > 0) && (leftButton.getVisibility() == View.GONE) && (!contentEdit.getText().toString().equalsIgnoreCase(defaultText))) {
			leftButton.setVisibility(View.VISIBLE);
		} else if ((contentEdit.getText().toString().equalsIgnoreCase(defaultText) || (s.length() == 0)) && (leftButton.getVisibility() == View.VISIBLE)) {
			leftButton.setVisibility(View.GONE);
		}

	}
}
