/*
 * Shows a browsable lesson catalogue: a top bar and horizontal tag strip, a grid of recommended
 * sections, and a paged, filterable list of lessons below them. A pull-to-refresh runs
 * loadTagsAndFilters, which fetches tags, filters and ads from the course filter configuration. It
 * then restarts paging and calls loadLessons, which fills pagingList page by page. Picking a tag
 * or completing the filter dialog also restarts paging and calls loadLessons, using the shared
 * tags, allFilters and selectedFilters state. The top bar and tag strip exist twice, once inside
 * the list header and once pinned above the list. A scroll listener shows the pinned copy once the
 * header scrolls away, and scrollSource keeps the two tag strips scrolling together.
 */
package com.jalritec.ychmusic.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PageCursor;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.LessonEntity;
import com.jalritec.model.LessonFilterEntity;
import com.jalritec.model.PageEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.model.SectionBean.NearbyBean;
import com.jalritec.model.TagEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.CommonUtils2;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.album.AlbumGroupActivity;
import com.jalritec.ychmusic.activity3.lessons.LessonActivity;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.LessonAdapter;
import com.jalritec.ychmusic.adapter.LessonTagAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.dialog.LessonFilterDialog;
import com.jalritec.yinyueba.main.lesson.LessonSearchV2Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pull-to-refresh listener drives the first load, and every later lesson request goes through
 * loadLessons, so lessonRequestSeq can drop any response that is no longer current.
 */
