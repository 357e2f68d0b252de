/*
 * Shows an album's discussion feed inside its parent LessonCreationV2Fragment as a paged list with
 * pull-to-refresh and load-more. A header above the list holds the tip views and the empty-state
 * prompt. init builds the header, then the list, asks the parent to refresh its views, and then
 * starts a refresh. loadData builds the first-page URL from the album id and the cursor's paging
 * values, or follows the stored page URL for later pages. Its callback changes the item list that
 * pageCursor shares with the adapter and sets the list's load-more or all-loaded state.
 */
package com.jalritec.yinyueba.main.lesson;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PageCursor;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.DynamicTopicAdapter;
import com.jalritec.yinyueba.common.utils.JsonUtils;

import java.util.List;

import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * 专辑详情 - 评论 Fragment
 */
public class LessonDiscussFragment extends BaseFragment {
    
    /**
     * Inflated with no parent and handed to the adapter as the list header, so the tip views and
     * the empty prompt inside it scroll with the items.
     */
    private View headerView;
    private LinearLayout middleTipsLayout;
    private TextView middleTipsText;
    private HtmlView middleTipsHtml;
    private TextView emptyView;
    
    private LinearLayout contentLayout;
    private SrlRecyclerView<DynamicTopicBean> recyclerView;
    private DynamicTopicAdapter adapter;
    /**
     * Holds the paging state and the item list; the adapter is given this same list, so clearing
     * or adding here followed by notifyDataSetChanged is what updates the screen.
     */
    private PageCursor<DynamicTopicBean> pageCursor;
    
    /**
     * Set in onCreateView and dereferenced without null checks by every later method, so those
     * methods need that parent to exist.
     */
    private LessonCreationV2Fragment creationFragment;
    
