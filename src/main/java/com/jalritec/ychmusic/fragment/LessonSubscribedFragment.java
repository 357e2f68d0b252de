/*
 * Shows the signed-in user's subscribed albums in a paged pull-to-refresh list, topped by a header
 * with study totals and the current schedule. init builds the header first and then the list,
 * which starts a refresh; each load runs through loadAlbums, whose success handler fills the
 * header (showStudyRecord, updateSchedule) and the list from one JSON response. The schedule field
 * is shared by the load handler, updateSchedule and the lesson-info click. Activities opened from
 * the header report back through onActivityResult, which resets paging and reloads, and may reopen
 * the schedule filter.
 */
package com.jalritec.ychmusic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PageCursor;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.PageEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.album.AlbumGroupActivity;
import com.jalritec.ychmusic.adapter.SubscribedAlbumAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.yinyueba.common.entity.ScheduleEntity;
import com.jalritec.yinyueba.common.schedule.ScheduleDetailActivity;
import com.jalritec.yinyueba.common.schedule.ScheduleFilterActivity;
import com.jalritec.yinyueba.common.utils.JsonUtils;
import com.zennerel.appconfig.AppSettings;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

/**
 * Subscribed-albums tab; its header and list are wired in init, not in the empty initViews and
 * initEvents.
 */
public class LessonSubscribedFragment extends BaseFragment {

  private LinearLayout        contentLayout;
  private SrlRecyclerView<AlbumBean>   recyclerView;
  private TextView            emptyView;
  /**
   * Holds the loaded items, the page number and the next-page URL; the adapter is built over its
   * item list, so changes to it show after notifyDataSetChanged.
   */
  private PageCursor<AlbumBean>        pageHelper;
  private SubscribedAlbumAdapter adapter;

  /**
   * Header inflated separately and handed to the adapter, so it scrolls as the list's first row.
   */
  private View                headerView;
  private LinearLayout        studyTotalLayout;
  private RelativeLayout      studyTotalCard;
  private TextView            totalTimeText;
  private TextView            studyTimeText;
  private RelativeLayout scheduleLayout;
  private RelativeLayout      lessonInfoLayout;
  private RelativeLayout titleLayout;
  private TextView            titleText;
  private TextView            cycleText;
  private TextView difficultyText;
  private ProgressBar         scheduleProgress;
  private TextView            progressText;
  private RelativeLayout  customScheduleLayout;

  /**
   * Schedule from the most recent successful load, or null when the response has none; null hides
   * the lesson info and shows the custom-schedule entry.
   */
  private ScheduleEntity      schedule;

  private AccountInfoManager accountManager;

