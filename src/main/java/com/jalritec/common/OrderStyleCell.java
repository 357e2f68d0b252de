/*
 * Row that inflates a title, an emoji text and a button layout into itself and exposes those three
 * views as public fields for callers to fill. It adds no behaviour of its own. Every constructor
 * chains to the three-argument one, so each path inflates the layout.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.emoji.EmojiTextView;
import com.jalritec.ychmusic.R;

public class OrderStyleCell extends RelativeLayout {

	public TextView titleView;
	public EmojiTextView contentView;
	public Button leftButton;

	public OrderStyleCell(Context context) {
		this(context, null);
	}

	public OrderStyleCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderStyleCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.inflate(context, R.layout.common_orderstylecell_layout, this);

		titleView = (TextView)findViewById(R.id.item_title);
        contentView = (EmojiTextView) findViewById(R.id.item_content);
        leftButton = (Button) findViewById(R.id.left_button);
	}
}
