package com.jalritec.common;

/**
 * A listener that detects when a scroll view has been scrolled
 */
public interface OnScrollListener {

	/**
	 * Called when the scroll view has been scrolled
	 * 
	 * @param scrollObserverView
	 *            scroll view to observe.
	 * @param l
	 *            Current horizontal scroll origin
	 * @param t
	 *            Current vertical scroll origin
	 * @param oldl
	 *            Previous scrolled x.
	 * @param oldt
	 *            Previous scrolled y.
	 */
	void onScrollChanged(CourseScrollView scrollObserverView ,int l, int t, int oldl, int oldt);
	
	/**
	 * The overload is picked by the view's static type, so implementers must handle both.
	 */
	void onScrollChanged(VerticalScrollView scrollObserverView ,int l, int t, int oldl, int oldt);
}
