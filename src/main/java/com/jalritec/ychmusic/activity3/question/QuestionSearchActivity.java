/*
 * Search screen for questions that opens with the search box expanded and the keyboard up. Each
 * text change stores the text in searchText and schedules a check 500 ms later on a thread pool.
 * The check posts a message to MyHandler only if its text is still the latest, and MyHandler asks
 * QuestionSearchPresenter to search on the main thread. Without a keyword a refresh reloads the
 * search config, whose recommended questions and teachers fill the list; with a keyword it shows
 * results, and one adapter renders question rows, teacher rows, a no-question placeholder and a
 * teacher-section tip.
 */
package com.jalritec.ychmusic.activity3.question;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.model.question.QuestionConfBean;
import com.jalritec.model.question.QuestionSearchBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.presenter.QuestionSearchPresenter;
import com.niceapp.lib.tagview.widget.TagListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 提问搜索
 */
public class QuestionSearchActivity extends BaseActivity<QuestionSearchPresenter> implements QuestionSearchView, OnItemClickListener2 {

    private SearchView searchView;
    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private RecyclerHeaderFooterAdapter<QuestionSearchBean> adapter;
    /**
     * Latest non-empty query: written on the main thread by onQueryTextChange and read by
     * SearchTipThread on executor threads to drop stale texts.
     */
    private String searchText;
    private InputMethodManager inputMethodManager;
    private MyHandler handler;
    /**
     * Runs the delayed SearchTipThread checks; it is shut down in onDestroy so that no queued
     * check outlives the screen.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(10);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_search);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new MyHandler();
        searchView = (SearchView) findViewById(R.id.search_view);
        // The search box is opened at once despite the iconified default, so the text field is
        // visible on entry.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.setSubmitButtonEnabled(false);
        //****搜索框文字和背景样式
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete)searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchTextView.setHintTextColor(getResources().getColor(R.color.black_light));
        searchTextView.setTextColor(getResources().getColor(R.color.black_deep));
        searchTextView.setTextSize(16);
        View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.gray_corner);
        searchPlate.setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            searchView.onActionViewExpanded();
        }
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close event, so the close button doesn't collapse
                // the search box back to an icon.
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because searching is driven by text changes;
                // returning true stops SearchView from handling the submit itself.
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text is ignored: clearing the field neither updates searchText nor
                // searches, so a pending check for the previous text still fires.
                if (newText != null && newText.length() > 0) {
                    searchText = newText;
                    postSearchTip(newText);
                }
                return true;
            }
        });
        // Shows the keyboard on entry and resizes the window so the list stays above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initViews();
        initEvents();
        // Entry animation; finish plays the matching exit right after super.finish, where the
        // transition override takes effect.
        overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom, R.anim.hold);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.abc_shrink_fade_out_from_bottom);
    }

    @Override
    protected void onDestroy() {
        // Stops the executor first, cancelling queued checks, then drops search messages already
        // posted to the handler.
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    protected void initViews() {
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // Anonymous adapter with no initial data; its rows come later from showSearchResults,
        // showSearchConfig or showEmptyResult.
        adapter = new RecyclerHeaderFooterAdapter<QuestionSearchBean>(this, null) {
            // 12 and 13 must equal QuestionSearchBean.Type_Null_Tip and Type_Teacher_Tip, which
            // showEmptyResult and showSearchConfig pass when they build placeholder rows.
            final int Type_No_Question = 10;
            final int Type_Teacher_Tip = 11;
            final int Type_Question = 12;
            final int Type_Teacher = 13;

            @Override
            protected int bindViewType(int position) {
                // Converts the adapter position to a data index by stepping over the header row
                // when one is shown; for example, with a header, position 1 reads item 0.
                final QuestionSearchBean data = getData().get(position + (mShowHeader ? -1 : 0));

                // A real question or teacher decides the row type first. Only beans with neither
                // fall back to their type field, where Type_Question marks the no-question
                // placeholder and Type_Teacher marks the teacher-section tip.
                if (data.question != null) return Type_Question;
                if (data.teacher != null) return Type_Teacher;
                if (data.teacher == null && data.question == null && data.type == Type_Question)
                    return Type_No_Question;
                if (data.teacher == null && data.question == null && data.type == Type_Teacher)
                    return Type_Teacher_Tip;
                return super.bindViewType(position);
            }

            @Override
            public int getItemLayoutId(int viewType) {
                if (viewType == Type_Question)
                    return R.layout.question_list_card_3;
                if (viewType == Type_Teacher)
                    return R.layout.question_teacher_card;
                if (viewType == Type_Teacher_Tip)
                    return R.layout.question_teacher_tips;
                // Any other view type, including Type_No_Question, uses the empty layout.
                return R.layout.question_empty;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, final QuestionSearchBean data) {
                // The type is recomputed from the position; placeholder and tip rows fall through
                // both branches and get no data bound.
                int type = bindViewType(position);
                if (type == Type_Question) {
                    TextView title = holder.getTextView(R.id.question_title);
                    RatingBar rateScore = (RatingBar) holder.findView(R.id.teacher_rate);
                    TextView nickname = holder.getTextView(R.id.teacher_name);
                    TextView sales = holder.getTextView(R.id.teacher_help_num);
                    TextView answer_time = holder.getTextView(R.id.question_time);
                    title.getPaint().setFakeBoldText(true);
                    title.setText(data.question.title);

                    InstrumentedDraweeView avatar = (InstrumentedDraweeView) holder.findView(R.id.teacher_avatar);
                    InstrumentedDraweeView photoView = (InstrumentedDraweeView) holder.findView(R.id.photo);
                    rateScore.setRating(data.question.star);
                    // Builds one line from two coloured spans: the answerer's nickname followed by
                    // a fixed label, using the two colours read from resources.
                    nickname.setText(Html.fromHtml("<font color='" + QuestionSearchActivity.this.getResources().getColor(R.color.black_deep)
                            + "'>" + data.question.to_user.nickname + "</font><font color='" + QuestionSearchActivity.this.getResources().getColor(R.color.black_light)
                            + "'>回答了问题</font>"));
                    sales.setText("· " + data.question.purchased + "人购买");
                    answer_time.setText(DateUtil.friendlyTime(data.question.create_time));
                    PFFrescoUtils.loadVectorFromAttachment("" + data.question.to_user.portrait, avatar, QuestionSearchActivity.this);
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The avatar opens the profile of the user who answered, identified by
                            // to_user_id.
                            startActivity(PersonalInfoActivity.buildIntent(QuestionSearchActivity.this, data.question.to_user_id, data.question.to_user.nickname));
                        }
                    });
                    View photoLayout = holder.findView(R.id.photo_layout);
                    // Search rows never show the photo block of this card layout.
                    photoLayout.setVisibility(View.GONE);
                } else if (type == Type_Teacher) {
                    RatingBar rateScore = (RatingBar) holder.findView(R.id.teacher_rate);
                    TextView nickname = holder.getTextView(R.id.teacher_name);
                    TextView sales = holder.getTextView(R.id.teacher_help_num);
                    TextView desc = holder.getTextView(R.id.teacher_desc);
                    TagListView tagsView = (TagListView) holder.findView(R.id.teacher_tag);
                    InstrumentedDraweeView avatar = (InstrumentedDraweeView) holder.findView(R.id.teacher_avatar);
                    // Teacher fields are bound only when teacher is set; bindViewType already
                    // guarantees that for this row type.
                    if (data.teacher != null) {
                        nickname.setText(data.teacher.nickname);
                        rateScore.setRating(data.teacher.star);
                        if (!TextUtils.isEmpty(data.teacher.service)) {
                            desc.setText(data.teacher.service);
                        }
                        holder.findView(R.id.teacher_ask).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Asking opens a new question addressed to this teacher's user_id.
                                startActivity(PFAskQuestionActivity.createIntent(QuestionSearchActivity.this, data.teacher.user_id));
                            }
                        });
                        sales.setText("已帮助" + data.teacher.q_purchased + "人");
                        tagsView.setTagViewLayoutRes(R.layout.common_tab_layout_teacher);
                        tagsView.setTagViewBackgroundRes(R.drawable.token_background_teacher);
                        // teach_tags is split on spaces into separate tag views.
                        tagsView.setString(data.teacher.teach_tags, " ");
                        PFFrescoUtils.loadVectorFromAttachment("" + data.teacher.portrait, avatar, QuestionSearchActivity.this);
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.buildIntent(QuestionSearchActivity.this, data.teacher.user_id, data.teacher.nickname));
                            }
                        });
                    }
                }
            }
        };

        adapter.setOnItemClickListener(this);
        final LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(manager)
                .setAutoHasFixedSize(true)
                .setAutoAdapter(adapter);

        //****下拉刷新
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With a keyword, the refresh reruns the search; without one, it reloads the
                // config used for the recommendation view.
                if (!TextUtils.isEmpty(presenter.keyword)) {
                    presenter.refresh();
                } else {
                    presenter.loadConf();
                }
            }
        });
        //****上拉加载
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer appears before the request; showAllLoaded hides it once nothing more
                // remains.
                adapter.showFooter();
                presenter.loadMore();
            }
        });
    }

    @Override
    protected void initEvents() {
        // presenter is created before autoRefresh because the refresh listener reads
        // presenter.keyword.
        presenter = new QuestionSearchPresenter(this);
        refreshLayout.autoRefresh();
    }

    public void postSearchTip(final String newText) {
        Runnable runnable = new SearchTipThread(newText);
        // Every text change gets its own delayed task. For example, typing "a" and then "ab"
        // within 500 ms schedules two tasks: the first finds searchText is "ab" and stops, so only
        // "ab" is searched.
        schedule(runnable, 500);
    }

    @Override
    public void showAllLoaded() {
        if (adapter.isShowFooter()) adapter.hideFooter();
        recyclerView.notifyAllLoaded();
    }

    @Override
    public void showEmptyResult() {
        refreshLayout.setRefreshing(false);
        // Only fills an empty list; rows already shown stay in place.
        if (adapter.getItemCount() == 0) {
            List<QuestionSearchBean> results = new ArrayList<>();
            // Type_Null_Tip matches the adapter's Type_Question with no question set, which
            // renders as Type_No_Question.
            results.add(new QuestionSearchBean(QuestionSearchBean.Type_Null_Tip));
            adapter.setData(results);
        }
    }

    @Override
    public void showSearchConfig(QuestionConfBean conf) {
        if (conf != null && conf.search != null) {
            //****推荐问题，推荐老师
            if (conf.search.commend != null) {
                // Row order is the recommended questions, or one no-question placeholder when
                // there are none, then the teacher tip only when at least one teacher exists, then
                // the teachers. For example, no questions and three teachers gives five rows:
                // placeholder, tip and three teachers.
                ArrayList<QuestionSearchBean> results = new ArrayList<>();
                if (conf.search.commend.questions != null) {
                    for (QuestionBean b : conf.search.commend.questions) {
                        results.add(new QuestionSearchBean(b));
                    }
                }
                if (results.size() == 0) {
                    results.add(new QuestionSearchBean(QuestionSearchBean.Type_Null_Tip));
                }
                if (conf.search.commend.teachers != null && conf.search.commend.teachers.size() > 0) {
                    results.add(new QuestionSearchBean(QuestionSearchBean.Type_Teacher_Tip));
                }
                if (conf.search.commend.teachers != null) {
                    for (QuestionBean.TeacherBean b : conf.search.commend.teachers) {
                        results.add(new QuestionSearchBean(b));
                    }
                }
                // The list and the refresh spinner are updated only when commend is present; a
                // config without it changes only the hint below.
                adapter.setData(results);
                refreshLayout.setRefreshing(false);
                recyclerView.notifyMoreLoaded();
            }

            //****标题提示
            if (!TextUtils.isEmpty(conf.search.placeholder)) {
                searchView.setQueryHint(conf.search.placeholder);
            }
        }
    }

    @Override
    public void showSearchResults(ArrayList<QuestionSearchBean> results) {
        // Passes the results to setData, then stops the refresh spinner and tells the recycler
        // that this load finished.
        adapter.setData(results);
        refreshLayout.setRefreshing(false);
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Uses the same header offset as bindViewType; only question rows open the answer screen,
        // while teacher rows react through their own buttons.
        QuestionSearchBean data = adapter.getData().get(adapter.isShowHeader() ? position - 1 : position);
        if (data.question != null) {
            startActivity(QuestionAnswerActivity.createIntent(this, data.question.id));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Created in onCreate on the main thread, so handleMessage runs there; it receives what=1
     * carrying the query from SearchTipThread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // msg.obj is the text that was still current when its delay ended.
                            presenter.search((String)msg.obj);
                        }
                    });
                    break;
                }
            }
        }
    }

    class SearchTipThread implements Runnable {

        String newText;

        public SearchTipThread(String newText) {
            this.newText = newText;
        }

        @Override
        public void run() {
            // A newer keystroke has replaced searchText, so this task ends without searching.
            if (newText != null && newText.equals(searchText)) {
                handler.sendMessage(handler.obtainMessage(1, newText));
            }
        }
    }

    public ScheduledFuture<?> schedule(Runnable runnable, long delayInMillis) {
        // Returns the future, but postSearchTip doesn't keep it, so single tasks aren't cancelled;
        // SearchTipThread handles staleness instead.
        return executor.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS);
    }

    private void hideKeyboard() {
        if (inputMethodManager != null) {
            View v = getCurrentFocus();
            // Without a focused view there is no window token to hide the keyboard from, so
            // nothing happens.
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchView.clearFocus();
            }
        }
    }

    public void onCancel(View v) {
        // Takes a View so it can serve as a click handler; it simply goes back.
        onBackPressed();
    }

}
