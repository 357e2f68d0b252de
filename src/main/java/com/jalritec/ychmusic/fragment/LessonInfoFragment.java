/*
 * Shows a paged list of the logged-in user's records: purchases for type 234, history for any
 * other type. init wires the list: a refresh resets pagingState before calling requestRecords, and
 * load-more calls requestRecords directly. The fragment is its own network callback:
 * onRequestSuccess merges each page into pagingState.items and then copies them into records, the
 * list the adapter draws. Tapping a record opens its link.
 */
package com.jalritec.ychmusic.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.BhvRecordEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.LessonInfoAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class LessonInfoFragment extends BaseFragment implements RoboSpiceInterface {
  private SrlListView listView;
  private List<BhvRecordEntity> records;
  private LessonInfoAdapter adapter;
  /**
   * pagingState holds the accumulated pages and the paging position; records is only the adapter's
   * copy, rebuilt after each response.
   */
  private PagedList<BhvRecordEntity> pagingState;
  private int type;

  public static LessonInfoFragment newInstance(int type) {
    LessonInfoFragment lessonInfoFragment = new LessonInfoFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("type", type);
    lessonInfoFragment.setArguments(bundle);
    return lessonInfoFragment;
  }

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
    pagingState = new PagedList<>();
    records = new ArrayList<>();
    // Without arguments the type is 233, which requestRecords treats as history.
    type = getArguments() == null ? 233 : getArguments().getInt("type");
    adapter = new LessonInfoAdapter(mContext, records, type);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside records are ignored, and records with an empty link do nothing on tap.
        if (position < 0 || position >= records.size()) {
          return;
        }
        BhvRecordEntity entity = records.get(position);
        if (!TextUtils.isEmpty(entity.getLink())) {
          HtmlViewHelper.openLink(entity.getLink(), mContext, false);
        }
      }
    });
    listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Resetting first makes the request ask for page 1 and lets the response replace the
        // items.
        pagingState.reset();
        requestRecords();
      }
    });
    listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        requestRecords();
      }
    });
    listView.autoRefresh();
  }

  @Override
  public void onRequestSuccess(RoboSpiceInstance kEtagRoboSpiceInstance, String responseData,
                               String urlStr) {
    try {
      JSONObject jsonObject = new JSONObject(responseData);
      // Only responses tagged "freshRequestTag", the tag requestRecords sets, are merged.
      if (jsonObject.optInt("errorCode") == 0 && kEtagRoboSpiceInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
        Gson gson = new Gson();
        if (!jsonObject.isNull("records")) {
          ArrayList<BhvRecordEntity> recordEntities = gson.fromJson(jsonObject.optJSONArray("records").toString(),
              new TypeToken<List<BhvRecordEntity>>() {
              }.getType());
          // Pre-cached data fills only an empty state and returns early, skipping the copy at the
          // end.
          if (kEtagRoboSpiceInstance.isPreCache()) {
            if (pagingState.isEmpty()) {
              pagingState.items = recordEntities;
              records.clear();
              records.addAll(recordEntities);
              adapter.notifyDataSetChanged();
            }
            listView.stopRefreshing();
            listView.finishLoadMore();
            return;
          } else if (pagingState.pageIndex == 0) {
            pagingState.items = recordEntities;
          } else {
            pagingState.items.addAll(recordEntities);
          }
          // An empty page skips onPageLoaded, so the paging state is left as it was.
          if (recordEntities.size() > 0) {
            pagingState.onPageLoaded(jsonObject.optLong("time"));
          }
          adapter.notifyDataSetChanged();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Reached after a normal page, after a non-zero errorCode or another tag, and after a
    // JSONException; in each case records is rebuilt from pagingState.items and the indicators
    // stop.
    records.clear();
    records.addAll(pagingState.items);
    adapter.notifyDataSetChanged();
    listView.stopRefreshing();
    listView.finishLoadMore();
  }

  @Override
  public void onRequestFailed(RoboSpiceInstance kEtagRoboSpiceInstance, String urlStr) {
    // On failure only the indicators stop; the displayed records stay unchanged.
    listView.stopRefreshing();
    listView.finishLoadMore();
  }

  private void requestRecords() {
    // The page sent is pageIndex + 1, so index 0 requests page 1.
    String url;
    // 234为已购记录，其他类型（默认233）为历史记录
    switch (type) {
      case 234:
        url = PFInterface.bhvPurchased(AccountInfoManager.sharedManager().loginUserId(), pagingState.pageIndex + 1,
            pagingState.pageSize, pagingState.firstLoadTime);
        break;
      default:
        url = PFInterface.bhvHistory(AccountInfoManager.sharedManager().loginUserId(), pagingState.pageIndex + 1,
            pagingState.pageSize, pagingState.firstLoadTime);
        break;
    }
    putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, url, 74,
        "freshRequestTag", 0, this));
  }
}
