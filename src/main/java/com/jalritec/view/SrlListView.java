/*
 * Wraps a ListView, built in code, inside the refresh layout and adds an automatic load-more step
 * when enabled. The inner scroll listener tracks whether the last row is shown, fires
 * OnLoadMoreListener once the list settles at the end, and forwards every scroll event to the
 * optional OnScrollListener. canLoadMore latches off when a load starts and stays off until
 * finishLoadMore is called, so the caller must call it when loading ends. The other public methods
 * pass straight through to the inner ListView.
 */
package com.jalritec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ychmusic.R;

/**
 * 包含SwipeRefreshLayout和ListView，并添加自动加载更多的功能。
 */
@SuppressLint("ViewConstructor")
public class SrlListView extends AutoSwipeRefreshLayout {
    private ListView listView;
    private View footerView;
    private ContentLoadingProgressBar footerProgressBar;

    /**
     * Set in onScroll only while the list is scrolled past its first row; at the top it keeps its
     * previous value.
     */
    private boolean lastItemVisible;
    /**
     * Load-more latch: cleared when a load is triggered and set again by finishLoadMore.
     */
    private boolean canLoadMore = true;

    private OnLoadMoreListener loadMoreListener;
    private OnScrollListener scrollListener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnScrollListener {
        void onScrollStateChanged(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Constructor for code; the XML constructor reads isLoadMoreEnable_lv instead, defaulting to
     * false.
     */
    public SrlListView(Context context, boolean isLoadMoreEnable) {
        super(context);
        init(context, isLoadMoreEnable);
    }

    public SrlListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //获取xml中设置属性
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SrlListView, 0, 0);
        boolean isLoadMoreEnable = ta.getBoolean(R.styleable.SrlListView_isLoadMoreEnable_lv, false);
        ta.recycle();

        init(context, isLoadMoreEnable);
    }

    private void init(Context context, final boolean isLoadMoreEnable) {
        //初始化footer view
        footerView = LayoutInflater.from(context).inflate(R.layout.item_footer_defaut, null);
        footerProgressBar = (ContentLoadingProgressBar) footerView.findViewById(R.id.pb_load_more);
        footerProgressBar.setVisibility(View.GONE);

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
        listView.setSelector(R.color.transparent);
        //监听ListView事件，处理加载更多相关逻辑
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //若Adapter中有数据，且停止滚动，且当前没有刷新，且最后一个item可见时，触发加载更多
                if (isLoadMoreEnable && scrollState == SCROLL_STATE_IDLE && !isRefreshing()
                        && listView.getCount() > 1 && lastItemVisible && loadMoreListener != null) {
                    //想要保证只触发一次加载更多，则添加canLoadMore来控制
                    if (canLoadMore) {
                        canLoadMore = false;
                        loadMoreListener.onLoadMore();
                    }
                }

                //当触发listView的滚动事件时，回调至外部监听
                if (scrollListener != null) {
                    // Forwarded after the load-more check, for every scroll state change.
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //若Adapter中有数据，且不是第一个item可见时，设置加载更多底部
                if (isLoadMoreEnable && firstVisibleItem > 0) {
                    // E.g. first 15 plus 6 visible equals 21 total (20 rows and the footer), which
                    // marks the end; totalItemCount counts headers and footers too.
                    lastItemVisible = (firstVisibleItem + visibleItemCount == totalItemCount);
                    // The spinner shows whenever the list is scrolled past its first row, not only
                    // during a load; finishLoadMore or scrolling back to the top hides it.
                    footerProgressBar.setVisibility(View.VISIBLE);
                } else {
                    footerProgressBar.setVisibility(View.GONE);
                }

                //当触发listView的滚动事件时，回调至外部监听
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        //若允许加载更多，则添加FooterView
        if (isLoadMoreEnable) {
            // The footer is added here, before setAdapter can be called.
            listView.addFooterView(footerView);
        }
        this.addView(listView);
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        listView.addHeaderView(view, data, isSelectable);
    }

    public void addHeaderView(View headerview) {
        listView.addHeaderView(headerview);
    }

    public void addFooterView(View footview) {
        listView.addFooterView(footview);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * The index counts the child views currently laid out, not adapter positions.
     */
    public View getListChildAt(int position) {
        return listView.getChildAt(position);
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    public int getHeaderViewsCount() {
        return listView.getHeaderViewsCount();
    }

    public void setScrollingCacheEnabled(boolean enabled) {
        listView.setScrollingCacheEnabled(enabled);
    }

    public void stopRefreshing() {
        setRefreshing(false);
    }

    /**
     * Must be called after each load to allow the next one and to hide the spinner.
     */
    public void finishLoadMore() {
        canLoadMore = true;
        footerProgressBar.setVisibility(View.GONE);
        setEnabled(true);
    }
}