  /**
   * Arguments are set to an empty bundle; no values are read from it in this class.
   */
  public static Fragment newInstance() {
    Fragment result = new LessonSubscribedFragment();
    Bundle bundle = new Bundle();

    result.setArguments(bundle);
    return result;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_subscribed, container, false);
  }

  @Override
  protected void initViews() {

  }

  @Override
  protected void initEvents() {

  }

  @Override
  protected void init() {
    // The header must exist before initList, because the adapter takes headerView and the auto
    // refresh started there writes to the header views.
    accountManager = AccountInfoManager.sharedManager();
    initHeader();
    initList();
  }

  private void initHeader() {
    headerView = LayoutInflater.from(mContext).inflate(R.layout.header_subscribed, null);

    studyTotalLayout = (LinearLayout) headerView.findViewById(R.id.ll_study_total);
    studyTotalLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the learned-records web page, with the base URL and the signed-in user's id as the
        // userId query parameter.
        startActivity(WebViewActivity.buildIntent(mActivity, String.format("%s%s?userId=%s", AppSettings.mobileBaseUrl, "/record/learned", accountManager.loginUserId())));
      }
    });

    studyTotalCard = (RelativeLayout) headerView.findViewById(R.id.rl_study_total);
    totalTimeText = (TextView) headerView.findViewById(R.id.tv_time_total);
    studyTimeText = (TextView) headerView.findViewById(R.id.tv_time_study);
    scheduleLayout = (RelativeLayout) headerView.findViewById(R.id.rl_schedule);

    lessonInfoLayout = (RelativeLayout) headerView.findViewById(R.id.rl_lesson_info);
    lessonInfoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks do nothing until a load has produced a schedule; a missing record is passed as id
        // 0. Request code 234 routes the result to the second branch of onActivityResult.
        if (schedule != null) {
          startActivityForResult(ScheduleDetailActivity.newIntent(mActivity, schedule.getId(), (schedule.getRecord() == null) ? 0L : schedule.getRecord().getId(), false, 233), 234);
        }
      }
    });
    titleLayout = (RelativeLayout) headerView.findViewById(R.id.rl_title);
    titleText = (TextView) headerView.findViewById(R.id.tv_title);
    cycleText = (TextView) headerView.findViewById(R.id.tv_time_lesson);
    difficultyText = (TextView) headerView.findViewById(R.id.tv_difficulty);
    scheduleProgress = (ProgressBar) headerView.findViewById(R.id.pb_schedule);
    progressText = (TextView) headerView.findViewById(R.id.tv_progress);

    customScheduleLayout = (RelativeLayout) headerView.findViewById(R.id.rl_custom_schedule);
    customScheduleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Request code 233 with zero ids and false; the same code is reused when onActivityResult
        // reopens this screen.
        startActivityForResult(ScheduleFilterActivity.createIntent(mActivity, "选择乐器", 0L, 0L, 0L, false), 233);
      }
    });

    emptyView = (TextView) headerView.findViewById(R.id.tv_empty);
    // The empty label lives in the header row, so it is stretched to the full screen width.
    emptyView.getLayoutParams().width = DensityUtils.getScreenWidth(mContext);
    emptyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the empty label closes the whole host activity.
        mActivity.finish();
      }
    });
  }

  private void initList() {
    contentLayout = (LinearLayout) findViewById(R.id.ll_content);
    recyclerView = new SrlRecyclerView<>(mContext, false);
    recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
            .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    pageHelper = new PageCursor<>();

    // The adapter shares pageHelper's list rather than a copy, so the load handler edits the items
    // in place.
    adapter = new SubscribedAlbumAdapter(mActivity, pageHelper.getItems());
    adapter.showHeader(headerView);
    adapter.setOnItemClickListener(new OnItemClickListener2() {
      @Override
      public void onItemClick(View view, int position) {
        // Adapter positions count the header row, so one is subtracted to index the items; the
        // result is then clamped into the item range.
        if (adapter.isShowHeader()) {
          position--;
        }
        if (position < 0) {
          position = 0;
        }
        if (position >= pageHelper.getItems().size()) {
          position = pageHelper.getItems().size() - 1;
        }

        AlbumBean album = pageHelper.getItems().get(position);
        // Albums whose is_group equals "1" (any case) open the group screen; all others, including
        // an empty value, open the creation router. Both get the album id under "albumId".
        Intent intent = new Intent(mContext,
            (TextUtils.isEmpty(album.is_group) || !album.is_group.equalsIgnoreCase("1")) ?
                CreationRouterActivity.class : AlbumGroupActivity.class);
        intent.putExtra("albumId", album.id);
        startActivity(intent);
      }

      @Override
      public void onItemLongClick(View view, int position) {
      }
    });
    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
    recyclerView.getRV().addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
        .colorResId(R.color.rgb_240_240_240).build());
    recyclerView.setAdapter(adapter);
    recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A pull-to-refresh resets paging first, so loadAlbums builds the first-page URL and the
        // success handler clears the old items.
        pageHelper.reset();
        loadAlbums();
      }
    });
    recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // Load-more keeps the cursor, so the next-page URL stored by setPage is used.
        loadAlbums();
      }
    });
    contentLayout.addView(recyclerView);
    // Triggers the first load right after the list is attached.
    recyclerView.autoRefresh();
  }

  /**
   * Fetches one page of albums and, from the same response, the study record and the schedule.
   */
  private void loadAlbums() {
    String url;
    // With no stored page the URL is built from the user id, page number, page size and first-load
    // time; after a page with a next URL that server URL is used as is.
    if (pageHelper.getPage() == null) {
      url = PFInterface.albumSubscribed(accountManager.loginUserId(),
          pageHelper.getPageNumber(), pageHelper.getPageSize(), pageHelper.getFirstLoadTime());
    } else {
      url = pageHelper.getPage().getUrl();
    }

    RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(mActivity, url,
        false, "", 0, new RoboSpiceInterface() {
      @Override
      public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
        try {
          JSONObject jsonObject = new JSONObject(result);

          // Any non-zero errorCode is treated like a network failure.
          if (jsonObject.optInt("errorCode") == 0) {
            showStudyRecord(jsonObject.optJSONObject("record"));
            schedule = JsonUtils.fromJson(jsonObject.optString("schedule"), ScheduleEntity.class);
            updateSchedule();

            boolean isToLoadMore = false;
            PageEntity page = null;

            Type type = new TypeToken<List<AlbumBean>>(){}.getType();
            List<AlbumBean> items = JsonUtils.fromJson(jsonObject.optString("albums", ""), type);
            // Page one (or lower) replaces the list; later pages append to it.
            if (pageHelper.getPageNumber() <= 1) {
              pageHelper.getItems().clear();
            }
            if (items != null && items.size() > 0) {
              // A pre-cached response only fills an empty list and does not advance the cursor, so
              // the network response that follows still loads page one properly.
              if (instance.isPreCache()) {
                if (pageHelper.isEmpty()) {
                  pageHelper.getItems().addAll(items);
                  recyclerView.finishLoadMore();
                }
              } else {
                pageHelper.getItems().addAll(items);
                long time = jsonObject.optLong("time", 0);
                page = JsonUtils.fromJson(jsonObject.optString("page", ""), PageEntity.class);
                // A page object with a URL decides hasNext itself; otherwise a full page means
                // there may be more, e.g. a page size of 20 with 20 items keeps load-more on and
                // 19 items ends it.
                if (page != null && !TextUtils.isEmpty(page.getUrl())) {
                  isToLoadMore = page.hasNext();
                } else {
                  page = null;
                  isToLoadMore = items.size() >= pageHelper.getPageSize();
                }

                if (isToLoadMore) {
                  recyclerView.finishLoadMore();
                } else {
                  recyclerView.finishAllLoaded();
                }

                // Storing the page (or null) with the server time sets the source of the next
                // load-more URL.
                pageHelper.setPage(page, time);
              }
            } else {
              recyclerView.finishAllLoaded();
            }

            adapter.notifyDataSetChanged();

            // The empty label shows only when no items remain after this load.
            emptyView.setVisibility((pageHelper.getItems().size() > 0) ? View.GONE : View.VISIBLE);
            recyclerView.stopRefreshing();
          } else {
            onRequestFailed(instance, urlStr);
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Parse errors, including a malformed body, fall through to the failure path.
          onRequestFailed(instance, urlStr);
        }
      }

      @Override
      public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // Failure keeps any items already shown and leaves load-more on so the user can retry;
        // with no items it shows the empty label and stops further load-more.
        boolean hasItems = pageHelper.getItems().size() > 0;
        if (hasItems) {
          recyclerView.finishLoadMore();
          emptyView.setVisibility(View.GONE);
        } else {
          recyclerView.finishAllLoaded();
          emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView.stopRefreshing();

        showCustomToast("加载失败，请稍后再试");
      }
    });
    putNetworkTask(instance);
  }

  /**
   * Shows the schedule block and picks one of its two states.
   */
  private void updateSchedule() {
    scheduleLayout.setVisibility(View.VISIBLE);

    if (schedule != null) {
      customScheduleLayout.setVisibility(View.GONE);
      lessonInfoLayout.setVisibility(View.VISIBLE);

      titleText.setText(schedule.getTitle());

      cycleText.setText(String.format("课程周期：%s", schedule.getCycle()));
      difficultyText.setText(String.format("课程难度：%s", schedule.getDifficulty_tag()));

      int rate = 0;
      if (schedule.getRecord() != null) {
        rate = schedule.getRecord().getProgress_percentage();
      }
      // Progress is clamped to 0..100 before it is used for both the bar and the label offset.
      if (rate < 0) {
        rate = 0;
      }
      if (rate > 100) {
        rate = 100;
      }
      scheduleProgress.setProgress(rate);
      progressText.setText(String.format("%s%%", rate));
      // shift the percentage label so it follows the progress position
      progressText.setPadding(DensityUtils.dp2px(mContext, 13f) + (int) (((float) rate / 100.0f) *
          (DensityUtils.getScreenWidth(mContext) - DensityUtils.dp2px(mContext, 26f))), 0,
          DensityUtils.dp2px(mContext, 13f), 0);
    } else {
      customScheduleLayout.setVisibility(View.VISIBLE);
      lessonInfoLayout.setVisibility(View.GONE);
    }
  }

  /**
   * A missing record object leaves both totals as they were.
   */
  private void showStudyRecord(JSONObject jsonObject) {
    if (jsonObject != null) {
      totalTimeText.setText("");
      // Text is cleared and rebuilt by appending, so the number keeps the default style and only
      // the unit suffix is restyled.
      totalTimeText.append(jsonObject.optString("days"));
      SpannableString daysExt = new SpannableString("天");
      // The suffix is drawn in a lighter colour at 0.6 of the text size.
      daysExt.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.black_light)), 0, daysExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      daysExt.setSpan(new RelativeSizeSpan(0.6f), 0, daysExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      totalTimeText.append(daysExt);

      studyTimeText.setText("");
      // The raw total_duration is divided by 60 with integer division and then 1 is added, so 150
      // shows 3 and 0 shows 1.
      studyTimeText.append(String.format("%s", (jsonObject.optInt("total_duration") / 60 + 1)));
      SpannableString timeExt = new SpannableString("分钟");
      timeExt.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.black_light)), 0, timeExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      timeExt.setSpan(new RelativeSizeSpan(0.6f), 0, timeExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      studyTimeText.append(timeExt);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 233 comes from the schedule filter and 234 from the schedule detail; both
    // handle result codes the same way.
    switch (requestCode) {
      case 233:
        switch (resultCode) {
          case Activity.RESULT_OK:
            // RESULT_OK only resets paging and reloads.
            pageHelper.reset();
            loadAlbums();
            break;
          // A result code of 233 reloads and then reopens the filter with the returned schedule
          // and record ids (0 when no data comes back) and true, again with request code 233, so
          // the same handling repeats when it returns.
          case 233:
            pageHelper.reset();
            loadAlbums();

            long scheduleId = 0;
            long recordId = 0;
            if (data != null) {
              scheduleId = data.getLongExtra("scheduleId", 0);
              recordId = data.getLongExtra("recordId", 0);
            }
            startActivityForResult(ScheduleFilterActivity.createIntent(mActivity, "选择乐器", 0L, scheduleId, recordId, true), 233);
            break;
        }
        break;

      case 234:
        switch (resultCode) {
          case Activity.RESULT_OK:
            pageHelper.reset();
            loadAlbums();
            break;
          case 233:
            pageHelper.reset();
            loadAlbums();

            long scheduleId = 0;
            long recordId = 0;
            if (data != null) {
              scheduleId = data.getLongExtra("scheduleId", 0);
              recordId = data.getLongExtra("recordId", 0);
            }
            startActivityForResult(ScheduleFilterActivity.createIntent(mActivity, "选择乐器", 0L, scheduleId, recordId, true), 233);
            break;
        }
        break;

    }
  }


}
