/*
 * Builds a toolbar header by inflating a shared layout into itself, stretching it to the display
 * width when created from an Activity, and tinting the status bar on KitKat and later. After
 * inflation, findViews caches the title, subtitle, side buttons, segment group and left texts.
 * bindClicks then routes clicks on the left text and both buttons through onClick to one optional
 * PFHeaderListener. Callers adjust the header through setters and getters, and init keeps the
 * inflate, attach, look up, bind order that these lookups depend on.
 */
package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 通用型header<br/>
 * 左右两边可更改背景图片<br/>
 * 中间的标题滚动显示<br/>
 */
public class PFHeader extends Toolbar implements View.OnClickListener {
	private Button leftButton;

	private Button rightButton;
	/** 子标题 **/
	private HandyTextView subtitleView;

	/**
	 * Receives the left and right click callbacks; it stays null until setListener is called, and
	 * clicks are ignored in the meantime.
	 */
	private PFHeaderListener listener;

	private LayoutInflater inflater;

	private View headerView;

	private ScrollingTextView titleView;

	private LinearLayout rightLayout;
	/**
	 * Public so callers can read or switch the segment choice directly; it is looked up from the
	 * inflated layout in findViews.
	 */
	public RadioGroup segmentGroup;
	private TextView leftText;
	private TextView subLeftText;

	public TextView getTVLeft() {
		return leftText;
	}

	public TextView getTVSubLeft() {
		return subLeftText;
	}

	public Button getmLeftBtn() {
		return leftButton;
	}

	public Button getmRightBtn() {
		return rightButton;
	}

	public PFHeader(Context context) {
		super(context);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PFHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Public and called by every constructor; each call inflates and adds one more copy of the
	 * header layout.
	 */
	public void init(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflated with a null parent, so the layout root's own layout params are dropped and the
		// params built below are used instead.
		headerView = inflater.inflate(R.layout.common_header, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// When the context is an Activity, the width is set to the default display's pixel width
		// instead of MATCH_PARENT, so a 1080-pixel-wide screen gives a 1080-pixel header.
		if(context instanceof Activity){
			params.width = ((Activity)context).getWindow().getWindowManager().getDefaultDisplay().getWidth();
					
		}
		headerView.setLayoutParams(params);
		addView(headerView);
		// Clears the toolbar's default content insets so the inflated header reaches both edges.
		setContentInsetsAbsolute(0, 0);
		if(context instanceof Activity){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
				// status bar tint
				SystemBarTintManager tintManager = new SystemBarTintManager((Activity)context);
				tintManager.setStatusBarTintEnabled(true);
			}
		}
		findViews();
		bindClicks();
	}

	private void bindClicks() {
		leftText.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	/**
	 * Must run after addView, because findViewById searches this toolbar's own children and finds
	 * nothing before the header is attached.
	 */
	private void findViews() {
		titleView = (ScrollingTextView) findViewById(R.id.header_stv_title);
		subtitleView = (HandyTextView) findViewById(R.id.header_htv_subtitle);

		rightLayout = (LinearLayout) findViewById(R.id.header_layout_right);

		leftButton = (Button) findViewById(R.id.head_button_left);
		rightButton = (Button) findViewById(R.id.head_button_right);

		segmentGroup = (RadioGroup) findViewById(R.id.segment_text);

		leftText = (TextView) findViewById(R.id.tv_left);
		subLeftText = (TextView) findViewById(R.id.tv_sub_left);

	}

	public LinearLayout getLLRight() {

		return rightLayout;
	}

	/**
	 * 
	 * 设置左按钮的背景
	 * 
	 * @param resId
	 */
	public void setLeftButtonSrc(int resId) {
		// The button is resized to the drawable's intrinsic size, so a 48x48 image gives a 48x48
		// button, and its compound drawables are cleared so only the background image shows.
		Drawable drawable = getResources().getDrawable(resId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		leftButton.setLayoutParams(lp);
		leftButton.setBackgroundDrawable(drawable);
		leftButton.setCompoundDrawables(null, null, null, null);
	}

	/**
	 * 设置右按钮背景
	 * 
	 * @param resId
	 */
	public void setRightButtonSrc(int resId) {
		// Sized the same way as the left button, but any compound drawables already on the right
		// button are kept.
		Drawable drawable = getResources().getDrawable(resId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		rightButton.setLayoutParams(lp);
		rightButton.setBackgroundDrawable(drawable);
	}
	
	public void setDefaultTitle(CharSequence title, CharSequence subTitle) {
		// A null title or subtitle hides that view rather than clearing it; a later non-null call
		// sets the text but does not make the view visible again.
		if (title != null)
			titleView.setText(title);
		else {
			titleView.setVisibility(View.GONE);
		}
		if (subTitle != null)
			subtitleView.setText(subTitle);
		else {
			subtitleView.setVisibility(View.GONE);
		}
	}

	public interface PFHeaderListener {
		public void onLeftClicked();

		public void onRightClicked();
	}

	public void setListener(PFHeaderListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The left button and the left text both report onLeftClicked, so a listener cannot tell
		// them apart.
		int id = v.getId();
		if (id == R.id.head_button_left) {
			if (listener != null)
				listener.onLeftClicked();
		} else if (id == R.id.head_button_right) {
			if (listener != null)
				listener.onRightClicked();
		} else if (id == R.id.tv_left) {
			if (listener != null)
				listener.onLeftClicked();
		}
	}

}
