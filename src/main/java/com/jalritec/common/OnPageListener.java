/*
 * Callbacks for page selection and for finished loads.
 */
package com.jalritec.common;

public interface OnPageListener {
	public void onPageSelected(int pageIndex);

	public void onDataLoaded(int count, String msg);
}
