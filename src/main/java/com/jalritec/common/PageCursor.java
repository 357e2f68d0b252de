/*
 * Tracks paging for a list: the next page number, first load time, last PageEntity and the
 * accumulated items, which callers fill through getItems.
 */
package com.jalritec.common;

import com.jalritec.model.PageEntity;

import java.util.ArrayList;

public class PageCursor<E> {
	private int pageNumber = 1;
	private long firstLoadTime;
	private PageEntity page;
	private final ArrayList<E> items = new ArrayList<E>();

	public PageCursor() {
		reset();
	}

	public PageEntity getPage() {
		return page;
	}

	public ArrayList<E> getItems() {
		return items;
	}

	public long getFirstLoadTime() {
		return firstLoadTime;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return 20;
	}

	public void reset() {
		pageNumber = 1;
		firstLoadTime = 0;
		page = null;
		items.clear();
	}
	
	public void setPage(PageEntity page, long firstLoadTime){	
		this.page = page;
		// Each delivered page advances the number; only the first call after reset stores
		// firstLoadTime, since 0 marks it unset.
		this.pageNumber = this.pageNumber+1;
		if (this.firstLoadTime == 0) {
			this.firstLoadTime = firstLoadTime;
		}
	}
		
	public boolean isEmpty(){
		return items.size()<=0;
	}
}
