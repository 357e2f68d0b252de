/*
 * Shows a pull-to-refresh, load-more list of QuestionBean items for one album, with a grid of
 * recommended sections as the list header. The album id comes from the "albumId" Intent extra.
 * initViews builds both RecyclerViews in code, wires refresh and load-more, then calls
 * autoRefresh. Each handled response updates the grid from its "commend" object and merges
 * "questions" into the shared PagedList, paging the same way as LessonDynamicActivity. Unlike that
 * screen, the header title stays fixed.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.SectionListHelper;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.QuestionListAdapter;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonQuestionActivity extends BaseActivity {
    private PFHeader header;
    /**
     * Read in initViews with getLongExtra, so callers must put the id as a long; a missing extra
     * gives 0.
     */
    private Long albumId;
    private LinearLayout container;
    private SrlRecyclerView<QuestionBean> listView;
    /**
     * Shared paging state: loadPage reads pageIndex, pageSize and firstLoadTime for the URL, and
     * the callback replaces or appends items and advances the page.
     */
    private PagedList<QuestionBean> pagingState;
    /**
     * Grid of recommended sections used as the question list's header; it is hidden whenever a
     * handled response carries no recommendations.
     */
    private RecyclerView recommendList;
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;
    private QuestionListAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_question);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews(){
        container = (LinearLayout) findViewById(R.id.ll_lesson_question);
        header = (PFHeader) findViewById(R.id.top_bar);
        listView = new SrlRecyclerView<>(context, true);
        container.addView(listView);
        pagingState = new PagedList<>();
        albumId = getIntent().getLongExtra("albumId", 0);
        header.setDefaultTitle("相关求教", "");
        header.getmRightBtn().setVisibility(View.GONE);
        
        /* 加入推荐topics */
        recommendList = new RecyclerView(context);
        // SectionListHelper supplies the adapter, its item-click handler and a grid layout manager
        // built for that same adapter, so all three stay matched.
        recommendAdapter = SectionListHelper.createSectionAdapter(context);
        recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(context, recommendAdapter));
        recommendList.setLayoutManager(SectionListHelper.createGridLayoutManager(context, recommendAdapter));
        recommendList.setHasFixedSize(true);
        recommendList.setAdapter(recommendAdapter);

        adapter = new QuestionListAdapter(context, null);
        // The recommendation grid becomes the adapter's header view, so it scrolls together with
        // the questions.
        adapter.showHeader(recommendList);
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
    private void refresh(){
        // pagingState is cleared first, so the request starts from the cleared index and the
        // callback's pageIndex == 0 check can replace items instead of appending.
        pagingState.clearAll();
        loadPage();
    }
    private void loadPage(){
        // For example, pageIndex 0 requests page 1, with the current pageSize and firstLoadTime.
        String url = PFInterface.albumQuestionsUrl(albumId,
                pagingState.pageIndex + 1,
                pagingState.pageSize, pagingState.firstLoadTime);
        // Only responses tagged "freshRequestTag", ignoring case, are processed; other tags stop
        // neither indicator.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url,
                74, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String responseBody, String urlStr) {
                try {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    // A missing "errorCode" reads as 0 and therefore counts as success.
                    int result = jsonObj.optInt("errorCode");
                    if (result == 0) {
                        if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            
                            // Starts as an empty list, so a response without usable "commend" data
                            // hides the grid below.
                            ArrayList<SectionBean> recommends = new ArrayList<>();
                            if (!jsonObj.isNull("commend")) {
                                JSONObject commend = jsonObj.optJSONObject("commend");
                                if (commend != null) {
                                    if (!commend.isNull("datas")) {
                                        // optString yields the JSON text of the "datas" value,
                                        // which Gson then parses as a list of SectionBean.
                                        String datas = commend.optString("datas");
                                        recommends = gson.fromJson(datas, 
                                                new TypeToken<List<SectionBean>>() {
                                                }.getType());
                                    }
                                }
                            }
                            // The grid is updated on every handled success, including pre-cached
                            // responses and load-more pages, so a later page without "commend"
                            // hides it again.
                            if (recommends != null && recommends.size() > 0) {
                                recommendList.setVisibility(View.VISIBLE);
                                // buildSections turns the beans into section rows for the grid
                                // adapter; the boolean flag is passed as it stands.
                                recommendAdapter.setData(SectionListHelper.buildSections(context, recommends, true));
                            } else {
                                recommendList.setVisibility(View.GONE);
                            }
                            ArrayList<QuestionBean> list=null;
                            if (!jsonObj.isNull("questions")) {
                                list = gson.fromJson(jsonObj.optJSONArray("questions").toString(),
                                        new TypeToken<List<QuestionBean>>() {
                                        }.getType());
                                // A pre-cached result is used only while nothing is loaded, and it
                                // skips onPageLoaded, so a later non-cached response at pageIndex
                                // 0 replaces it.
                                if (instance.isPreCache()) {
                                    if (pagingState.isEmpty()) {
                                        pagingState.items = list;
                                        adapter.setData(pagingState.items);
                                        listView.stopRefreshing();
                                        listView.finishLoadMore();
                                    }
                                } else {
                                    if (pagingState.pageIndex == 0) {
                                        pagingState.items = list;
                                    } else {
                                        pagingState.items.addAll(list);
                                    }
                                    adapter.setData(pagingState.items);
                                    // Only a non-empty page advances the paging state, stamped
                                    // with the response's "time" (0 when missing).
                                    if (list.size() > 0) {
                                        pagingState.onPageLoaded(jsonObj.optLong("time"));
                                    }
                                    // More pages are expected only for a non-zero multiple of
                                    // pageSize. With pageSize 20, 20 questions keep load-more on,
                                    // while 13 or 0 mark the list fully loaded.
                                    if (list.size() % pagingState.pageSize == 0 && list.size() != 0) {
                                        listView.finishLoadMore();
                                    } else {
                                        listView.finishAllLoaded();
                                    }
                                    listView.stopRefreshing();
                                }
                            } else {
                                // Without "questions", both indicators stop and the current list
                                // stays, while the grid update above has still been applied.
                                listView.stopRefreshing();
                                listView.finishLoadMore();
                            }
                        }
                    } else {
                        onRequestFailed(instance, urlStr);
                    }
                } catch (JSONException e) {
                    // An unparseable body is handled like a failed request.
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
