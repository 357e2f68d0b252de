/*
 * Reports an item moved from oldIndex to newIndex.
 */
package com.jalritec.common;

public interface OnRearrangeListener {
	public void onRearrange(int oldIndex, int newIndex);
}
