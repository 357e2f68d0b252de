package com.jalritec.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * RecyclerView that asks its OnLoadMoreListener for the next page once the last item scrolls into
 * view. One request at a time: after loadMore the list waits for notifyMoreLoaded (more may follow)
 * or notifyAllLoaded (nothing more; no further requests until notifyMoreLoaded).
 */
public class AutoLoadMoreRecyclerView extends RecyclerView {

    public interface OnLoadMoreListener {
        void loadMore();
    }

    private OnLoadMoreListener loadMoreListener;
    private boolean loadingMore = false;
    private boolean allLoaded = false;

    public AutoLoadMoreRecyclerView(Context context) {
        super(context);
        init();
    }

    public AutoLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoLoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (loadMoreListener == null || loadingMore || allLoaded || getAdapter() == null) {
                    return;
                }
                // Only a scroll towards the end counts (an empty first layout does not).
                if (dy <= 0 && dx <= 0) {
                    return;
                }
                int total = getAdapter().getItemCount();
                if (total > 0 && lastVisiblePosition() >= total - 1) {
                    loadingMore = true;
                    loadMoreListener.loadMore();
                }
            }
        });
    }

    private int lastVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            // GridLayoutManager is a LinearLayoutManager too.
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        }
        if (lm instanceof StaggeredGridLayoutManager) {
            int[] last = ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null);
            int max = -1;
            for (int p : last) {
                max = Math.max(max, p);
            }
            return max;
        }
        return -1;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /** A page arrived and more may follow: loading at the end is allowed again. */
    public void notifyMoreLoaded() {
        loadingMore = false;
        allLoaded = false;
    }

    /** Everything is loaded: no more loadMore calls until notifyMoreLoaded. */
    public void notifyAllLoaded() {
        loadingMore = false;
        allLoaded = true;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public AutoLoadMoreRecyclerView setAutoLayoutManager(LayoutManager layoutManager) {
        setLayoutManager(layoutManager);
        return this;
    }

    public AutoLoadMoreRecyclerView setAutoHasFixedSize(boolean hasFixedSize) {
        setHasFixedSize(hasFixedSize);
        return this;
    }

    public AutoLoadMoreRecyclerView setAutoAdapter(Adapter adapter) {
        setAdapter(adapter);
        return this;
    }
}