public class LessonFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Pinned copies of the bar and tag strip, placed outside the list; filterLayout is made visible
   * only once the list has scrolled past the recommend grid.
   */
  private RelativeLayout topLayout;
  private TextView leftText;
  private TextView rightText;
  private RelativeLayout filterLayout;
  private ImageView filterIcon;
  private RecyclerView filterRecycler;
  private LinearLayout contentLayout;

  /**
   * Copies held in headerView, which the lesson adapter shows as its first row, so they scroll
   * away with the list.
   */
  private View headerView;
  private RelativeLayout headerTopLayout;
  private TextView headerLeftText;
  private TextView headerRightText;
  private RelativeLayout headerFilterLayout;
  private ImageView headerFilterIcon;
  private RecyclerView headerFilterRecycler;
  private RecyclerView recommendRecycler;
  private SrlRecyclerView<LessonEntity> lessonList;
  private TextView emptyText;

  /**
   * attachParam is appended as-is to the config URL; an appId of 0 or less makes the request send
   * appId=3.
   */
  private String attachParam;
  private int appId;

  /**
   * Which tag strip drives the other: 1 while the header strip is on screen, 2 while the pinned
   * one is shown, 0 until the first switch, when neither mirrors.
   */
  private int scrollSource;

  private int headerHeight;
  /**
   * Gates the list scroll handler; loadTagsAndFilters clears it during a reload and restores it on
   * failure, and loadLessons sets it again.
   */
  private boolean listReady;

  /**
   * One list shown by both tag strips through the same tagAdapter, so a selection change appears
   * in both.
   */
  private List<TagEntity> tags;
  private LessonTagAdapter tagAdapter;
  private TagEntity selectedTag;
  /**
   * filters holds only the server's global filters; allFilters is those plus the selected tag's
   * own filters and is what the dialog is given; selectedFilters maps a filter key to its chosen
   * values and feeds buildFilterQuery.
   */
  private List<LessonFilterEntity> filters;
  private List<LessonFilterEntity> allFilters;
  private Map<String, List<String>> selectedFilters;
  private LessonFilterDialog filterDialog;

  // 广告列表相关
  private List<NearbyBean> adList;
  private RecyclerHeaderFooterAdapter<NearbyBean> adAdapter;

  // 列表相关
  private PageCursor<LessonEntity> pagingList;
  private LessonAdapter lessonAdapter;
  /**
   * Incremented by each loadLessons call; a response whose captured number no longer matches is
   * ignored, so an older tag or filter request cannot overwrite newer results.
   */
  private int lessonRequestSeq;

  public static LessonFragment newInstance(String attach, int appId) {
    LessonFragment lessonFragment = new LessonFragment();
    Bundle bundle = new Bundle();
    bundle.putString("attach", attach);
    bundle.putInt("appId", appId);
    lessonFragment.setArguments(bundle);
    return lessonFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_lesson, container, false);
  }

  @Override
  protected void initViews() {
    // Without arguments attachParam stays null and appId stays 0, which loadTagsAndFilters handles
    // through TextUtils.isEmpty and the appId > 0 check.
    if (getArguments() != null) {
      attachParam = getArguments().getString("attach", "");
      appId = getArguments().getInt("appId", 0);
    }

    topLayout = (RelativeLayout) findViewById(R.id.rl_top_lesson);
    leftText = (TextView) findViewById(R.id.tv_left);
    rightText = (TextView) findViewById(R.id.tv_right);
    filterLayout = (RelativeLayout) findViewById(R.id.rl_filter_lesson);
    filterIcon = (ImageView) findViewById(R.id.iv_filter);
    filterRecycler = (RecyclerView) findViewById(R.id.rv_filter);
    contentLayout = (LinearLayout) findViewById(R.id.ll_content);

    // Inflated with no parent because it becomes a row of the lesson list; it reuses the pinned
    // bar's view ids, so onClick can dispatch clicks from both copies by id.
    headerView = LayoutInflater.from(mContext).inflate(R.layout.header_lesson, null);
    recommendRecycler = (RecyclerView) headerView.findViewById(R.id.rv_recommend);
    headerTopLayout = (RelativeLayout) headerView.findViewById(R.id.rl_top_lesson);
    headerLeftText = (TextView) headerView.findViewById(R.id.tv_left);
    headerRightText = (TextView) headerView.findViewById(R.id.tv_right);
    headerFilterLayout = (RelativeLayout) headerView.findViewById(R.id.rl_filter_lesson);
    headerFilterIcon = (ImageView) headerView.findViewById(R.id.iv_filter);
    headerFilterRecycler = (RecyclerView) headerView.findViewById(R.id.rv_filter);
    emptyText = (TextView) headerView.findViewById(R.id.tv_empty);

    selectedFilters = new HashMap<>();

    // 推荐课程列表初始化
    adList = new ArrayList<>();
    adAdapter = SectionListHelper.createSectionAdapter(mContext);
    adAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, adAdapter));
    recommendRecycler.setLayoutManager(SectionListHelper.createGridLayoutManager(mContext, adAdapter));
    recommendRecycler.setHasFixedSize(true);
    recommendRecycler.setAdapter(adAdapter);

    // 课程Tag列表初始化
    tags = new ArrayList<>();
    tagAdapter = new LessonTagAdapter(mContext, tags);
    // Ignored while a refresh runs and for positions past the list; tapping the already selected
    // tag does nothing.
    tagAdapter.setOnItemClickListener(new OnItemClickListener2() {
      @Override
      public void onItemClick(View view, int position) {
        if (!lessonList.isRefreshing() && position < tags.size()) {
          selectedTag = tags.get(position);
          if (!selectedTag.isSelected()) {
            for (TagEntity tagEntity : tags) {
              tagEntity.setSelected(false);
            }
            selectedTag.setSelected(true);
            tagAdapter.notifyDataSetChanged();

            // Chosen filter values are dropped on a tag change, and allFilters is rebuilt from the
            // global filters plus the new tag's filters, so the dialog offers only what applies to
            // this tag.
            selectedFilters.clear();
            headerFilterIcon.setSelected(false);
            filterIcon.setSelected(false);
            allFilters.clear();
            allFilters.addAll(filters);
            if (selectedTag != null && selectedTag.getFilters() != null && selectedTag.getFilters().size() > 0) {
              allFilters.addAll(selectedTag.getFilters());
            }
            if (filterDialog != null) {
              filterDialog.notifyDataSetChanged();
            }

            // Paging restarts before the request, so the first page for the new tag replaces the
            // list instead of being appended to it.
            pagingList.reset();
            lessonList.setRefreshing(true);
            loadLessons();
          }
        }
      }

      @Override
      public void onItemLongClick(View view, int position) {
      }
    });
    headerFilterRecycler.setLayoutManager(
        new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    headerFilterRecycler.setHasFixedSize(true);
    headerFilterRecycler.setAdapter(tagAdapter);
    // Mirrors horizontal scrolling into the pinned strip only while scrollSource is 1; the pinned
    // strip's own listener requires 2, so the scrollBy it receives is not echoed back.
    headerFilterRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (scrollSource == 1) {
          filterRecycler.scrollBy(dx, dy);
        }
      }
    });

    filterRecycler.setLayoutManager(
        new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    filterRecycler.setHasFixedSize(true);
    filterRecycler.setAdapter(tagAdapter);
    // Reverse mirror, active only while the pinned strip is the visible one (scrollSource 2).
    filterRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (scrollSource == 2) {
          headerFilterRecycler.scrollBy(dx, dy);
        }
      }
    });
    filters = new ArrayList<>();
    allFilters = new ArrayList<>();

    // 课程列表初始化
    pagingList = new PageCursor<>();
    lessonAdapter = new LessonAdapter(mContext, pagingList.getItems());
    lessonAdapter.showHeader(headerView);
    lessonAdapter.setOnItemClickListener(new OnItemClickListener2() {
      @Override
      public void onItemClick(View view, int position) {
        // The header takes adapter position 0, so position 1 maps to item 0 in pagingList.
        int realPos = position;
        if (lessonAdapter.isShowHeader()) {
          realPos = position - 1; // 真实position要减去header的数量
        }
        LessonEntity lessonEntity = pagingList.getItems().get(realPos);
        // Only album items open a screen: is_group equal to "1" in any case opens
        // AlbumGroupActivity, while empty, null or any other value opens CreationRouterActivity;
        // template items do nothing on click.
        if ("album".equalsIgnoreCase(lessonEntity.getType())
            && lessonEntity.getData() instanceof AlbumBean) {
          AlbumBean albumBean = (AlbumBean) lessonEntity.getData();
          Intent intent = new Intent(mContext, TextUtils.isEmpty(albumBean.is_group)
              || !albumBean.is_group.equalsIgnoreCase("1") ? CreationRouterActivity.class : AlbumGroupActivity.class);
          intent.putExtra("albumId", albumBean.id);
          startActivity(intent);
        }
      }

      @Override
      public void onItemLongClick(View view, int position) {
      }
    });
    // Created in code and added to contentLayout, below the pinned bar.
    lessonList = new SrlRecyclerView<>(mContext, true);
    contentLayout.addView(lessonList);
    lessonList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    lessonList.setAdapter(lessonAdapter);
    lessonList.getRV().addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Compares the value h returned for the list with the recommend grid's height, e.g. 400: h
        // 350 selects mode 1 and hides the pinned bar, h 420 selects mode 2 and shows it. The
        // scrollSource checks keep visibility from being reset on every scroll event.
        if (listReady) {
          headerHeight = recommendRecycler.getLayoutManager().getHeight();
          int h = CommonUtils2.measureRecyclerHeight(lessonList.getRV());
          if (h < headerHeight && scrollSource != 1) {
            scrollSource = 1;
            filterLayout.setVisibility(View.GONE);
          } else if (h >= headerHeight && scrollSource != 2) {
            scrollSource = 2;
            filterLayout.setVisibility(View.VISIBLE);
          }
        }
      }
    });
    // A refresh reloads tags and filters first, and that request then loads the lessons.
    lessonList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadTagsAndFilters();
      }
    });
    // Loading more reuses the cursor's stored page, so it continues the current tag and filter
    // query.
    lessonList.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        loadLessons();
      }
    });
    // 数据加载
    lessonList.autoRefresh();

    // Header View和Content View可以共享Listener
    leftText.setOnClickListener(this);
    rightText.setOnClickListener(this);
    filterIcon.setOnClickListener(this);

    headerRightText.setOnClickListener(this);
    headerLeftText.setOnClickListener(this);
    headerFilterIcon.setOnClickListener(this);
  }

  @Override
  protected void initEvents() {

  }

  @Override
  protected void init() {

  }

  /**
   * Does nothing until initViews has created the list and adapter.
   */
  public void scrollToTop() {
    if (lessonList != null && lessonAdapter != null) {
      lessonList.getRV().smoothScrollToPosition(0);
    }
  }

  /**
   * Example URL: appId 0 with attachParam "a=b" gives "<courseFilterConf>&appId=3&a=b". The
   * previous listReady value is kept so a failed reload can restore it.
   */
  private void loadTagsAndFilters() {
    final boolean wasReady = listReady;
    listReady = false;
    String url = String.format("%s&appId=%s", PFInterface.courseFilterConf(), appId > 0 ? appId : "3");
    if (!TextUtils.isEmpty(attachParam)) {
      url = String.format("%s&%s", url, attachParam);
    }
    putNetworkTask(
        RoboSpiceManager.getInstance().startGetRequest(mActivity, url, false, "", 0, new RoboSpiceInterface() {
          @Override
          public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
            try {
              JSONObject responseObject = new JSONObject(responseStr);
              if (responseObject.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                // Tags are replaced in full. The earlier selection survives when a new tag has the
                // same id, compared ignoring case: previous id "7" with new ids 3, 7 and 9 selects
                // the new "7" object. With no match the first tag is selected.
                tags.clear();
                List<TagEntity> tagEntities = gson.fromJson(responseObject.optString("tags", ""),
                    new TypeToken<List<TagEntity>>() {
                    }.getType());
                if (tagEntities != null && tagEntities.size() > 0) {
                  tags.addAll(tagEntities);
                  // 更新Tag列表选中状态
                  TagEntity previous = selectedTag != null ? selectedTag : tags.get(0);
                  selectedTag = tags.get(0);
                  for (TagEntity entity : tags) {
                    if (previous.getId().equalsIgnoreCase(entity.getId())) {
                      selectedTag = entity;
                      break;
                    }
                  }
                  selectedTag.setSelected(true);
                  // The header tag strip is shown only when the server returned at least one tag.
                  headerFilterLayout.setVisibility(View.VISIBLE);
                }
                tagAdapter.notifyDataSetChanged();

                // selectedFilters is left as it was, so filter values chosen in the dialog carry
                // over a refresh while the filter lists are rebuilt.
                filters.clear();
                allFilters.clear();
                List<LessonFilterEntity> filterEntities = gson.fromJson(responseObject.optString("filters", ""),
                    new TypeToken<List<LessonFilterEntity>>() {
                    }.getType());
                if (filterEntities != null && filterEntities.size() > 0) {
                  filters.addAll(filterEntities);
                  allFilters.addAll(filterEntities);
                }
                if (selectedTag != null && selectedTag.getFilters() != null && selectedTag.getFilters().size() > 0) {
                  allFilters.addAll(selectedTag.getFilters());
                }
                if (filterDialog != null) {
                  filterDialog.notifyDataSetChanged();
                }

                adList.clear();
                // The single ads section is wrapped in a list for buildSections; adList is cleared
                // first and passed to the adapter even when nothing was parsed.
                SectionBean ads = gson.fromJson(responseObject.optString("ads", ""), SectionBean.class);
                if (ads != null) {
                  ArrayList<SectionBean> sectionBeans = new ArrayList<>();
                  sectionBeans.add(ads);
                  ArrayList<NearbyBean> adBeans = SectionListHelper.buildSections(mContext, sectionBeans, true);
                  if (adBeans != null && adBeans.size() > 0) {
                    adList.addAll(adBeans);
                  }
                }
                adAdapter.setData(adList);

                // loadLessons is responsible for stopping the refresh indicator on this path.
                pagingList.reset();
                loadLessons();
              } else {
                // A non-zero errorCode, and any parse exception below, end in the same failure
                // handling: a toast, refresh stopped and listReady restored.
                onRequestFailed(instance, urlStr);
              }
            } catch (Exception e) {
              e.printStackTrace();
              onRequestFailed(instance, urlStr);
            }
          }

          @Override
          public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
            showCustomToast("加载失败，请稍后再试");
            lessonList.stopRefreshing();
            listReady = wasReady;
          }
        }));
  }

  /**
   * Builds the first-page URL: courseFilter(page, size, firstLoadTime), then "&tagId=", then one
   * "&key=v1,v2" per chosen filter. For example, tag 5 with {level:[1,2]} gives
   * "&tagId=5&level=1,2". With no tag from the server, "&tagId=" is left out.
   */
  private String buildFilterQuery() {
    // After the last value of a key, the delete removes its trailing comma.
    StringBuilder sb = new StringBuilder();
    if (selectedTag != null) {
      sb.append("&tagId=").append(selectedTag.getId());
    }
    Iterator iter = selectedFilters.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) iter.next();
      sb.append("&").append(entry.getKey()).append("=");
      for (String value : entry.getValue()) {
        sb.append(value).append(",");
      }
      sb.delete(sb.length() - 1, sb.length());
    }
    return String.format("%s%s", PFInterface.courseFilter(pagingList.getPageNumber(), pagingList.getPageSize(),
        pagingList.getFirstLoadTime()), sb.toString());
  }

  private void loadLessons() {
    // When the cursor holds no page entity, the URL is built from the cursor's page number, size
    // and first-load time; otherwise the server-supplied page URL is used.
    listReady = true;
    final int requestSeq = ++lessonRequestSeq;
    String url = pagingList.getPage() == null ? buildFilterQuery() : pagingList.getPage().getUrl();
    putNetworkTask(
        RoboSpiceManager.getInstance().startGetRequest(mActivity, url, false, "", 0, new RoboSpiceInterface() {
          @Override
          public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
            try {
              JSONObject responseObject = new JSONObject(responseStr);
              if (responseObject.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                // Stale check: if tag A's request was number 3 and tag B's is number 4, A's
                // response is dropped. It is only reached with errorCode 0; stale error responses
                // are dropped in onRequestFailed.
                if (requestSeq != lessonRequestSeq) {
                  return;
                }
                // A first-page response replaces the items instead of appending to them.
                if (pagingList.getPageNumber() <= 1) {
                  pagingList.getItems().clear();
                }

                JSONArray datasArr = responseObject.optJSONArray("datas");
                if (datasArr != null && datasArr.length() > 0) {
                  List<LessonEntity> lessonEntities = new ArrayList<>();
                  for (int i = 0; i < datasArr.length(); i++) {
                    JSONObject dataObj = datasArr.getJSONObject(i);
                    LessonEntity beanEntity = new LessonEntity();
                    beanEntity.setType(dataObj.optString("type", ""));
                    // The type is kept so a click can tell album items from others: "template"
                    // data parses as SectionBean, anything else as AlbumBean.
                    if ("template".equalsIgnoreCase(beanEntity.getType())) {
                      beanEntity.setData(gson.fromJson(dataObj.optString("data", ""), SectionBean.class));
                    } else {
                      beanEntity.setData(gson.fromJson(dataObj.optString("data", ""), AlbumBean.class));
                    }
                    lessonEntities.add(beanEntity);
                  }
                  // Responses flagged isPreCache fill only an empty list and never touch the
                  // cursor or the all-loaded state.
                  if (instance.isPreCache()) {
                    if (pagingList.isEmpty()) {
                      pagingList.getItems().addAll(lessonEntities);
                      lessonList.finishLoadMore();
                    }
                  } else {
                    pagingList.getItems().addAll(lessonEntities);
                    long time = responseObject.optLong("time", 0);
                    PageEntity pageEntity = gson.fromJson(responseObject.optString("page", ""), PageEntity.class);
                    boolean hasNext;
                    // Without a server page URL, more pages are assumed when the page came back
                    // full: with a page size of 20, 20 items keep loading on and 12 mark all
                    // loaded. The entity is set to null so the next URL is built from the cursor
                    // again.
                    if (pageEntity == null || TextUtils.isEmpty(pageEntity.getUrl())) {
                      hasNext = lessonEntities.size() >= pagingList.getPageSize();
                      pageEntity = null;
                    } else {
                      hasNext = pageEntity.hasNext();
                    }
                    if (hasNext) {
                      lessonList.finishLoadMore();
                    } else {
                      lessonList.finishAllLoaded();
                    }
                    pagingList.setPage(pageEntity, time);
                  }
                } else {
                  // An empty datas array marks the list as fully loaded; the empty text then
                  // depends on whether earlier pages left items.
                  lessonList.finishAllLoaded();
                }
                lessonAdapter.notifyDataSetChanged();
                emptyText.setVisibility(pagingList.getItems().size() > 0 ? View.GONE : View.VISIBLE);
                lessonList.stopRefreshing();
              } else {
                onRequestFailed(instance, urlStr);
              }
            } catch (Exception e) {
              e.printStackTrace();
              onRequestFailed(instance, urlStr);
            }
          }

          @Override
          public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
            // Stale failures are ignored. Otherwise existing items stay visible and load-more
            // stays open for a retry, and an empty list shows the empty text and stops load-more.
            if (requestSeq != lessonRequestSeq) {
              return;
            }
            boolean cacheOk = pagingList.getItems().size() > 0;
            if (cacheOk) {
              lessonList.finishLoadMore();
              emptyText.setVisibility(View.GONE);
            } else {
              lessonList.finishAllLoaded();
              emptyText.setVisibility(View.VISIBLE);
            }
            lessonList.stopRefreshing();
            showCustomToast("加载失败，请稍后再试");
          }
        }));
  }

  @Override
  public void onClick(View v) {
    // Both copies of the bar use the ids tv_left, tv_right and iv_filter, so this single switch
    // serves the pinned bar and the header.
    int id = v.getId();
    switch (id) {
      case R.id.tv_left:
        onLeft(v);
        break;
      case R.id.tv_right:
        onRight(v);
        break;
      case R.id.iv_filter:
        onFilter(v);
        break;
    }
  }

  /**
   * A logged-in user goes to LessonActivity; anyone else is sent to the phone login screen.
   */
  public void onLeft(View view) {
    if (AccountInfoManager.sharedManager().isUserLogined()) {
      startActivity(LessonActivity.newIntent(mActivity));
    } else {
      Intent intent = new Intent(mContext, PFPhoneLoginActivity.class);
      startActivity(intent);
    }
  }

  public void onRight(View view) {
    startActivity(LessonSearchV2Activity.createIntent(mActivity));
  }

  public void onFilter(View view) {
    // A new dialog is built on each tap with allFilters and selectedFilters. It is kept in
    // filterDialog so tag changes and config reloads can call notifyDataSetChanged on it.
    filterDialog = new LessonFilterDialog(mActivity, allFilters, selectedFilters);
    filterDialog.setOnCompleteListener(new LessonFilterDialog.OnCompleteListener() {
      @Override
      public void onComplete() {
        // Finishing the dialog reloads from the first page with the chosen filters.
        pagingList.reset();
        lessonList.setRefreshing(true);
        loadLessons();
      }
    });
    filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Both filter icons show the selected state whenever at least one filter key is chosen.
        headerFilterIcon.setSelected(selectedFilters != null && !selectedFilters.isEmpty());
        filterIcon.setSelected(selectedFilters != null && !selectedFilters.isEmpty());
      }
    });
    filterDialog.show();
  }
}
