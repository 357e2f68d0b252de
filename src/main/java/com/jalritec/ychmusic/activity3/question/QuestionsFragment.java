/*
 * Activity screen listing questions under a scrolling header that holds a search entry, a search
 * hint and a grid of recommended sections. onCreate builds the views, wires the listeners, then
 * creates QuestionHotPresenter and starts the first refresh. Each refresh asks the presenter for
 * the list and the config together, and results come back through the QuestionListView methods.
 * Pull-to-refresh, load-more with a footer row and the end-of-list state are shared between the
 * swipe layout, the auto-load recycler and the adapter.
 */
package com.jalritec.ychmusic.activity3.question;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.util.SectionListHelper;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.QuestionListAdapter;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.presenter.QuestionHotPresenter;

import java.util.ArrayList;

/**
 * 问问列表
 */
public class QuestionsFragment extends BaseActivity<QuestionHotPresenter> implements View.OnClickListener, PFHeader.PFHeaderListener, QuestionListView {

    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private View emptyView;
    private RecyclerHeaderFooterAdapter<QuestionBean> questionAdapter;
    private View headerView;
    private LinearLayout searchLayout;
    private TextView tipsView;
    private LinearLayout recommendLayout;
    private RecyclerView recommendRecyclerView;
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> sectionAdapter;

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //****Create

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_question_hot);
        // Order matters: initEvents attaches listeners to views found in initViews, and loadData
        // must run last because its refresh uses presenter.
        initViews();
        initEvents();
        loadData();
    }

    @Override
    protected void initViews() {
        header = (PFHeader)findViewById(R.id.question_header);
        //****标题
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("求教", "");
        header.setListener(this);
        recyclerView = (AutoLoadMoreRecyclerView)findViewById(R.id.rlist);
        refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.swipRefresh);
        emptyView = findViewById(R.id.chatlist_emptyview);

        //****注意：headerView不初始化就没法findViewById！！！
        headerView = LayoutInflater.from(context).inflate(R.layout.header_questions, null);
        searchLayout = (LinearLayout) headerView.findViewById(R.id.ll_search);
        tipsView = (TextView) headerView.findViewById(R.id.tv_tips);
        recommendLayout = (LinearLayout) headerView.findViewById(R.id.ll_recommend_content);
        recommendRecyclerView = (RecyclerView) headerView.findViewById(R.id.rv_recommend_content);

        initQuestionList();
        initSectionList();
    }

    @Override
    protected void initEvents() {
        searchLayout.setOnClickListener(this);
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer row is shown before the request, and finishLoadMore or showAllLoaded
                // removes it.
                questionAdapter.showFooter();
                presenter.loadMore();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // One pull refreshes both the question list and the search hint and recommended
                // sections.
                presenter.refresh();
                presenter.loadConfig();
            }
        });


    }

    protected void loadData() {
        presenter = new QuestionHotPresenter(this);
        // presenter is assigned before autoRefresh because the refresh listener dereferences it.
        refreshLayout.autoRefresh();
    }


    @Override
    public void showQuestions(ArrayList<QuestionBean> questions) {
        questionAdapter.setData(questions);
        refreshLayout.setRefreshing(false);
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void finishLoadMore() {
        // Ends a load-more without marking the list complete, unlike showAllLoaded, which calls
        // notifyAllLoaded.
        refreshLayout.setRefreshing(false);
        if (questionAdapter.isShowFooter()) questionAdapter.hideFooter();
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void showSections(ArrayList<SectionBean> sections) {
        // A null or empty list hides the whole recommendation block in the header instead of
        // showing an empty grid.
        if (sections != null && sections.size() > 0) {
            recommendLayout.setVisibility(View.VISIBLE);
            sectionAdapter.setData(SectionListHelper.buildSections(context, sections, true));
        } else {
            recommendLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAllLoaded() {
        if (questionAdapter.isShowFooter()) questionAdapter.hideFooter();
        recyclerView.notifyAllLoaded();
    }

    @Override
    public void showSearchHint(QuestionConfBean conf) {
        // Only a non-empty placeholder overwrites the tip; otherwise the text from the header
        // layout stays.
        if (conf != null && conf.search != null && !TextUtils.isEmpty(conf.search.placeholder)) {
            tipsView.setText(conf.search.placeholder);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search:
                startActivity(QuestionSearchActivity.class);
                break;
        }
    }

    //****初始化提问列表
    private void initQuestionList() {
        questionAdapter = new QuestionListAdapter(context, null);
        questionAdapter.showHeader(headerView);
        final LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(manager)
                .setAutoHasFixedSize(true)
                .setAutoAdapter(questionAdapter);
    }

    //****初始化分类推荐列表
    private void initSectionList() {
        sectionAdapter = SectionListHelper.createSectionAdapter(context);
        // The click listener and the grid layout manager are both built from sectionAdapter, so
        // the adapter must exist before either.
        sectionAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(context, sectionAdapter));
        recommendRecyclerView.setLayoutManager(SectionListHelper.createGridLayoutManager(context, sectionAdapter));
        recommendRecyclerView.setHasFixedSize(true);
        recommendRecyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void onLeftClicked() {
        // The header's left button acts as back; the right button is hidden in initViews, and
        // onRightClicked does nothing.
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }
}
