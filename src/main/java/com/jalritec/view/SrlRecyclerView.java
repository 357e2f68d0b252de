/*
 * Wraps an AutoLoadMoreRecyclerView in the refresh layout. When load-more is enabled, its loadMore
 * callback disables this layout, shows the adapter's footer and calls the caller's
 * OnLoadMoreListener. The caller ends each round with finishLoadMore, or with finishAllLoaded when
 * no data remains; both hide the footer if it is shown, notify the RecyclerView and re-enable the
 * layout. setAdapter must come before either finish call, since both read the adapter.
 */
package com.jalritec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

/**
 * 包含SwipeRefreshLayout和RecyclerView，并添加自动加载更多的功能。
 */
@SuppressLint("ViewConstructor")
public class SrlRecyclerView<T> extends AutoSwipeRefreshLayout {
    private AutoLoadMoreRecyclerView recyclerView;
    /**
     * Kept so the load-more callback and the finish methods can toggle the footer; it stays null
     * until setAdapter is called.
     */
    private RecyclerHeaderFooterAdapter<T> adapter;

    private OnLoadMoreListener loadMoreListener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public SrlRecyclerView(Context context, boolean isLoadMoreEnable) {
        super(context);
        init(context, isLoadMoreEnable);
    }

    public SrlRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //获取xml中设置属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SrlRecyclerView, 0, 0);
        boolean isLoadMoreEnable = ta.getBoolean(R.styleable.SrlRecyclerView_isLoadMoreEnable_rv, false);
        ta.recycle();

        init(context, isLoadMoreEnable);
    }

    private void init(Context context, boolean isLoadMoreEnable) {
        recyclerView = new AutoLoadMoreRecyclerView(context);
        recyclerView.setHasFixedSize(true);
        if (isLoadMoreEnable) {
            // Registered only when load-more is enabled at construction; loadMoreListener is read
            // at callback time, so setOnLoadMoreListener may be called later.
            recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    // Skipped while a refresh is running, or before both a listener and an adapter
                    // are set.
                    if (!isRefreshing() && loadMoreListener != null && adapter != null) {
                        // The layout stays disabled for the whole load; finishLoadMore or
                        // finishAllLoaded enables it again.
                        setEnabled(false);
                        adapter.showFooter();
                        loadMoreListener.onLoadMore();
                    }
                }
            });
        }
        this.addView(recyclerView);
    }

    public RecyclerView getRV() {
        return recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        recyclerView.setLayoutManager(layout);
    }

    public void setAdapter(RecyclerHeaderFooterAdapter<T> adapter) {
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void stopRefreshing() {
        setRefreshing(false);
    }

    public void finishAllLoaded() {
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        recyclerView.notifyAllLoaded();
        setEnabled(true);
    }

    public void finishLoadMore() {
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        recyclerView.notifyMoreLoaded();
        setEnabled(true);
    }
}
