/*
 * Shows one tab of the signed-in user's questions as a paged, pull-to-refresh list, and the
 * "position" argument picks the tab. Position 1 keeps its rows in toUserPager and shows each
 * question's to_user, while position 0 keeps them in userPager and shows its user. A swipe refresh
 * or a load-more scroll calls loadQuestions, which builds a GET URL from that tab's pager and
 * sends it under the "freshRequestTag" tag. onRequestSuccess parses the "questions" array into the
 * same pager and hands its items to the adapter. An OrderReceiver broadcast resets both pagers and
 * reloads, and the empty layout is shown whenever the adapter holds no items.
 */
package com.jalritec.ychmusic.activity3.question;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PagedList;
import com.jalritec.model.question.QuestionBean;
import com.zennerel.appconfig.AppSettings;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的问答
 */
public class QuestionFragment extends BaseFragment implements RoboSpiceInterface, OnItemClickListener2 {
    private AutoSwipeRefreshLayout swipeRefresh;
    private AutoLoadMoreRecyclerView recyclerView;
    private RecyclerHeaderFooterAdapter<QuestionBean> adapter;
    /**
     * Paging state and rows for position 1, whose rows show the question's to_user.
     */
    private PagedList<QuestionBean> toUserPager = new PagedList<>();
    /**
     * Paging state and rows for position 0, whose rows show the question's user.
     */
    private PagedList<QuestionBean> userPager = new PagedList<>();
    /**
     * Registered in init and unregistered in onDestroy.
     */
    private OrderReceiver orderReceiver;
    /**
     * Whichever empty view init picks for this tab; every later visibility change acts on it.
     */
    private View emptyLayout;
    /**
     * Endpoint path from the arguments. loadQuestions writes "userId=" directly after it, so it
     * must already end with the query separator.
     */
    private String apiUrl;
    /**
     * Tab selector from the arguments; onRequestSuccess only handles 0 and 1.
     */
    private int position;

