/*
 * Shows one level of schedule filter tags fetched from the server for a given tag id, and lets the
 * user drill down until an entry carries a schedule. Tapping an entry without a schedule opens
 * another instance of this same screen for that entry's id. Tapping one with a schedule opens
 * ScheduleDetailActivity. Both are started for a result. Each instance passes RESULT_OK, or the
 * custom result code 233 with its data, up to its own caller and finishes, so a choice made deep
 * in the chain unwinds every filter screen.
 */
package com.jalritec.yinyueba.common.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.yinyueba.common.entity.ScheduleTagEntity;
import com.jalritec.yinyueba.common.utils.DialogUtils;
import com.jalritec.yinyueba.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 课表筛选页面
 */
public class ScheduleFilterActivity extends BaseActivity {

    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Backing list shared with the adapter by reference; it is refilled in place, so the adapter
     * sees new rows after notifyDataSetChanged.
     */
    private List<ScheduleTagEntity> tags;
    private ScheduleFilterAdapter adapter;

    private String title;
    /**
     * Tag whose filter entries are requested from the server; 0 when the extra is absent.
     */
    private long tagId;
    /**
     * Schedule the user is already studying; it is compared with a tapped entry's schedule id and
     * passed on unchanged to nested filter screens.
     */
    private long scheduleId;
    /**
     * Not read by this screen except to pass it on to nested filter screens.
     */
    private long recordId;
    /**
     * Passed unchanged to nested filter screens and to the detail screen.
     */
    private boolean isReplace;

    /**
     * The extra keys written here must match those read in onCreate; scheduleStudyRecordId is
     * stored under the key recordId.
     */
    public static Intent createIntent(Context context, String title, long tagId, long scheduleId, long scheduleStudyRecordId, boolean isReplace) {
        Intent intent = new Intent(context, ScheduleFilterActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("tagId", tagId);
        intent.putExtra("scheduleId", scheduleId);
        intent.putExtra("recordId", scheduleStudyRecordId);
        intent.putExtra("isReplace", isReplace);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_instrument);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // Missing long extras default to 0, and a missing isReplace defaults to false.
        tagId = intent.getLongExtra("tagId", 0);
        scheduleId = intent.getLongExtra("scheduleId", 0);
        recordId = intent.getLongExtra("recordId", 0);
        isReplace = intent.getBooleanExtra("isReplace", false);
        // initHeader runs first so that header is set before any tag response tries to update the
        // title.
        initHeader();
        initList();
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    private void initList() {
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestTags();
            }
        });
        refreshLayout.autoRefresh();

        recyclerView = (RecyclerView) findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        tags = new ArrayList<>();
        adapter = new ScheduleFilterAdapter(context, tags);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores positions outside the current list, which covers every click while the
                // list is still empty.
                if (position < 0 || position >= tags.size()) return;
                final ScheduleTagEntity data = tags.get(position);
                // An entry whose schedule id is 0 or less opens a nested filter screen, with its
                // sub title as the new title and its id as the new tagId. Request code 233 routes
                // that screen's result back into onActivityResult.
                if (data.getSchedule_id() <= 0) {
                    // continue filter
                    startActivityForResult(
                            createIntent(context, data.getSub_title(), data.getId(), scheduleId, recordId, isReplace),
                            233);
                } else {
                    // Picking the schedule already being studied first shows a confirmation
                    // dialog; any other schedule opens its detail screen directly with request
                    // code 234.
                    if (scheduleId == data.getSchedule_id()) {
                        DialogUtils.show(
                                ScheduleFilterActivity.this,
                                "提示",
                                "您定制的课表与您正在学习的课表相同",
                                "继续学习",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // After starting the detail screen, this screen finishes
                                        // at once with RESULT_OK, so its caller unwinds without
                                        // waiting for a detail result.
                                        startActivityForResult(
                                                ScheduleDetailActivity.newIntent(context, data.getSchedule_id(), 0, isReplace, 233),
                                                234);
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                },
                                "关闭",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, null);
                    } else {
                        // goto shedule detail
                        startActivityForResult(
                                ScheduleDetailActivity.newIntent(context, data.getSchedule_id(), 0, isReplace, 233),
                                234);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void initHeader() {
        header = (PFHeader) findViewById(R.id.bar_top);
        // Shows the intent title until a server response supplies another one.
        header.setDefaultTitle(title, "");
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                // Finishing without setting a result gives the caller RESULT_CANCELED, which a
                // parent filter screen ignores, so the parent stays open.
                finish();
            }

            @Override
            public void onRightClicked() {
            }
        });
    }

    private void requestTags() {
        // The request is registered through putNetworkTask and fetches the filter entries for the
        // current tagId.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
                context,
                PFInterface.apiScheduleFilter(tagId),
                72,
                "freshRequestTag",
                0,
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String resultStr, String urlStr) {
                        try {
                            JSONObject resultObj = new JSONObject(resultStr);
                            int errorCode = resultObj.optInt("errorCode");
                            // optInt returns 0 when errorCode is absent, so a body without that
                            // field is also treated as success.
                            if (errorCode == 0) {
                                String filters = resultObj.optString("tags", "");
                                // A null or empty parse result keeps the rows already shown. A
                                // parse that throws goes to the catch below and is reported as a
                                // failure.
                                List<ScheduleTagEntity> newFilters = (List<ScheduleTagEntity>) JsonUtils.fromJson(filters, new TypeToken<List<ScheduleTagEntity>>() {
                                }.getType());
                                if (newFilters != null && newFilters.size() > 0) {
                                    tags.clear();
                                    tags.addAll(newFilters);
                                    adapter.notifyDataSetChanged();
                                }
                                String titleServer = resultObj.optString("title");
                                // An empty or missing server title falls back to the title passed
                                // in the intent.
                                header.setDefaultTitle(TextUtils.isEmpty(titleServer) ? title : titleServer, "");
                                // The spinner is stopped only after the rows and title are
                                // updated.
                                refreshLayout.setRefreshing(false);
                            } else {
                                // A non-zero errorCode takes the same path as a network failure: a
                                // toast, then stopping the spinner.
                                onRequestFailed(spiceInstance, urlStr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onRequestFailed(spiceInstance, urlStr);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance spiceInstance, String urlStr) {
                        showCustomToast("请求失败，请检查网络");
                        // Stopping the spinner lets the user pull to retry.
                        refreshLayout.setRefreshing(false);
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way. RESULT_OK is passed up without data, and
        // the custom result code 233 is passed up with the returned intent, so that data reaches
        // the top of the filter chain. Any other result code, such as a cancel, leaves this screen
        // open.
        switch (requestCode) {
            case 233: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;

                    // Here 233 serves as a result code, separate from its use as a request code.
                    case 233: {
                        setResult(233, data);
                        finish();
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            case 234: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;

                    case 233: {
                        setResult(233, data);
                        finish();
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }
    }
}
