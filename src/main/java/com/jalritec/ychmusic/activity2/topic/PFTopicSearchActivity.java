/*
 * Lets the user pick a topic by typing a keyword, or offer a new one, and returns the chosen id
 * and name to the caller. Each text change at once shows the typed text as a "new" row, stores it
 * in keyword and schedules a check 500 ms later. If keyword still equals that text when the check
 * runs, the check posts to MyHandler, which sends the search request. showSearchResults flattens
 * the response's sections into title rows and topic rows, putting a "new" row first when the
 * server reports that the keyword does not exist. Tapping a topic row sets RESULT_OK with TOPIC_ID
 * and TOPIC_NAME and finishes.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.TopicSearchBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTopicSearchActivity extends BaseActivity implements RoboSpiceInterface, OnItemClickListener2 {

    private InputMethodManager inputMethodManager;
    private AutoSwipeRefreshLayout swipeRefresh;
    private AutoLoadMoreRecyclerView recyclerView;
    private RecyclerHeaderFooterAdapter<TopicSearchBean.TopicSearchData> adapter;
    /**
     * Runs the delayed SearchTipThread checks; onDestroy shuts it down with shutdownNow, which
     * drops checks that have not started yet.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    /**
     * Holds the latest non-empty typed text, or "" after the field is cleared. Delayed checks
     * compare against it, and showSearchResults reads it when it builds the "new" row.
     */
    private String keyword = "";
    private String currentQuery;
    /**
     * Created in onCreate on the main thread, so its messages are handled on that thread.
     */
    private MyHandler handler;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_search);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new MyHandler();
        initSearchView();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();
        initEvents();
        overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
    }

    private void initSearchView() {
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(true);
        // Opens the search field expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setSubmitButtonEnabled(false);
        SearchView.SearchAutoComplete searchAutoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchAutoCompleteTextView.setHintTextColor(getResources().getColor(R.color.black_light));
        searchAutoCompleteTextView.setTextColor(getResources().getColor(R.color.black_deep));
        searchAutoCompleteTextView.setTextSize(16f);
        View v = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        v.setBackgroundResource(R.drawable.white_cornor);
        v.setPadding(0, 0, 0, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            searchView.onActionViewExpanded();
        }

        // Returning true consumes the close event, so the field is not collapsed.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Submitting only hides the keyboard; searches are driven by text changes.
            @Override
            public boolean onQueryTextSubmit(final String query) {
                hideKeyboard();

                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Debounce example: typing "a" then "ab" quickly schedules two checks. When the
                // first runs, "a" no longer equals keyword "ab", so it does nothing, and only the
                // second one requests.
                if (newText != null && newText.length() > 0) {
                    currentQuery = newText;
                    // The placeholder row carries id "0" and the typed text as its name, so
                    // tapping it before results arrive returns that name with id "0".
                    ArrayList<TopicSearchBean.TopicSearchData> list = new ArrayList<>();
                    TopicSearchBean.TopicSearchData d = new TopicSearchBean.TopicSearchData();
                    d.id = "0";
                    d.name = newText;
                    d.description = "";
                    d.talk_num = "新";
                    list.add(d);
                    adapter.setData(list);
                    adapter.notifyDataSetChanged();

                    keyword = newText;
                    scheduleSearchTip(newText);
                } else {
                    // Clearing the field also schedules a check with "", which matches keyword, so
                    // a request with an empty keyword goes out after 500 ms; the list is not
                    // cleared in the meantime.
                    keyword = "";
                    scheduleSearchTip("");
                }

                return true;
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
    }

    @Override
    protected void onDestroy() {
        // Stops the scheduler before the activity is torn down, so pending checks never reach the
        // handler.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

        // Starts with no data; section title rows and topic rows use two view types.
        adapter = new RecyclerHeaderFooterAdapter<TopicSearchBean.TopicSearchData>(this, null) {
            final int TYPE_SESSION_TITLE = 10;
            final int TYPE_SESSION_CELL = 11;

            @Override
            protected int bindViewType(int position) {
                // Adapter positions are one ahead of data indexes while a header is shown. For
                // example, position 3 reads data index 2. A row with session_name set is a section
                // title.
                if (getData().get(position + (mShowHeader ? -1 : 0)).session_name != null) {
                    return TYPE_SESSION_TITLE;
                } else {
                    return TYPE_SESSION_CELL;
                }
            }

            @Override
            public int getItemLayoutId(int position) {
                if (position == TYPE_SESSION_TITLE) {
                    return R.layout.list_item_music_teacher_comment_title;
                }
                else {
                    return R.layout.list_item_topic_search;
                }
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, TopicSearchBean.TopicSearchData itemData) {
                if (bindViewType(position) == TYPE_SESSION_TITLE) {
                    holder.getTextView(R.id.title).setText(itemData.session_name);
                    holder.findView(R.id.background_layout).setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    InstrumentedDraweeView iv = (InstrumentedDraweeView) holder.findView(R.id.topic_img);
                    TextView name = holder.getTextView(R.id.topic_name);
                    TextView des = holder.getTextView(R.id.topic_des);
                    TextView num = holder.getTextView(R.id.join_num);

                    // A null icon falls back to the default topic drawable.
                    if (itemData.icon != null) {
                        PFFrescoUtils.loadVectorFromAttachment(itemData.icon, iv, PFTopicSearchActivity.this);
                    } else {
                        iv.setImageResource(R.drawable.pic_huati_normal);
                    }

                    name.setText(itemData.name);
                    des.setText(itemData.description);
                    // For the "new" row, talk_num is "新", so it shows "新话题".
                    num.setText(itemData.talk_num + "话题");
                }
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);

        recyclerView.setAutoLayoutManager(layoutManager)
                .setAutoHasFixedSize(true)
                .setAutoAdapter(adapter);
        adapter.setOnItemClickListener(this);

        // swipe_refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the search with the current keyword.
                requestSearchTopics(keyword);

            }
        });
    }

    @Override
    protected void initEvents() {
        // Starts the refresh when the screen opens, while keyword is still "".
        swipeRefresh.autoRefresh();
    }

    public void scheduleSearchTip(String newText) {
        // 500 ms is the debounce window; SearchTipThread decides at run time whether the text is
        // still current.
        scheduleDelayed(new SearchTipThread(newText), 500);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Uses the same one-row header offset as bindViewType.
        TopicSearchBean.TopicSearchData itemData = adapter.getData().get(adapter.isShowHeader() ? position - 1 : position);
        // Section title rows ignore taps.
        if (itemData.session_name != null) {
            return;
        }
        else {
            // The caller receives the topic's id and name; for the "new" row these are "0" and the
            // typed text.
            Intent intent = new Intent();
            intent.putExtra("TOPIC_ID", itemData.id);
            intent.putExtra("TOPIC_NAME", itemData.name);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    public ScheduledFuture<?> scheduleDelayed(Runnable r, long delay) {
        // The delay is in milliseconds; scheduleSearchTip discards the returned future.
        return scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
    }


    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Acts only when a view has focus, and clears the search view's focus along with hiding
        // the keyboard.
        if (inputMethodManager != null) {
            View curView = getCurrentFocus();
            if (curView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        curView.getWindowToken()
                        , InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }
    }

    /**
     * Takes a View so it can be bound as a click handler; it closes the screen the same way Back
     * does.
     */
    public void onCancel(View view) {
        onBackPressed();
    }

    private void requestSearchTopics(String keyword) {
        // The request carries the keyword together with the current latitude and longitude from
        // BaiduLBSManager.
        String url = PFInterface.topicSelectUrl(keyword,
                BaiduLBSManager.getInstance().getLatitude(),
                BaiduLBSManager.getInstance().getLongitude());
        putNetworkTask(RoboSpiceManager.getInstance().
                startGetRequest(null, url, 72, "freshRequestTag", 0, this));

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, String json, final String requestUrl) {

        // A non-zero errorCode or a missing "topics" array leaves the list as it is. A
        // JSONException is passed to onRequestFailed, which does nothing here.
        try {
            JSONObject jsonObject = new JSONObject(json);
            int errorCode = jsonObject.optInt("errorCode");

            if (errorCode == 0) {
                Gson gson = new Gson();

                if (!jsonObject.isNull("topics")) {
                    ArrayList<TopicSearchBean> data = gson.fromJson(jsonObject.getJSONArray("topics").toString(), new TypeToken<ArrayList<TopicSearchBean>>() {
                    }.getType());
                    showSearchResults(data, jsonObject.optInt("kw_exist"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, requestUrl);
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
    }

    private void showSearchResults(ArrayList<TopicSearchBean> list, int kw_exist) {
        ArrayList<TopicSearchBean.TopicSearchData> datas = new ArrayList<>();
        // keyword is read when the response arrives, so it is the latest typed text. A "jazz"
        // keyword with kw_exist 0 puts a "jazz"/"新" row first.
        if (!TextUtils.isEmpty(keyword) && kw_exist == 0) {
            TopicSearchBean.TopicSearchData data = new TopicSearchBean.TopicSearchData();
            data.id = "0";
            data.name = keyword;
            data.description = "";
            data.talk_num = "新";
            datas.add(data);
        }

        // Example: sections [{header "Hot", datas [a,b]}, {datas [c]}] become [title "Hot", a, b,
        // c]. A title row has only session_name set.
        for (int i = 0; i < list.size(); i++) {
            TopicSearchBean tmp = list.get(i);
            if (tmp.header != null) {
                TopicSearchBean.TopicSearchData t = new TopicSearchBean.TopicSearchData();
                t.session_name = tmp.header.title;
                datas.add(t);
            }
            if (tmp.datas != null && tmp.datas.size() > 0) {
                datas.addAll(tmp.datas);
            }
        }

        adapter.setData(datas);
        adapter.notifyDataSetChanged();
        // All results come in one response, so the list is marked fully loaded and the spinner is
        // stopped.
        recyclerView.notifyAllLoaded();
        swipeRefresh.setRefreshing(false);

    }

    /**
     * Runs on a scheduler thread and only forwards the text to MyHandler if it still matches
     * keyword.
     */
    class SearchTipThread implements Runnable {
        String newText;

        public SearchTipThread(String newText) {
            this.newText = newText;
        }

        @Override
        public void run() {
            // If the text changed after this task was scheduled, it does not request.
            if (newText != null && newText.equals(keyword))
                handler.sendMessage(handler.obtainMessage(1, newText));
        }

    }

    /**
     * Message code 1 carries the search text in obj; other codes are ignored.
     */
    private
    class MyHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestSearchTopics((String) msg.obj);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
