/*
 * Shows one of three paged lists of the logged-in user's questions in a swipe-to-refresh list,
 * chosen by the integer passed to newInstance. init builds the pager, the backing list and the
 * adapter, then wires pull-to-refresh (reset pager, then load) and load-more (load the next page)
 * to loadQuestions. loadQuestions sends a GET tagged "freshRequestTag". onRequestSuccess merges
 * each page into the pager and copies the pager's items into the list the adapter was built with.
 * Both request callbacks stop the refresh and load-more indicators.
 */
package com.jalritec.ychmusic.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.QuestionInfoAdapterV2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionInfoFragment extends BaseFragment implements RoboSpiceInterface {

    private final static int Q_ANSWERED=233;
    private final static int Q_QUESTION=234;
    private final static int Q_COMMIT=235;
    /**
     * Stores the index under "type", which init reads back; any value other than Q_QUESTION or
     * Q_COMMIT is loaded as answered records.
     */
    public static QuestionInfoFragment newInstance(int index) {
        QuestionInfoFragment fragment = new QuestionInfoFragment();
        Bundle bundle =new Bundle();
        bundle.putInt("type", index);
        fragment.setArguments(bundle);
        return fragment;
    }
    private SrlListView listView;
    private QuestionInfoAdapterV2 adapter;
    private List<QuestionBean> questions;
    private PagedList<QuestionBean> paginator;
    private int type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    protected void initViews() {
        listView = (SrlListView) findViewById(R.id.lv_content);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {
        paginator = new PagedList<>();
        questions = new ArrayList<>();
        // Without arguments the fragment falls back to answered records. A bundle lacking the key
        // yields 0 from getInt, which loadQuestions also treats as answered.
        if (getArguments() == null) {
            type = Q_ANSWERED;
        } else {
            type = getArguments().getInt("type");
        }
        adapter = new QuestionInfoAdapterV2(mContext, questions, type);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only positions inside the loaded list open the answer screen, which receives
                // that question's id.
                if (position >= 0 && position < questions.size()) {
                    startActivity(QuestionAnswerActivity.createIntent(getActivity(), questions.get(
                            position).id));
                }
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pager is reset before loading, so both the request and the merge in
                // onRequestSuccess work from its reset page state.
                paginator.reset();
                loadQuestions();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadQuestions();
            }
        });
        listView.autoRefresh();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance spice, String responseStr, String urlStr) {
        try {
            JSONObject all = new JSONObject(responseStr);
            // Only a zero errorCode on the "freshRequestTag" request is merged. Any other
            // response, or a JSONException, skips the merge but still falls through to redraw the
            // list from the pager's current items and stop the indicators.
            if(all.optInt("errorCode")==0&& spice.getTag().equalsIgnoreCase("freshRequestTag")){
                Gson gson = new Gson();
                if (!all.isNull("questions")) {
                    ArrayList<QuestionBean> items = gson.fromJson(all.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                    }.getType());
                    // A pre-cached response only fills an empty pager and then returns early. It
                    // never overwrites network data and never records a page.
                    if (!spice.isPreCache()) {
                        // pageIndex 0 marks a first page, which replaces the items, while later
                        // pages append. The server time is recorded only for a non-empty page, so
                        // an empty page leaves the pager's position unchanged.
                        if (paginator.pageIndex == 0) {
                            paginator.items = items;
                        } else {
                            paginator.items.addAll(items);
                        }
                        if (items.size() > 0) {
                            paginator.onPageLoaded(all.optLong("time"));
                        }
                    } else {
                        if (paginator.isEmpty()) {
                            paginator.items = items;
                            questions.clear();
                            questions.addAll(paginator.items);
                            adapter.notifyDataSetChanged();
                        }
                        listView.stopRefreshing();
                        listView.finishLoadMore();
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter's list is refilled in place from the pager and then notified.
        questions.clear();
        questions.addAll(paginator.items);
        adapter.notifyDataSetChanged();
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * A failure keeps whatever is already displayed and only stops the indicators.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance spice, String urlStr) {
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * Requests page pageIndex + 1 with the pager's page size and first-load time, so the pager's
     * state decides which page comes next.
     */
    private void loadQuestions() {
        String requestUrl;
        switch (type) {
            case Q_QUESTION://提问
                requestUrl = PFInterface.questionRecords(AccountInfoManager.sharedManager().loginUserId(), "q", paginator.pageIndex+1, paginator.pageSize, paginator.firstLoadTime);
                break;
            case Q_COMMIT://预约
                requestUrl = PFInterface.questionRecords(AccountInfoManager.sharedManager().loginUserId(), "p", paginator.pageIndex+1, paginator.pageSize, paginator.firstLoadTime);
                break;
            default://回答
                requestUrl = PFInterface.questionRecords(AccountInfoManager.sharedManager().loginUserId(), "a", paginator.pageIndex+1, paginator.pageSize, paginator.firstLoadTime);
                break;
        }
        // The "freshRequestTag" tag is what onRequestSuccess checks before merging.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, requestUrl, 74, "freshRequestTag", 0, this));
    }
}
