/*
 * Paging holder with public fields; pageIndex counts loaded pages from 0 and items collects
 * results.
 */
package com.jalritec.common;

import android.app.Activity;

import com.jalritec.ychmusic.MusicApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;

@Deprecated
public class PagedList<E> {
	public ArrayList<E> items;
	public int pageIndex;
	public long firstLoadTime;
	public final int pageSize;

	public PagedList() {
		this(0, 20, 0);
	}

	public PagedList(int pageIndex, int pageSize, long firstLoadTime) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.firstLoadTime = firstLoadTime;
		items = new ArrayList<E>();
	}

	/**
	 * Keeps items; clearAll also swaps in a new empty list.
	 */
	public void reset() {
		pageIndex = 0;
		firstLoadTime = 0;
	}

	public void clearAll() {
		reset();
		items = new ArrayList<E>();
	}

	/**
	 * Only the first load after a reset sets firstLoadTime, because 0 means unset.
	 */
	public void onPageLoaded(long st) {
		pageIndex++;
		if (firstLoadTime == 0) {
			firstLoadTime = st;
		}
	}

	public boolean isEmpty() {
		return 0 == pageIndex && 0 == items.size();
	}

	@Deprecated
	public void onResult(String resultString) {

	}

	@Deprecated
	public void onTypedResult(Type cls, String resultString) {

	}

	/**
	 * Wipes the whole "PFPage" preferences file with a synchronous commit.
	 */
	public static void clearCache() {
		MusicApplication
				.getInstance()
				.getSharedPreferences("PFPage", Activity.MODE_PRIVATE).edit()
				.clear().commit();
	}

}
