/*
 * Shows one schedule split into days, with a horizontal strip of days above a ViewPager holding
 * one ScheduleDayFragment per day. loadSchedule fetches the day list, the schedule, today's day
 * number and VIP offer data from the server, then refills the shared dayEntities list that both
 * the strip adapter and the pager adapter read. A tap on the strip or a swipe on the pager both
 * end in selectDay. selectDay marks the chosen day, rebuilds the bottom action button through
 * updateActionButton and pushes the day's state into its fragment. The action button can create
 * the schedule, start or share study, or open a purchase. The header's right button toggles a tool
 * panel offering replace and delete.
 */
package com.jalritec.yinyueba.common.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.CommendBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.PrepayUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.yinyueba.common.entity.ScheduleDayEntity;
import com.jalritec.yinyueba.common.entity.ScheduleEntity;
import com.jalritec.util.DensityUtils;
import com.jalritec.yinyueba.common.utils.DialogUtils;
import com.jalritec.yinyueba.common.utils.JsonUtils;
import com.jalritec.yinyueba.common.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class ScheduleDetailActivity extends BaseActivity {

    private PFHeader header;

    private LinearLayout optionsLayout;
    private TextView optionsText;
    private HtmlView optionHtmlView;

    private AutoSwipeRefreshLayout contentRefresh;

    private RelativeLayout lessonInfoLayout, nameLayout;
    private TextView nameText, timeLessonText, difficultyText, progressText;
    private ProgressBar scheduleProgress;

    private RecyclerView dayRecycler;
    /**
     * The single list read by dayAdapter, which was handed this instance, and by pagerAdapter,
     * which reads the field directly; it is cleared and refilled in place so both adapters keep
     * seeing the same data.
     */
    private List<ScheduleDayEntity> dayEntities;
    private ScheduleDayAdapter dayAdapter;

    private ViewPager contentPager;
    private ScheduleDetailPagerAdapter pagerAdapter;

    private RelativeLayout toolLayout;
    private TextView replaceText, deleteText;

    /**
     * Start from the intent extras, where 0 means absent, and are overwritten from the server's
     * schedule object after each successful load.
     */
    private long scheduleId, recordId;
    private boolean isReplace;
    private CommendBean commend;
    private ScheduleEntity schedule;
    /**
     * Caller-supplied value that defaults to 233 when absent; only 234 changes what the replace
     * action does.
     */
    private int from;
    /**
     * Day number the server reports for today; a day whose number is less than or equal to it is
     * passed to its fragment with a true flag, and only the page matching it gets the study or
     * share button.
     */
    private int currentDay;

    /**
     * Packs the values under the same keys onCreate reads back, so a key renamed here must be
     * renamed there too.
     */
    public static Intent newIntent(Context context, long schedule_id, long record_id, boolean isReplace, int from) {
        Intent intent = new Intent(context, ScheduleDetailActivity.class);
        intent.putExtra("scheduleId", schedule_id);
        intent.putExtra("recordId", record_id);
        intent.putExtra("isReplace", isReplace);
        intent.putExtra("from", from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_detail);

        Intent intent = getIntent();
        // Missing extras fall back to ids of 0, isReplace false and a from value of 233.
        scheduleId = intent.getLongExtra("scheduleId", 0);
        recordId = intent.getLongExtra("recordId", 0);
        isReplace = intent.getBooleanExtra("isReplace", false);
        from = intent.getIntExtra("from", 233);

        // The header listener touches toolLayout only when clicked, so it can be installed before
        // initToolViews assigns that field.
        initHeader();
        initContentViews();
        initToolViews();
    }

    private void initToolViews() {
        toolLayout = (RelativeLayout) findViewById(R.id.rl_tool);
        // Tapping the panel's own area hides it again, so the open panel works as a dismissable
        // overlay.
        toolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolLayout.setVisibility(View.GONE);
            }
        });

        replaceText = (TextView) findViewById(R.id.tv_replace);
        replaceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolLayout.setVisibility(View.GONE);
                // With from equal to 234 this opens ScheduleFilterActivity with the current ids
                // and closes itself; any other value hands both ids back to the caller under
                // result code 233 and closes.
                switch (from) {
                    case 234:
                        startActivity(ScheduleFilterActivity.createIntent(context, "选择乐器", 0, scheduleId, recordId, true));
                        finish();
                        break;
                    default:
                        Intent intent = new Intent();
                        intent.putExtra("scheduleId", scheduleId);
                        intent.putExtra("recordId", recordId);
                        setResult(233, intent);
                        finish();
                        break;
                }
            }
        });

        deleteText = (TextView) findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolLayout.setVisibility(View.GONE);
                // Deletion waits for confirmation: only the positive button calls deleteSchedule,
                // and the negative one just closes the dialog.
                DialogUtils.show(ScheduleDetailActivity.this, "提示", "确认删除当前课表？",
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteSchedule();
                                dialogInterface.dismiss();
                            }
                        }, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, null, null);
            }
        });
    }

    private void initContentViews() {
        optionsLayout = (LinearLayout) findViewById(R.id.ll_options);
        optionsText = (TextView) findViewById(R.id.tv_options);
        optionHtmlView = (HtmlView) findViewById(R.id.hv_option);

        contentRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        // Pull-to-refresh reloads the whole schedule; the autoRefresh call below is the only
        // trigger of the first load inside this activity.
        contentRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSchedule();
            }
        });
        contentRefresh.autoRefresh();

        lessonInfoLayout = (RelativeLayout) findViewById(R.id.rl_lesson_info);
        nameLayout = (RelativeLayout) findViewById(R.id.rl_name);
        nameText = (TextView) findViewById(R.id.tv_name);
        timeLessonText = (TextView) findViewById(R.id.tv_time_lesson);
        difficultyText = (TextView) findViewById(R.id.tv_difficulty);
        scheduleProgress = (ProgressBar) findViewById(R.id.pb_schedule);
        progressText = (TextView) findViewById(R.id.tv_progress);

        dayRecycler = (RecyclerView) findViewById(R.id.rv_day);
        dayRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        dayRecycler.setHasFixedSize(true);
        dayEntities = new ArrayList<>();
        dayAdapter = new ScheduleDayAdapter(context, dayEntities);
        dayAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // The bounds check ignores taps that arrive while the list is empty or being
                // replaced. Moving the pager makes onPageSelected run selectDay, so strip and
                // pager stay in step through one path.
                if (position >= 0 && position < dayEntities.size()) contentPager.setCurrentItem(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        dayRecycler.setAdapter(dayAdapter);

        contentPager = (ViewPager) findViewById(R.id.vp_content);
        // The adapter starts with an empty list, so the pager shows no pages until the first load
        // fills dayEntities.
        pagerAdapter = new ScheduleDetailPagerAdapter(getSupportFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position >= 0 && position < dayEntities.size()) selectDay(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initHeader() {
        header = (PFHeader) findViewById(R.id.bar_top);
        // Hidden until updateActionButton finds a purchased schedule that has a record.
        header.getmRightBtn().setVisibility(View.GONE);
        header.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_wo_dian2, 0);
        header.setDefaultTitle("\u8bfe\u8868\u8be6\u60c5", "");
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }

            @Override
            public void onRightClicked() {
                if (toolLayout.getVisibility() == View.GONE) toolLayout.setVisibility(View.VISIBLE);
                else toolLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    /**
     * Scrolls the strip, clears every day's selection flag and then sets only the chosen one,
     * redraws the strip, rebuilds the action button and refreshes the fragment. Example: with
     * currentDay 3, choosing the day numbered 2 sends true and the day numbered 5 sends false. The
     * action button must be rebuilt after the pager already shows this position, because
     * updateActionButton reads the pager's current item.
     */
    private void selectDay(int position) {
        dayRecycler.smoothScrollToPosition(position);
        for (ScheduleDayEntity dayEntity : dayEntities) dayEntity.setSelected(false);
        dayEntities.get(position).setSelected(true);
        dayAdapter.notifyDataSetChanged();
        updateActionButton();
        ((ScheduleDayFragment) pagerAdapter.scheduleDayFragments.get(position)).updateState(dayEntities.get(position).getDay() <= currentDay, recordId, currentDay);
    }

    private void loadSchedule() {
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(context, PFInterface.apiSchedule(scheduleId, recordId), 72, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String responseStr, String urlStr) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // optInt yields 0 when errorCode is missing, so a response without that key is
                    // treated as success.
                    if (jsonObject.optInt("errorCode") == 0) {
                        currentDay = jsonObject.optInt("current_day"); // 今天属于第几天
                        List<ScheduleDayEntity> scheduleDayEntities = JsonUtils.fromJson(jsonObject.optString("datas", ""), new TypeToken<List<ScheduleDayEntity>>() {
                        }.getType());
                        // An empty or unparsable day list leaves the old days on screen, but the
                        // spinner is still stopped below.
                        if (scheduleDayEntities != null && scheduleDayEntities.size() > 0) {
                            dayEntities.clear();
                            dayEntities.addAll(scheduleDayEntities);

                            // One pass finds the index of today's day, or -1 if it is absent, and
                            // the largest item count of any day. Example: days holding 3, 5 and 2
                            // items give a height of 5, so the pager is sized to 5 × 40dp + 12dp,
                            // which is 212dp in pixels.
                            int currentPosition = -1;
                            int height = 0;
                            for (int i = 0; i < dayEntities.size(); i++) {
                                ScheduleDayEntity scheduleDay = dayEntities.get(i);
                                if (currentDay == scheduleDay.getDay()) currentPosition = i;
                                height = scheduleDay.getDatas().size() > height ? scheduleDay.getDatas().size() : height;
                            }

                            // Falls back to the first day when today is not among the returned
                            // days.
                            int position = currentPosition != -1 ? currentPosition : 0;
                            contentPager.getLayoutParams().height = height * DensityUtils.dpToPx(context, 40) + DensityUtils.dpToPx(context, 12);
                            // Must follow the list refill so getCount matches the new size before
                            // the pager is moved to the chosen page.
                            pagerAdapter.notifyDataSetChanged();
                            contentPager.setCurrentItem(position);

                            schedule = JsonUtils.fromJson(jsonObject.optString("schedule", ""), ScheduleEntity.class);
                            // Keeps the previous ids when the response has no schedule or the
                            // schedule has no record.
                            scheduleId = schedule != null ? schedule.getId() : scheduleId;
                            recordId = schedule != null && schedule.getRecord() != null ? schedule.getRecord().getId() : recordId;
                            commend = JsonUtils.fromJson(jsonObject.optString("commend", ""), CommendBean.class);

                            // schedule and commend have to be assigned before selectDay, because
                            // updateActionButton reads both. selectDay is called directly because
                            // setCurrentItem on the page already shown raises no onPageSelected.
                            bindScheduleInfo();
                            selectDay(position);
                        }
                        contentRefresh.setRefreshing(false);
                    } else {
                        // A non-zero errorCode, and any exception while parsing, reuse the failure
                        // path, which shows a toast and stops the spinner.
                        onRequestFailed(roboSpiceInstance, urlStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestFailed(roboSpiceInstance, urlStr);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
                showCustomToast("\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
                contentRefresh.setRefreshing(false);
            }
        }));
    }

    private void bindScheduleInfo() {
        if (schedule != null) {
            nameText.setText(schedule.getTitle());
            timeLessonText.setText(String.format("\u8bfe\u7a0b\u5468\u671f\uff1a%s", schedule.getCycle()));
            difficultyText.setText(String.format("\u8bfe\u7a0b\u96be\u5ea6\uff1a%s", schedule.getDifficulty_tag()));
            // The percentage is clamped into 0..100, with 0 when there is no record; for example
            // 130 becomes 100 and -5 becomes 0.
            int percent = schedule.getRecord() != null ? schedule.getRecord().getProgress_percentage() : 0;
            percent = percent < 0 ? 0 : percent;
            percent = percent <= 100 ? percent : 100;
            scheduleProgress.setProgress(percent);
            progressText.setText(String.format("%s%%", percent));
            // Left padding moves the label along with the bar: percent/100 × (screen width − 26dp)
            // + 13dp. Example: on a 1080px screen at density 3, 50% gives 0.5 × (1080 − 78) + 39 =
            // 540px.
            progressText.setPadding((int) ((float) percent / 100 * (DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 26))) + DensityUtils.dpToPx(context, 13), 0, DensityUtils.dpToPx(context, 13), 0);
        }
    }

    /**
     * Posts {"id": scheduleId} behind a loading dialog. On success it reports RESULT_OK to the
     * caller and resets recordId to 0, so the reload that follows is requested with record 0 and
     * picks up the new record id from the response.
     */
    private void createSchedule() {
        showLoadingDialog("请稍后");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(context, PFInterface.apiScheduleCreate(), jsonObject.toString(), "freshRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String responseStr, String urlStr) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.optInt("errorCode") == 0) {
                        dismissLoadingDialog();
                        ToastUtils.show(context, "课表创建成功");
                        setResult(RESULT_OK);
                        recordId = 0;
                        contentRefresh.autoRefresh();
                    } else {
                        onRequestFailed(roboSpiceInstance, urlStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestFailed(roboSpiceInstance, urlStr);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
                dismissLoadingDialog();
                showCustomToast("\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
            }
        }));
    }

    /**
     * Posts {"id": scheduleId}; on success it reports RESULT_OK and closes the screen, and on
     * failure the screen stays open with a toast.
     */
    private void deleteSchedule() {
        showLoadingDialog("请稍后");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(context, PFInterface.apiScheduleDelete(), jsonObject.toString(), "freshRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String responseStr, String urlStr) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.optInt("errorCode") == 0) {
                        dismissLoadingDialog();
                        ToastUtils.show(context, "课表删除成功");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        onRequestFailed(roboSpiceInstance, urlStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestFailed(roboSpiceInstance, urlStr);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
                dismissLoadingDialog();
                showCustomToast("\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
            }
        }));
    }

    /**
     * Chooses one of three button setups. If the schedule is purchased and has a record, a study
     * or share button appears only on today's page. If it is purchased but has no record, a create
     * button appears. Otherwise a VIP purchase or a membership page is offered. A null schedule
     * always takes the last branch.
     */
    private void updateActionButton() {
        if (schedule != null && schedule.getPurchased() > 0) {
            if (schedule.getRecord() != null) {
                header.getmRightBtn().setVisibility(View.VISIBLE);
                // Reads the pager's current page, which in both callers of selectDay already
                // equals the selected position.
                final ScheduleDayEntity tempScheduleDay = dayEntities.get(contentPager.getCurrentItem());
                if (tempScheduleDay != null && tempScheduleDay.getDay() == currentDay) {
                    optionsLayout.setVisibility(View.VISIBLE);
                    // A day counts as complete only when every item is viewed, so a day with no
                    // items counts as complete.
                    boolean isComplete = true;
                    for (int i = 0; i < tempScheduleDay.getDatas().size(); i++) {
                        if (!tempScheduleDay.getDatas().get(i).isViewed()) {
                            isComplete = false;
                            break;
                        }
                    }
                    if (isComplete) {
                        optionsText.setText("成果分享");
                        optionsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(ScheduleStudyCompleteActivity.newIntent(context, recordId, currentDay));
                            }
                        });
                    } else {
                        optionsText.setText("开始学习");
                        optionsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Targets the first unviewed item at click time; if all were
                                // viewed since the label was set, it falls back to item 0.
                                int pos = 0;
                                for (int i = 0; i < tempScheduleDay.getDatas().size(); i++) {
                                    if (!tempScheduleDay.getDatas().get(i).isViewed()) {
                                        pos = i;
                                        break;
                                    }
                                }
                                ((ScheduleDayFragment) pagerAdapter.scheduleDayFragments.get(contentPager.getCurrentItem())).startStudy(pos);
                            }
                        });
                    }
                } else optionsLayout.setVisibility(View.GONE);
            } else {
                header.getmRightBtn().setVisibility(View.GONE);
                optionsLayout.setVisibility(View.VISIBLE);
                optionsText.setText("完成定制");
                optionsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When opened to replace an existing schedule, creation waits for
                        // confirmation; otherwise it starts at once.
                        if (isReplace) {
                            DialogUtils.show(ScheduleDetailActivity.this, "提示", "确认替换之前的课表？",
                                    "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            createSchedule();
                                        }
                                    }, "取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }, null, null);
                        } else {
                            createSchedule();
                        }
                    }
                });
            }
        } else {
            header.getmRightBtn().setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            boolean hasVipItem = false;
            // An offer needs commend, its vip entry, that entry's item and an item id above 0;
            // anything missing shows the membership button instead.
            if (commend != null && commend.vip != null && commend.vip.getItem() != null && commend.vip.getItem().getId() > 0) {
                hasVipItem = true;
            }
            if (hasVipItem) {
                if (TextUtils.isEmpty(commend.vip.getDescription())) {
                    optionHtmlView.setVisibility(View.GONE);
                } else {
                    optionHtmlView.setVisibility(View.VISIBLE);
                    optionHtmlView.loadHtml(commend.vip.getDescription());
                }
                optionsText.setText(commend.vip.getBtn());
                optionsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After a successful payment the schedule is reloaded so the purchased
                        // state takes effect; failure, cancel and other outcomes leave the screen
                        // unchanged.
                        CommonUtils2.purchaseLesson(ScheduleDetailActivity.this, commend.vip, new PrepayUtils.PayListener() {
                            @Override
                            public void onSuccess(String message) {
                                loadSchedule();
                            }

                            @Override
                            public void onFail(String reason) {

                            }

                            @Override
                            public void onCancel(String reason) {

                            }

                            @Override
                            public void onOther(String message) {

                            }
                        });
                    }
                });
            } else {
                optionHtmlView.setVisibility(View.GONE);
                // The label depends on whether the schedule already has a record.
                optionsText.setText(schedule != null && schedule.getRecord() != null ? "成为会员继续学习" : "成为会员完成定制");
                optionsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils2.openVipInfo(context);
                    }
                });
            }
        }
    }

    /**
     * Keeps every fragment it creates or restores in a SparseArray keyed by position, so selectDay
     * and the study button can call methods on the fragment of a given page.
     */
    private class ScheduleDetailPagerAdapter extends FragmentPagerAdapter{

        private SparseArray<ScheduleDayFragment> scheduleDayFragments;

        private ScheduleDetailPagerAdapter(FragmentManager fm) {
            super(fm);
            scheduleDayFragments = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int position) {
            ScheduleDayFragment scheduleDayFragment = scheduleDayFragments.get(position);
            if (scheduleDayFragment == null) {
                ScheduleDayEntity scheduleDay = dayEntities.get(position);
                // The fragment gets the day's items, its flag, recordId and currentDay only at
                // creation; later changes reach it through updateState in selectDay.
                scheduleDayFragment = ScheduleDayFragment.newInstance(scheduleDay.getDatas(), scheduleDay.getDay() <=  currentDay, recordId, currentDay);
                scheduleDayFragments.put(position, scheduleDayFragment);
            }
            return scheduleDayFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored by the fragment manager skip getItem, so they are cached here too.
            ScheduleDayFragment scheduleDayFragment = (ScheduleDayFragment) super.instantiateItem(container, position);
            scheduleDayFragments.put(position, scheduleDayFragment);
            return scheduleDayFragment;
        }

        @Override
        public int getCount() {
            // The page count follows the shared list, which is why notifyDataSetChanged has to run
            // after each refill.
            return dayEntities.size();
        }
    }

    /**
     * Switches the existing button to the share action used for completed days; optionsLayout
     * visibility is left as it is.
     */
    public void showResultShare() {
        this.optionsText.setText("成果分享");
        this.optionsText.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                startActivity(ScheduleStudyCompleteActivity.newIntent(context, recordId, currentDay));
            }
        });
    }

    /**
     * Exposes the refresh layout so other code can drive or stop the refresh spinner.
     */
    public AutoSwipeRefreshLayout getContentRefresh() {
        return contentRefresh;
    }
}
