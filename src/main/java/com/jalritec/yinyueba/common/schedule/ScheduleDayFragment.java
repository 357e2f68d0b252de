/*
 * Shows one day's schedule items in a vertical list and opens the study screen for them. Arguments
 * packed by newInstance are read back in init, which builds the adapter only for a non-empty list.
 * A tap opens study only when starting is allowed and the previous item is viewed; otherwise a
 * toast explains why. When study returns OK, items up to the reported index are marked viewed, the
 * host may show a share prompt, and the host content refreshes. The host must be a
 * ScheduleDetailActivity, and it can push new state through updateState.
 */
package com.jalritec.yinyueba.common.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.yinyueba.common.entity.ScheduleCreationEntity;
import com.jalritec.yinyueba.common.utils.ToastUtils;

import java.util.ArrayList;

public class ScheduleDayFragment extends BaseFragment {

    /**
     * Gates tapping into study and also drives adapter highlighting through updateState.
     */
    private boolean canStart;
    private long recordId;
    private int currentDay;
    private ArrayList<ScheduleCreationEntity> scheduleEntities;
    private RecyclerView recyclerView;
    private ScheduleCreationAdapter adapter;
    /**
     * Set in onCreateView by casting the host; onActivityResult calls back into it.
     */
    private ScheduleDetailActivity activity;

    /**
     * Stores the list and state in arguments so they survive fragment recreation; init reads them
     * back under the same keys.
     */
    public static ScheduleDayFragment newInstance(ArrayList<ScheduleCreationEntity> item, boolean canStart, long recordId, int currentDay) {

        Bundle args = new Bundle();
        args.putSerializable("datas", item);
        args.putBoolean("canStart", canStart);
        args.putLong("recordId", recordId);
        args.putInt("currentDay",currentDay);
        ScheduleDayFragment fragment = new ScheduleDayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when the inflater, container or host is missing; the cast throws if the host
        // is another activity type.
        View layoutView = null;
        activity = (ScheduleDetailActivity) getActivity();
        if (inflater != null && container != null && activity != null) {
            layoutView = inflater.inflate(R.layout.fragment_schedule_day, container, false);
            //防的下层点击穿透
            layoutView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        return layoutView;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void init() {
        Bundle data = getArguments();
        scheduleEntities = (ArrayList<ScheduleCreationEntity>) data.getSerializable("datas");
        // A missing or empty list returns here, so the other fields keep their defaults and the
        // adapter is never created.
        if (scheduleEntities == null || scheduleEntities.size() <= 0) return;
        canStart = data.getBoolean("canStart", false);
        recordId = data.getLong("recordId", 0);
        currentDay = data.getInt("currentDay",0);
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        adapter = new ScheduleCreationAdapter(mActivity, scheduleEntities, canStart);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View v, int position) {
                if (position < 0 || position >= scheduleEntities.size()) {
                    return;
                }
                // The previous item gates access: position 0 has none and opens whenever canStart
                // is true, while position 3 opens only if item 2 is viewed.
                int lastPos = position - 1;
                ScheduleCreationEntity lastEntity = null;
                if (lastPos >= 0) {
                    lastEntity = scheduleEntities.get(lastPos);
                }
                ScheduleCreationEntity entity = scheduleEntities.get(position);
                if (canStart && (lastEntity == null || lastEntity.isViewed())) {
                    startStudy(position);
                } else {
                    // A blocked item from a later day, e.g. day 3 while currentDay is 2, gets the
                    // day message; otherwise the order reminder.
                    if (entity.getDay() > currentDay) {
                        ToastUtils.show(mActivity, String.format("这是第%s天的课程，请不要心急哦~", entity.getDay()));
                    } else {
                        ToastUtils.show(mActivity, "请按照课表顺序进行学习！");
                    }
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void startStudy(int position) {
        // Passes the whole list, the tapped position and the record id; request code 233 matches
        // onActivityResult.
        Intent intent = ScheduleStudyActivity.newIntent(mActivity, scheduleEntities, position, recordId);
        startActivityForResult(intent, 233);
    }

    /**
     * Only canStart changes the rows right away; recordId and currentDay apply from the next tap
     * or result. Requires init to have built the adapter.
     */
    public void updateState(boolean canStart, long recordId, int currentDay) {
        this.canStart = canStart;
        adapter.setHighlightEnabled(canStart);
        adapter.notifyDataSetChanged();
        this.recordId = recordId;
        this.currentDay = currentDay;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 233:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            // Clamps the returned highest viewed index into range: with five
                            // items, 7 becomes 4 and -1 becomes 0; a missing extra also yields 0,
                            // marking the first item viewed.
                            int max = data.getIntExtra("creationViewedMaxPosition", 0);
                            if (max < 0) max = 0;
                            if (max > scheduleEntities.size() - 1) max = scheduleEntities.size() - 1;
                            // Marking every item up to that index viewed unlocks the next one
                            // under the tap rule.
                            for (int i = 0; i <= max; i++) {
                                scheduleEntities.get(i).setViewed(true);
                            }
                            adapter.notifyDataSetChanged();
                            // Shows the share prompt only when the last item was reached and it
                            // belongs to the current day.
                            if (max ==scheduleEntities.size()-1 && currentDay == scheduleEntities.get(max).getDay()) {
                                activity.showResultShare();
                            }
                        }
                        // Runs for every OK result, even without data, so the host reloads its
                        // content.
                        activity.getContentRefresh().autoRefresh();
                    // Other result codes change nothing.
                    default:
                }
            default:
        }
    }
}
