/*
 * Loads the filter tags for tag id 0 into a four-column grid that can be reloaded by
 * pull-to-refresh. It uses the same request and response handling as the schedule filter screen.
 * The class is marked deprecated. Its result handling passes RESULT_OK from request code 233 back
 * to the caller and then finishes.
 */
package com.jalritec.yinyueba.common.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.jalritec.yinyueba.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Deprecated
public class ScheduleInstrumentActivity extends BaseActivity {

    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Shared with the adapter by reference and refilled in place after each successful response.
     */
    private List<ScheduleTagEntity> tags;
    private ScheduleInstrumentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_instrument);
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
        // Starts the first load through the refresh layout; later pulls call requestTags through
        // the listener above.
        refreshLayout.autoRefresh();

        recyclerView = (RecyclerView) findViewById(R.id.rv_content);
        // Four entries per row, unlike the vertical list of the filter screen.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setHasFixedSize(true);

        tags = new ArrayList<>();
        adapter = new ScheduleInstrumentAdapter(context, tags);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores positions outside the current list, including every click while it is
                // empty.
                if (position < 0 || position >= tags.size()) return;
                ScheduleTagEntity data = tags.get(position);

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void initHeader() {
        header = (PFHeader) findViewById(R.id.bar_top);
        // The title is fixed; no server title replaces it here.
        header.setDefaultTitle("选择乐器", "");
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                // Finishes without setting a result, so the caller receives RESULT_CANCELED.
                finish();
            }

            @Override
            public void onRightClicked() {
            }
        });
    }

    private void requestTags() {
        // This screen reads no extras, so it always requests tag id 0.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
                context,
                PFInterface.apiScheduleFilter(0),
                72,
                "freshRequestTag",
                0,
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String resultStr, String urlStr) {
                        try {
                            JSONObject resultObj = new JSONObject(resultStr);
                            int errorCode = resultObj.optInt("errorCode");
                            // optInt returns 0 when errorCode is absent, so that case also counts
                            // as success.
                            if (errorCode == 0) {
                                String filters = resultObj.optString("tags", "");
                                List<ScheduleTagEntity> newFilters = (List<ScheduleTagEntity>) JsonUtils.fromJson(filters, new TypeToken<List<ScheduleTagEntity>>() {}.getType());
                                // A null or empty list keeps the rows already shown. A parse that
                                // throws lands in the catch and is reported as a failure.
                                if (newFilters != null && newFilters.size() > 0) {
                                    tags.clear();
                                    tags.addAll(newFilters);
                                    adapter.notifyDataSetChanged();
                                }
                                // The spinner stops on the success path only after the rows are
                                // updated.
                                refreshLayout.setRefreshing(false);
                            } else {
                                // A non-zero errorCode is handled like a network failure.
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
        // Only request code 233 combined with RESULT_OK is acted on, by passing RESULT_OK up and
        // closing. Every other combination leaves the screen open.
        switch (requestCode) {
            case 233: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        setResult(Activity.RESULT_OK);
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
