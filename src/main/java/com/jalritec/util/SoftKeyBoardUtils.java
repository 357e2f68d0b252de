/*
 * Detects the soft keyboard by measuring the visible window frame on every global layout of the
 * activity's decor view. A drop or rise of more than 200 pixels against the last recorded height
 * is reported as a show or hide. attachListener builds the helper and sets its listener.
 */
package com.jalritec.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyBoardUtils {

	public interface OnSoftKeyBoardChangeListener{
		public void keyBoardShow(int height);
		public void keyBoardHide(int height);
	}
	
	private OnSoftKeyBoardChangeListener listener;
	private View decorView;
	/**
	 * 0 means no layout has been seen yet; the first layout stores the baseline without reporting
	 * anything.
	 */
	int lastHeight;
	
	public SoftKeyBoardUtils(Activity activity){
		 decorView = activity.getWindow().getDecorView();
		 decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int nowHeight = rect.height();
				if(lastHeight == 0){
					lastHeight = nowHeight;
				}else{
					if(lastHeight != nowHeight){
						// For a last height of 1920 and a new height of 1200, keyBoardShow(720) is
						// called. Changes of 200 or less are ignored and leave the baseline
						// unchanged.
						if((lastHeight - nowHeight) > 200){
							if(listener != null){
								listener.keyBoardShow(lastHeight - nowHeight);	
							}
							lastHeight = nowHeight;
						}else if((nowHeight - lastHeight) > 200){
							if(listener != null){
								listener.keyBoardHide(nowHeight - lastHeight);								
							}
							lastHeight = nowHeight;
						}
					}
				}
			}
		});
	}
	 
	 private void setListener(OnSoftKeyBoardChangeListener listener){
		 this.listener = listener;
	 }
	 
	 /**
	  * The helper is not returned, but the layout listener holds a reference to it, so it stays
	  * alive with the decor view, and no method removes it.
	  */
	 public static void attachListener(Activity activity, OnSoftKeyBoardChangeListener listener){
		 SoftKeyBoardUtils helper = new SoftKeyBoardUtils(activity);
		 helper.setListener(listener);
	 }
}
