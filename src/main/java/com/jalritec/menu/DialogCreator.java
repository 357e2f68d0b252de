/*
 * Builds a dialog from the system_dialog layout with a title, a message and two buttons, and
 * reports which button was pressed. The constructor sets up the layout, fills in the text and
 * routes both button clicks to onClick. Callers may then relabel the buttons, set a listener and
 * call showDialog. Either button first dismisses the dialog, then passes true for ensure or false
 * for cancel to the listener, if one is set.
 */
package com.jalritec.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * 
 * 对话框创建页面
 */
public class DialogCreator implements View.OnClickListener {
	
	private Dialog dialog;
	private TextView dialog_content;
	private TextView dialog_title;
	private OnEnsureListener onEnsureListener;

	public DialogCreator(Context context, String title, String content) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		dialog = new Dialog(context, R.style.qq_dialog_style);
		dialog.setContentView(R.layout.system_dialog);

		dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
		dialog_content = (TextView) dialog.findViewById(R.id.dialog_content);

		dialog.findViewById(R.id.dialog_ensure).setOnClickListener(this);
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(this);

		// Taps outside the dialog do not close it, so the user has to choose a button.
		dialog.setCanceledOnTouchOutside(false);
		initDataSet(title, content);
	}

	/**
	 * Can be set at any time before a click; with no listener, clicks only dismiss the dialog.
	 */
	public void setOnEnsureListener(OnEnsureListener onEnsureListener) {
		this.onEnsureListener = onEnsureListener;
	}

	/**
	 * 初始化数据
	 */
	private void initDataSet(String title, String content) {
		dialog_title.setText(title);
		dialog_content.setText(content);
	}

	public void setEnsureButtonText(CharSequence text){
		((Button) dialog.findViewById(R.id.dialog_ensure)).setText(text);
	}
	
	public void setCanelButtonText(CharSequence text){
		((Button) dialog.findViewById(R.id.dialog_cancel)).setText(text);
	}
	
	/**
	 * The isShowing checks make repeated show or dismiss calls do nothing.
	 */
	public void showDialog(){
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}
	
	public void dismissDialog(){
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_ensure: {
			dismissDialog();
			if (onEnsureListener != null)
				onEnsureListener.ensure(true);
		}
			break;
		case R.id.dialog_cancel: {
			dismissDialog();
			if (onEnsureListener != null)
				onEnsureListener.ensure(false);
		}
			break;
		}

	}

}
