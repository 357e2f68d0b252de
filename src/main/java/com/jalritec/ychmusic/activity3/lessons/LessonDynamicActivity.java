/*
 * Shows a pull-to-refresh, load-more list of DynamicTopicBean items for one album, whose id comes
 * from the "albumId" Intent extra. initViews builds the SrlRecyclerView in code, routes refresh to
 * refresh() and load-more to loadPage(), then calls autoRefresh. refresh clears the shared
 * PagedList before loading, and loadPage requests the page after pagingState.pageIndex. The
 * response callback replaces or appends items in pagingState, pushes them to the adapter and tells
 * the list whether more pages may follow. Each handled response also sets the header title from
 * the server.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.DynamicTopicAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonDynamicActivity extends BaseActivity {
    private PFHeader header;
    private LinearLayout container;
    private DynamicTopicAdapter adapter;
    /**
     * Shared paging state: loadPage reads it to build the URL, the response callback writes it,
     * and refresh resets it with clearAll.
     */
    private PagedList<DynamicTopicBean> pagingState;
    private SrlRecyclerView<DynamicTopicBean> listView;
    /**
     * Filled in initViews from the Intent; it is 0 when the extra is missing.
     */
    private Long albumId;
    /**
     * Stores the id under "albumId", the key that initViews reads back.
     */
    public static Intent newIntent(Context context, long albumId){
        Intent intent = new Intent(context, LessonDynamicActivity.class);
        intent.putExtra("albumId", albumId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_dynamic);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews(){
        container = (LinearLayout) findViewById(R.id.ll_lesson_dynamic);
        header = (PFHeader) findViewById(R.id.top_bar);
        // The list is created in code and appended to the layout's LinearLayout, not inflated from
        // XML.
        listView = new SrlRecyclerView<>(context, true);
        container.addView(listView);
        header.setDefaultTitle("课程动态", "");
        header.getmRightBtn().setVisibility(View.GONE);
        pagingState = new PagedList<>();
        albumId = getIntent().getLongExtra("albumId", 0);
        // The adapter starts with null data; items arrive only through setData in the response
        // callback.
        adapter = new DynamicTopicAdapter(context, null, true);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        listView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadPage();
            }
        });
        // Called last, after the adapter and both listeners are attached.
        listView.autoRefresh();
    }

    @Override
    protected void initEvents(){
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {

            }
        });
    }

    /**
     * pagingState is cleared first, so the request and the callback's pageIndex == 0 check both
     * start from the cleared state.
     */
    private void refresh(){
        pagingState.clearAll();
        loadPage();
    }
    private void loadPage(){
        // Asks for the page after pagingState.pageIndex (index 2 asks for page 3), passing
        // pageSize and firstLoadTime along.
        String url = PFInterface.albumActionsUrl(albumId,
                pagingState.pageIndex + 1,
                pagingState.pageSize,
                pagingState.firstLoadTime);
        // The callback handles a response only when its instance tag matches "freshRequestTag",
        // ignoring case; a response with any other tag stops neither indicator.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url,
                74, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String responseBody, String urlStr) {
                try {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    // optInt gives 0 when "errorCode" is absent, so such a response counts as
                    // success; any other code goes to onRequestFailed.
                    int result = jsonObj.optInt("errorCode");
                    if (result == 0) {
                        if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                            // The server's "title" replaces the header title, falling back to the
                            // default text when the key is missing.
                            header.setDefaultTitle(jsonObj.optString("title", "课程动态"), "");
                            Gson gson = new Gson();
                            ArrayList<DynamicTopicBean> list=null;
                            if (!jsonObj.isNull("datas")) {
                                list = gson.fromJson(jsonObj.optJSONArray("datas").toString(),
                                        new TypeToken<List<DynamicTopicBean>>() {
                                        }.getType());
                                // A pre-cached result fills the list only while nothing is loaded,
                                // and it skips onPageLoaded. pageIndex stays unchanged, so a later
                                // non-cached response at pageIndex 0 replaces these items instead
                                // of appending to them.
                                if (instance.isPreCache()) {
                                    if (pagingState.isEmpty()) {
                                        pagingState.items = list;
                                        adapter.setData(pagingState.items);
                                        listView.stopRefreshing();
                                        listView.finishLoadMore();
                                    }
                                } else {
                                    // At pageIndex 0 the page replaces the list; at any later
                                    // index it is appended.
                                    if (pagingState.pageIndex == 0) {
                                        pagingState.items = list;
                                    } else {
                                        pagingState.items.addAll(list);
                                    }
                                    adapter.setData(pagingState.items);
                                    // Only a non-empty page advances the paging state, stamped
                                    // with the response's "time" (0 when absent). An empty page
                                    // leaves the next request pointing at the same page.
                                    if (list.size() > 0) {
                                        pagingState.onPageLoaded(jsonObj.optLong("time"));
                                    }
                                    // More pages are expected only when the count is a non-zero
                                    // multiple of pageSize. With pageSize 20, 20 items keep
                                    // load-more on, while 7 or 0 items mark the list fully loaded.
                                    if (list.size() % pagingState.pageSize == 0 && list.size() != 0) {
                                        listView.finishLoadMore();
                                    } else {
                                        listView.finishAllLoaded();
                                    }
                                    listView.stopRefreshing();
                                }
                            } else {
                                // Without "datas", both indicators stop and the items already
                                // shown are kept.
                                listView.stopRefreshing();
                                listView.finishLoadMore();
                            }
                        }
                    } else {
                        onRequestFailed(instance, urlStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestFailed(instance, urlStr);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                showCustomToast(R.string.load_failed);
                listView.stopRefreshing();
                listView.finishLoadMore();
            }
        }));
    }
}
