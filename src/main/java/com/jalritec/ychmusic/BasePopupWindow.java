package com.jalritec.ychmusic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base for the app's popup windows: focusable, closed by a touch outside or back, and set up by
 * initViews, initEvents and initData, called in that order from the constructor (so subclass fields
 * are not yet assigned then, except those the three methods assign).
 */
public abstract class BasePopupWindow extends PopupWindow {

	/**
	 * Told when the user submits the window's choices.
	 */
	public interface onSubmitClickListener {
		void onClick();
	}

	protected onSubmitClickListener clickListener;

	public BasePopupWindow(View contentView, int width, int height) {
		super(contentView, width, height, true);
		// A background is needed for outside touches and back to dismiss the window.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		initViews();
		initEvents();
		initData();
	}

	public abstract void initViews();

	public abstract void initEvents();

	public abstract void initData();

	public void setOnSubmitClickListener(onSubmitClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Shows the window over the given view, its top edge at the view's top.
	 */
	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, location[1]);
	}

	/**
	 * Finds a view in the window's content view.
	 */
	public View findView(int id) {
		return getContentView().findViewById(id);
	}
}
