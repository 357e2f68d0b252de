/*
 * Loading-indicator, alert, toast and menu-dialog operations, implemented by BaseFragment, so code
 * that holds only this interface can drive a fragment's user feedback. In that implementation,
 * showDialogWithTitle's type 0 gives a list and any other value gives a grid, and its title is
 * rendered as HTML in the header-only case.
 */
package com.jalritec.ychmusic;

import com.jalritec.menu.OnEnsureListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

public interface FragmentDialogView {
	public void showLoadingDialog(String msg);

	public void dismissLoadingDialog();

	public void showAlertDialog(String title, String content,
			OnEnsureListener onEnsureListener);

	public void showAlertDialog(String title, String content);
	
	public void showCustomToast(String text);
	
	public void showCustomToast(int stringid);
	
	public void showDialogWithTitle(int[] data, String[] text, int type,
			int gravity, boolean isShowHeader,
			boolean isShowFooter, OnItemClickListener clickListener, String title);
}
