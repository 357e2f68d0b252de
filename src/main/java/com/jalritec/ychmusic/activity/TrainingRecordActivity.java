/*
 * Shows the signed-in user's training summary on a pull-to-refresh screen. Each refresh fetches a
 * summary document, renders its total duration as a styled day/hour/minute string, and fills a
 * question list and a recommended-section grid from its "commend" object. initViews builds
 * adapters over lists this class keeps, and initEvents wires the refresh gesture to
 * requestTrainingRecord. The success callback writes totalDuration and commend, then calls the two
 * bind methods that read them. The header's right button opens TrainingHistoryActivity and stays
 * hidden until a response carries a non-null "total".
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.CommendBean;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.SectionListHelper;
import com.jalritec.view.ListViewCanNotScroll;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.activity3.question.QuestionsFragment;
import com.jalritec.ychmusic.adapter.LessonQuestionAdapter;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrainingRecordActivity extends BaseActivity {
    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;

    private TextView totalTimeView;

    private LinearLayout questionLayout;
    private ListViewCanNotScroll questionList;

    private LinearLayout recommendLayout;
    private RecyclerView recommendList;

    /**
     * Backing list handed to questionAdapter in initViews; bindCommendContent refills this same
     * instance rather than assigning a new list, so the list given to the adapter is the one that
     * changes.
     */
    private List<QuestionBean> questions;
    private LessonQuestionAdapter questionAdapter;

    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;

    /**
     * Last parsed "commend" object; replaced on each successful refresh that contains one and left
     * as it was when a response lacks it.
     */
    private CommendBean commend;


    /**
     * Total practice time in seconds as read from total.duration; bindTotalTime splits it with
     * 86400, 3600 and 60.
     */
    private long totalDuration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_record);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader)findViewById(R.id.top_bar);
        refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_content);

        totalTimeView = (TextView)findViewById(R.id.tv_total_time);

        questionLayout = (LinearLayout)findViewById(R.id.ll_question);
        questionList = (ListViewCanNotScroll)findViewById(R.id.lv_question);

        recommendLayout = (LinearLayout)findViewById(R.id.ll_recommend_content);
        recommendList = (RecyclerView)findViewById(R.id.rv_recommend_content);


        header.setDefaultTitle("练习记录", "");
        // The right button starts hidden and is shown only once a refresh returns a non-null
        // "total", so the history screen cannot be opened before a summary has arrived.
        header.getmRightBtn().setVisibility(View.GONE);
        header.getmRightBtn().setText("更多");

        questions = new ArrayList<>();
        // The adapter is built over the still-empty questions list, so the list shows no rows
        // until the first successful refresh.
        questionAdapter = new LessonQuestionAdapter(context, questions);
        questionList.setAdapter(questionAdapter);

        // SectionListHelper supplies the adapter, its click listener and a grid layout manager
        // that is itself built from the adapter, so the adapter has to exist before either of the
        // other two is created.
        recommendAdapter = SectionListHelper.createSectionAdapter(context);
        recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(context, recommendAdapter));
        recommendList.setLayoutManager(SectionListHelper.createGridLayoutManager(context, recommendAdapter));
        recommendList.setHasFixedSize(true);
        recommendList.setAdapter(recommendAdapter);


        // A refresh is started as soon as the views exist; the listener that issues
        // requestTrainingRecord is attached in initEvents, which onCreate calls right after this
        // method.
        refreshLayout.autoRefresh();
    }


    @Override
    protected void initEvents() {
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {
                startActivity(new Intent(context, TrainingHistoryActivity.class));
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestTrainingRecord();
            }
        });



        questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions inside questions are acted on; any other position is ignored
                // instead of making get throw.
                if(position  >= 0 && position < questions.size()) {
                    startActivity(QuestionAnswerActivity.createIntent(context, questions.get(position).id));
                }
            }
        });


    }


    public void onQuestionTitle(View view) {
        startActivity(new Intent(context, QuestionsFragment.class));
    }


    private void requestTrainingRecord() {
        // The summary URL is built from the logged-in user id, so each refresh asks for the
        // current account's data.
        String url = PFInterface.trainingSummary(AccountInfoManager.sharedManager().loginUserId());

        // The request is tagged "freshRequestTag"; the success callback binds results only when
        // the returned instance carries that tag, compared without regard to case.
        RoboSpiceInstance trainingRequest = RoboSpiceManager.getInstance().startGetRequest(this, url,
                72,
                "freshRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String result, String requestUrl) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // optInt yields 0 when "errorCode" is absent, so a response without
                            // that key is treated as a success.
                            int errorCode = json.optInt("errorCode");

                            if(errorCode == 0) {
                                if(instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                                    Gson gson = new Gson();

                                    // isNull is true both for a missing key and for an explicit
                                    // JSON null; in either case the history button is hidden again
                                    // and totalDuration keeps its previous value.
                                    if(!json.isNull("total")) {
                                        header.getmRightBtn().setVisibility(View.VISIBLE);
                                        JSONObject totalJson = json.optJSONObject("total");
                                        totalDuration = totalJson.optLong("duration");
                                        bindTotalTime();
                                    }
                                    else
                                        header.getmRightBtn().setVisibility(View.GONE);


                                    if(!json.isNull("commend")) {
                                        // Gson parses the raw "commend" text; a null result skips
                                        // binding, so both sections keep whatever they showed
                                        // before.
                                        commend = gson.fromJson(json.optString("commend"), CommendBean.class);

                                        if(commend != null)
                                            bindCommendContent();
                                    }

                                }
                            }
                        } catch (Exception e) {
                            // Any parse or binding exception is only logged, and execution falls
                            // through so the refresh indicator is still stopped.
                            e.printStackTrace();
                        }

                        // Runs for every success callback, including a non-zero errorCode and a
                        // tag mismatch, so the spinner is turned off after any reply.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        showCustomToast("刷新失败，请检查网络");
                        refreshLayout.setRefreshing(false);
                    }
                });

        putNetworkTask(trainingRequest);
    }

    private void bindCommendContent() {
        // Null or empty questions only hide the section; the previous contents of questions stay
        // in the hidden list.
        if(commend.questions == null || commend.questions.size() <= 0) {
            questionLayout.setVisibility(View.GONE);
        }
        else {
            questionLayout.setVisibility(View.VISIBLE);
            // Cleared and refilled in place, then notifyDataSetChanged, so the adapter keeps
            // working on the list it was built with.
            questions.clear();
            questions.addAll(commend.questions);
            questionAdapter.notifyDataSetChanged();
        }



        if(commend.datas != null && commend.datas.size() > 0) {
            recommendLayout.setVisibility(View.VISIBLE);

            // commend.datas is copied into a new ArrayList, which buildSections turns into adapter
            // rows; the true flag is passed through as given.
            ArrayList<SectionBean> sections = new ArrayList<>();
            sections.addAll(commend.datas);

            recommendAdapter.setData(SectionListHelper.buildSections(context, sections, true));
        }
        else {
            recommendLayout.setVisibility(View.GONE);
        }
    }


    private void bindTotalTime() {
        // The view is cleared first because everything below only appends.
        totalTimeView.setText("");

        // Example: totalDuration 90061 gives days 1, hours (90061 - 86400) / 3600 = 1 and minutes
        // (90061 - 86400 - 3600) / 60 = 1, shown as 1天1小时1分钟; leftover seconds are dropped.
        int days = (int)(totalDuration / 86400);
        int hours = (int)((totalDuration - days * 86400) / 3600);
        int minutes = (int)((totalDuration - 86400 * days - hours * 3600) / 60);
        // Any total under 60 seconds, including 0, makes all three parts 0, and the fixed red
        // message is shown instead of numbers.
        if(minutes == 0 && hours == 0 && days == 0) {
            totalTimeView.setTextColor(getResources().getColor(R.color.state_red));
            totalTimeView.append("不到一分钟");
        }
        else {
            totalTimeView.setTextColor(getResources().getColor(R.color.rgb_59_59_59));
            // Each non-zero part is appended as a red, bold number at 1.5 times the text size,
            // followed by its unit in the base color set above. Zero parts are skipped, so 3600
            // seconds reads 1小时 alone.
            if(days > 0) {
                SpannableString daySpan = new SpannableString(String.format("%s", days));
                daySpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.state_red)), 0, daySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                daySpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, daySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                daySpan.setSpan(new RelativeSizeSpan(1.5f), 0, daySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalTimeView.append(daySpan);
                totalTimeView.append("天");
            }
            if(hours > 0) {
                SpannableString hourSpan = new SpannableString(String.format("%s", hours));
                hourSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.state_red)), 0, hourSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hourSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, hourSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hourSpan.setSpan(new RelativeSizeSpan(1.5f), 0, hourSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalTimeView.append(hourSpan);
                totalTimeView.append("小时");
            }
            if(minutes > 0) {
                SpannableString minSpan = new SpannableString(String.format("%s", minutes));
                minSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.state_red)), 0, minSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                minSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, minSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                minSpan.setSpan(new RelativeSizeSpan(1.5f), 0, minSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalTimeView.append(minSpan);
                totalTimeView.append("分钟");
            }
        }
    }
}
