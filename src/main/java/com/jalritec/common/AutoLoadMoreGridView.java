/*
 * Grid view that acts as its own scroll listener and asks an OnLoadMoreListener for more items
 * once the last item is visible. The volatile status and the item count recorded at request time
 * keep it from asking again until the adapter's total changes. A listener must be set before the
 * grid scrolls with a non-null adapter.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;

public class AutoLoadMoreGridView extends ObservableGridView implements AbsListView.OnScrollListener{

	public enum LoadingStatus {
		NORMAL,
		LOADING,
		ERROR,
		EMPTY,
		END
	}
	private volatile LoadingStatus loadingStatus = LoadingStatus.NORMAL;
	private int requestedTotal;

	private OnLoadMoreListener listener;
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	public AutoLoadMoreGridView(Context context) {
		super(context);
		this.setOnScrollListener(this);
	}

	public AutoLoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnScrollListener(this);
	}

	public AutoLoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (this.getAdapter() == null) {
			return;
		}

		int itemsLastIndex = this.getAdapter().getCount();
		boolean reachMaxItemCount = (firstVisibleItem + visibleItemCount) >= totalItemCount;
		// New items have arrived since the request, so loading may fire again: asked at 20 items,
		// now 40, so the status goes back to NORMAL. Only LOADING is reset here.
		if (loadingStatus == LoadingStatus.LOADING && totalItemCount != requestedTotal) {
			loadingStatus = LoadingStatus.NORMAL;
		}
		boolean isNormalMore = loadingStatus == LoadingStatus.NORMAL;
		// A zero total never fires, so an empty grid does not request more. Recording the total
		// makes later scroll events at 20 items skip the call.
		if (reachMaxItemCount && isNormalMore && totalItemCount > 0) {
			loadingStatus = LoadingStatus.LOADING;
			requestedTotal = totalItemCount;
			listener.onLoadMore();
		}
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}
}