    /**
     * Arguments are read back in init, so a fragment built with the plain constructor keeps apiUrl
     * null and position 0.
     */
    public static QuestionFragment newInstance(String url, int position) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("apiUrl", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question, container, false);
    }

    @Override
    protected void initViews() {
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // Starts with null data, and setData later supplies a pager's item list. Every row uses
        // one layout; rows differ only in which user of the question they show.
        adapter = new RecyclerHeaderFooterAdapter<
                QuestionBean>(getActivity(), null) {
            private final int Type_No_Question = 10;
            private final int Type_Teacher_Tip = 11;
            private final int Type_Question = 12;
            private final int Type_Teacher = 13;

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_question;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, QuestionBean item) {
                // Reads the outer field, not the bindData parameter. Position 1 shows the to_user
                // side, and any other value shows the user side.
                if (QuestionFragment.this.position == 1) {
                    InstrumentedDraweeView portrait = (InstrumentedDraweeView) holder.findView(R.id.portrait);
                    TextView questionState = holder.getTextView(R.id.question_state);
                    TextView questionTime = holder.getTextView(R.id.question_time);
                    TextView questionTitle = holder.getTextView(R.id.question_title);
                    TextView teacherName = holder.getTextView(R.id.teacher_name);
                    questionTitle.setText(item.title);
                    teacherName.setText(item.to_user.nickname);
                    questionTime.setText(DateUtil.friendlyTime(item.create_time));
                    questionState.setText((PFQuestionStatus.valueOf(item.status)).toString());
                    if (item.status.equalsIgnoreCase("")) {
                    } else {
                        if (item.status.equalsIgnoreCase("")) {
                        }
                    }

                    // The dimension is converted to pixels and used for both sides, so the
                    // portrait is requested as a square of that size.
                    int imageWidth = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    PFInterface.Size size = new PFInterface.Size(imageWidth, imageWidth);
                    // The portrait field is parsed with Integer.valueOf, so a non-numeric value
                    // throws NumberFormatException while binding.
                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(item.to_user.portrait), size)))
                            .build();
                    //头像
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(portrait.getController())
                            .setControllerListener(portrait.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    // Passing the old controller lets Fresco reuse it when the holder is recycled,
                    // instead of building the image state from scratch.
                    portrait.setController(controller);
                } else {
                    InstrumentedDraweeView portrait = (InstrumentedDraweeView) holder.findView(R.id.portrait);
                    TextView questionState = holder.getTextView(R.id.question_state);
                    TextView questionTime = holder.getTextView(R.id.question_time);
                    TextView questionTitle = holder.getTextView(R.id.question_title);
                    TextView teacherName = holder.getTextView(R.id.teacher_name);
                    questionTitle.setText(item.title);
                    teacherName.setText(item.user.nickname);
                    questionTime.setText(DateUtil.friendlyTime(item.create_time));
                    questionState.setText((PFQuestionStatus.valueOf(item.status)).toString());
                    int imageWidth = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    PFInterface.Size size = new PFInterface.Size(imageWidth, imageWidth);
                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(item.user.portrait), size)))
                            .build();
                    //头像
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(portrait.getController())
                            .setControllerListener(portrait.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    portrait.setController(controller);
                }
            }
        };
    }

    @Override
    protected void initEvents() {
        // The fragment handles clicks itself and indexes the current tab's pager with the clicked
        // position. This relies on the adapter created in initViews.
        adapter.setOnItemClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(adapter);
        //加载更多
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown before the request so a loading row is visible while the
                // next page loads. It is hidden only when a response lacks "questions".
                adapter.showFooter();
                loadQuestions();
            }
        });

        swipeRefresh.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the current tab's pager is reset before the reload.
                if (position == 1) {
                    toUserPager.reset();
                } else {
                    userPager.reset();
                }
                loadQuestions();
            }
        });
        // The first load is started by autoRefresh, after a delay of AppSettings.shortCodeExpire
        // milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.autoRefresh();
            }
        }, AppSettings.shortCodeExpire);
    }

    /**
     * Requests the next page of the current tab. The page number is pageIndex + 1, so a pager at
     * index 0 asks for page 1, and pageSize and firstLoadTime go in as size and time. For example,
     * base "B", apiUrl "list?", user 7, pageIndex 0, size 20 and time 0 give
     * "Blist?userId=7&page=1&size=20&time=0". Both branches send the same tag, so responses are
     * told apart by position, not by tag.
     */
    private void loadQuestions() {
        if (position == 0) {
            String url = String.format("%s%suserId=%d" + "&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, apiUrl, AccountInfoManager.sharedManager().loginUserId(), userPager.pageIndex + 1, userPager.pageSize, userPager.firstLoadTime);
            this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, this));
        } else {

            String url = String.format("%s%suserId=%d" + "&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, apiUrl, AccountInfoManager.sharedManager().loginUserId(), toUserPager.pageIndex + 1, toUserPager.pageSize, toUserPager.firstLoadTime);
            this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    protected void init() {
        // With no arguments, apiUrl stays null and position stays 0.
        if (getArguments() != null) {
            apiUrl = getArguments().getString("apiUrl");
            position = getArguments().getInt("position");
        }
        orderReceiver = new OrderReceiver();
        // The same activity must unregister the receiver in onDestroy.
        getActivity().registerReceiver(orderReceiver, new IntentFilter("NOTIFICATION_CONCERT_ORDER_ADD"));
        emptyLayout = findViewById(R.id.empty_layout);
        // Position 0 swaps in the teacher empty layout.
        if (position == 0) {
            emptyLayout = findViewById(R.id.empty_layout_teacher);
        }
        Button jumpButton = (Button) emptyLayout.findViewById(R.id.jump_btn);
        // jump_btn may be absent from the chosen layout, so the listener is attached only when the
        // button is found.
        if (jumpButton != null) {
            jumpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onJumpClick(v);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in init.
        getActivity().unregisterReceiver(orderReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String json, String urlStr) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // optInt gives 0 when errorCode is absent, so a response without it counts as success.
            if (jsonObj.optInt("errorCode") == 0) {
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (position == 1) {
                        // isNull is true both for a missing key and for a JSON null. Either way
                        // the list is treated as fully loaded: refreshing stops, load-more is told
                        // all is loaded, and the footer is hidden.
                        if (!jsonObj.isNull("questions")) {
                            ArrayList<QuestionBean> objects = gson.fromJson(jsonObj.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                            }.getType());
                            // A pre-cached response only seeds an empty pager with a non-empty
                            // list. It then returns early and skips the refresh stop and
                            // empty-layout update at the end of this method.
                            if (request.isPreCache()) {
                                if (toUserPager.isEmpty() && objects != null && objects.size() > 0) {
                                    toUserPager.items = objects;
                                    adapter.setData(toUserPager.items);
                                    emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                                return;
                            }
                            // At index 0 the list is replaced (first page, or after a reset); at
                            // later indexes the page is appended.
                            if (toUserPager.pageIndex == 0) {
                                toUserPager.items = objects;
                            } else {
                                toUserPager.items.addAll(objects);
                            }
                            // onPageLoaded, which receives the server's "time" value, is skipped
                            // for an empty page.
                            if (objects.size() > 0) {
                                toUserPager.onPageLoaded(jsonObj.optLong("time"));
                            }
                            adapter.setData(toUserPager.items);
                            // Tells the list the pending load has finished so another load-more
                            // can fire.
                            recyclerView.notifyMoreLoaded();

                        } else {
                            swipeRefresh.setRefreshing(false);
                            recyclerView.notifyAllLoaded();
                            if (adapter.isShowFooter()) {
                                adapter.hideFooter();
                            }
                        }
                    } else if (position == 0) {

                        // Same steps as position 1, run against userPager.
                        if (!jsonObj.isNull("questions")) {
                            ArrayList<QuestionBean> objects = gson.fromJson(jsonObj.optJSONArray("questions").toString(), new TypeToken<List<QuestionBean>>() {
                            }.getType());
                            if (request.isPreCache()) {
                                if (userPager.isEmpty() && objects != null && objects.size() > 0) {
                                    userPager.items = objects;
                                    adapter.setData(userPager.items);
                                    emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                }
                                return;
                            }
                            if (userPager.pageIndex == 0) {
                                userPager.items = objects;
                            } else {
                                userPager.items.addAll(objects);
                            }
                            if (objects.size() > 0) {
                                userPager.onPageLoaded(jsonObj.optLong("time"));
                            }
                            adapter.setData(userPager.items);
                            recyclerView.notifyMoreLoaded();

                        } else {
                            swipeRefresh.setRefreshing(false);
                            recyclerView.notifyAllLoaded();
                            if (adapter.isShowFooter()) {
                                adapter.hideFooter();
                            }
                        }

                    }

                }
            }
        } catch (JSONException e) {
            // A parse error falls through to the final steps, so the refresh spinner still stops.
            e.printStackTrace();
        }
        // Runs on every path that does not return early, including non-zero error codes and other
        // tags.
        swipeRefresh.setRefreshing(false);
        emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String urlStr) {
        // View updates are posted with runOnUiThread, so they run on the UI thread whatever thread
        // reports the failure.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
                emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        QuestionBean questionBean;
        if (this.position == 1) {
            questionBean = toUserPager.items.get(position);
        } else {
            questionBean = userPager.items.get(position);
        }
        if (questionBean != null) {
            // The question id is an int in QuestionBean and is handed on as it is.
            Intent intent = QuestionAnswerActivity.createIntent(getActivity(), questionBean.id);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Resets both pagers when an order-added broadcast arrives, but only the current tab is
     * requested again right away.
     */
    class OrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            toUserPager.reset();
            userPager.reset();
            loadQuestions();
        }
    }

    /**
     * Sets MainActivity.appFlag and finishes the host activity. The empty layout's jump button
     * calls it.
     */
    public void onJumpClick(View v) {
        MainActivity.appFlag = true;
        getActivity().finish();
    }
}