    public static LessonDiscussFragment newInstance() {
        Bundle args = new Bundle();
        LessonDiscussFragment fragment = new LessonDiscussFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A parent of another type makes this cast throw; with no parent the cast yields null and
        // no view is built.
        creationFragment = (LessonCreationV2Fragment) getParentFragment();
        View rootView = null;
        if (inflater != null && container != null && creationFragment != null) {
            rootView = inflater.inflate(R.layout.fragment_lesson_discuss, container, false);
            // Returning true consumes every touch that reaches the root, so touches on empty areas
            // stop here instead of passing up to the views behind.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        return rootView;
    }
    
    @Override
    protected void initViews() {

    }
    
    @Override
    protected void initEvents() {

    }
    
    @Override
    protected void init() {
        // The header must exist before initList, which passes headerView to adapter.showHeader.
        initHeader();
        initList();
        creationFragment.refreshViews();
        // Runs last, once the list and its refresh and load-more listeners are in place.
        recyclerView.autoRefresh();
    }
    
    private void initList() {
        pageCursor = new PageCursor<DynamicTopicBean>();
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        // The list is built in code and added into the ll_content container from the layout.
        recyclerView = new SrlRecyclerView<DynamicTopicBean>(mActivity, true);
        contentLayout.addView(recyclerView);
        adapter = new DynamicTopicAdapter(mActivity, pageCursor.getItems(), true);
        adapter.showHeader(headerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh resets the cursor and reloads page one, while load-more continues from
        // the cursor's current position.
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadData();
            }
        });
    }
    
    private void initHeader() {
        headerView = LayoutInflater.from(mActivity).inflate(R.layout.header_lesson_discuss, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        middleTipsLayout = (LinearLayout) headerView.findViewById(R.id.ll_middle_tips);
        middleTipsText = (TextView) headerView.findViewById(R.id.tv_middle_tips);
        middleTipsHtml = (HtmlView) headerView.findViewById(R.id.hv_middle_tips);
        emptyView = (TextView) headerView.findViewById(R.id.tv_empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creationFragment.startCreation();
            }
        });
    }
    
    private void loadData() {
        // Without an album id above zero there is nothing to request, so both the refresh and
        // load-more indicators are stopped and the list does not stay spinning.
        if (creationFragment.getAlbum() == null || creationFragment.getAlbum().id <= 0) {
            showCustomToast("数据加载失败，请稍后再试");
            recyclerView.stopRefreshing();
            recyclerView.finishLoadMore();
            return;
        }
        String url;
        // With no stored page entity (after a reset, or when the server sent no usable page) the
        // URL is built from the album id and paging values; otherwise the server's page URL is
        // followed.
        if (pageCursor.getPage() == null) {
            url = PFInterface.albumActionsUrl(creationFragment.getAlbum().id, pageCursor.getPageNumber(), 
                    pageCursor.getPageSize(), pageCursor.getFirstLoadTime());
        } else {
            url = pageCursor.getPage().getUrl();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, url, 
                74, "freshRequestTag", 0, 
                new RoboSpiceInterface() {
            
            @Override
            public void onRequestSuccess(RoboSpiceInstance spiceInstance, String response, String requestUrl) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A non-zero errorCode goes down the same failure path as a network error.
                    if (jsonObject.optInt("errorCode") == 0) {
                        // If "datas" is missing, optJSONArray returns null and the toString call
                        // throws, which the catch below turns into a failed request.
                        List<DynamicTopicBean> items = JsonUtils.fromJson(jsonObject.optJSONArray("datas").toString(),
                                new TypeToken<List<DynamicTopicBean>>(){}.getType());
                        // A page number of 1 or less means this is the first page, so old items
                        // are dropped and a refresh replaces the list instead of appending to it.
                        if (pageCursor.getPageNumber() <= 1) {
                            pageCursor.getItems().clear();
                        }
                        if (items != null && items.size() > 0) {
                            // A pre-cached response only fills a list that is still empty and
                            // leaves the paging state alone; the network response for page one
                            // then clears it and fills it again.
                            if (spiceInstance.isPreCache()) {
                                if (pageCursor.isEmpty()) {
                                    pageCursor.getItems().addAll(items);
                                    recyclerView.finishLoadMore();
                                }
                            } else {
                                pageCursor.getItems().addAll(items);
                                long timeStamp = jsonObject.optLong("time", 0);
                                PageEntity pageEntity = JsonUtils.fromJson(jsonObject.optString("page", ""), 
                                        PageEntity.class);
                                boolean canLoadMore;
                                // Without a page URL, a full page means more may follow: with a
                                // page size of 20, 20 items keeps load-more open and 13 marks all
                                // loaded. The entity is dropped, so the next request is rebuilt
                                // from the paging values.
                                if (pageEntity == null || TextUtils.isEmpty(pageEntity.getUrl())) {
                                    canLoadMore = items.size() >= pageCursor.getPageSize();
                                    pageEntity = null;
                                } else {
                                    canLoadMore = pageEntity.hasNext();
                                }
                                if (canLoadMore) {
                                    recyclerView.finishLoadMore();
                                } else {
                                    recyclerView.finishAllLoaded();
                                }
                                pageCursor.setPage(pageEntity, timeStamp);
                            }
                        } else {
                            // No items back means the end of the feed; on a first page the list
                            // has already been cleared.
                            recyclerView.finishAllLoaded();
                        }
                        emptyView.setVisibility(pageCursor.getItems().size() <= 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        recyclerView.stopRefreshing();
                    } else {
                        onRequestFailed(spiceInstance, requestUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestFailed(spiceInstance, requestUrl);
                }
            }
            
            @Override
            public void onRequestFailed(RoboSpiceInstance spiceInstance, String requestUrl) {
                // Also reached from the success path on a non-zero errorCode or a parse error.
                // When items are already shown, load-more stays open so the user can retry; on an
                // empty list the list is marked all loaded and the empty prompt is shown.
                boolean isNoData = pageCursor.getItems().size() <= 0;
                if (!isNoData) {
                    recyclerView.finishLoadMore();
                    emptyView.setVisibility(View.GONE);
                } else {
                    recyclerView.finishAllLoaded();
                    emptyView.setVisibility(View.VISIBLE);
                }
                recyclerView.stopRefreshing();
                showCustomToast("加载失败，请稍后再试");
            }
        }));
    }
    
    /**
     * Public so the parent can reload the feed; reset must come first so that loadData builds a
     * fresh first-page URL.
     */
    public void refreshData() {
        pageCursor.reset();
        loadData();
    }
    
    /**
     * These getters return header views, which stay null until init has run initHeader.
     */
    public LinearLayout getBottomLayout() {
        return middleTipsLayout;
    }
    
    public TextView getBottomButton() {
        return middleTipsText;
    }
    
    public HtmlView getPackageDescriptionView() {
        return middleTipsHtml;
    }
}
