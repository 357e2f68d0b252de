/*
 * Shows the catalog inside a parent LessonCreationV2Fragment: an expandable list of lesson
 * sections and their playable slices, a header with tips and a course count, and a footer grid of
 * recommended courses. The data lives in the parent, namely its sections list, album and media
 * player. This fragment reads and changes that data and then calls the parent's refreshViews. When
 * a section with no slices is clicked, its slices are fetched over the network and the group opens
 * only after they arrive. Choosing a slice stops playback, records the new selection in the album
 * and reports "BREAK" if the earlier play had not completed. Getters expose the views and adapters
 * built here.
 */
package com.jalritec.yinyueba.main.lesson;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.SectionListHelper;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.yinyueba.common.entity.LessonSectionEntity;
import com.jalritec.yinyueba.common.utils.JsonUtils;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class LessonCatalogV2Fragment extends BaseFragment {

    private View headerView;//标题面板
    private LinearLayout middleTipsLayout;//提示布局
    private TextView middleTipsText;//提示文字
    private HtmlView middleTipsHtml;//提示富文本
    private TextView allCountText;//总课程数

    private View footerView;//推荐课程面板
    private LinearLayout recommendLayout;//推荐课程
    private RecyclerView recommendList;//推荐课程列表
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;

    private AutoSwipeRefreshLayout refreshLayout;//刷新
    private ExpandableListView listView;//章节列表
    private LessonSectionAdapter sectionAdapter;//章节适配器

    /**
     * Taken from getParentFragment in onCreateView; every handler below reaches the sections,
     * album and player through it.
     */
    private LessonCreationV2Fragment creationFragment;
    
    /**
     * Set by a group click and cleared by the next expansion, so only an expansion that follows a
     * group click scrolls that group to the top, including one finished after loadSlices succeeds.
     */
    private boolean scrollOnExpand;

    public LessonCatalogV2Fragment() {
    }

    public static LessonCatalogV2Fragment newInstance() {
        LessonCatalogV2Fragment fragment = new LessonCatalogV2Fragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        creationFragment = (LessonCreationV2Fragment) getParentFragment();
        View view = null;
        // The layout is inflated only when there is an inflater, a container and a parent
        // fragment; otherwise onCreateView returns null.
        if (inflater != null && container != null && creationFragment != null) {
            view = inflater.inflate(R.layout.fragment_lesson_catalog_v2, container, false);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches that no child takes are consumed here, so they do not fall through
                    // to views behind this layout.
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void init() {
        this.scrollOnExpand = false;
        // The header and footer must exist before initList adds them to the list; refreshViews is
        // called last, after every view and adapter here has been created.
        initHeader();
        initRecommend();
        initList();
        creationFragment.refreshViews();
    }

    private void initList() {
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the whole album through the parent rather than this list
                // alone.
                creationFragment.reloadAlbum();
            }
        });

        listView = (ExpandableListView) findViewById(R.id.elv_content);
        // Header and footer are added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        sectionAdapter = new LessonSectionAdapter(mActivity, creationFragment.getSections());

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int section_selected, long id) {
                boolean result = false;
                // Clicks are handled only when the parent's section count matches the adapter's
                // group count, so the index refers to the same section in both.
                if (creationFragment.getSections().size() > 0
                        && creationFragment.getSections().size() == sectionAdapter.getGroupCount()) {
                    LessonSectionEntity section = (LessonSectionEntity) creationFragment.getSections().get(
                            section_selected);
                    scrollOnExpand = true;
                    // Returning true for a section without slices blocks the default expansion;
                    // loadSlices opens the group after its request succeeds. Sections that already
                    // have slices return false and expand or collapse as usual.
                    if (section.getSlices().size() <= 0) {
                        result = true;
                        loadSlices(section_selected);
                    }
                }
                return result;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int section_selected, int slice_selected,
                    long id) {
                if (creationFragment.getSections().size() > 0
                        && creationFragment.getSections().size() == sectionAdapter.getGroupCount()) {
                    // Tapping the slice that is already selected does nothing: with section 1,
                    // slice 0 selected, tapping section 1, slice 0 is ignored, while tapping
                    // section 1, slice 2 switches.
                    if (creationFragment.getAlbum().section_selected != section_selected
                            || ((LessonSectionEntity) creationFragment.getSections().get(section_selected))
                                    .getSelected() != slice_selected) {
                        LessonSectionEntity section = (LessonSectionEntity) creationFragment.getSections().get(
                                section_selected);
                        // The slice index is used only when the section's slice count matches the
                        // adapter's child count for that group.
                        if (section.getSlices().size() > 0
                                && section.getSlices().size() == sectionAdapter.getChildrenCount(section_selected)) {
                            creationFragment.getMediaPlayer().stop();
                            // The new choice is stored in two places: the album's section_selected
                            // and the chosen section's selected slice index.
                            creationFragment.getAlbum().section_selected = section_selected;
                            creationFragment.getAlbum().sections.get(section_selected).setSelected(slice_selected);
                            creationFragment.refreshViews();
                            if (!creationFragment.isPlayCompleted()) {
                                creationFragment.reportPlayAction("BREAK");
                            }
                        }
                    }
                }
                // Returning false leaves the list's default child-click behaviour in place.
                return false;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (scrollOnExpand) {
                    scrollOnExpand = false;
                    // setSelectedGroup scrolls the list so the expanded group sits at the top.
                    listView.setSelectedGroup(groupPosition);
                }
            }
        });
        listView.setAdapter(sectionAdapter);
    }

    private void initRecommend() {
        footerView = LayoutInflater.from(mActivity).inflate(R.layout.footer_lesson_catalog_v2, null);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        recommendLayout = (LinearLayout) footerView.findViewById(R.id.ll_recommend);
        recommendList = (RecyclerView) footerView.findViewById(R.id.rv_recommend);

        // The adapter, its click listener and the grid layout manager all come from
        // SectionListHelper, and the layout manager is built from the adapter, so the adapter is
        // created first.
        recommendAdapter = SectionListHelper.createSectionAdapter(mContext);
        recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, recommendAdapter));
        recommendList.setLayoutManager(SectionListHelper.createGridLayoutManager(mContext, recommendAdapter));
        recommendList.setHasFixedSize(true);
        recommendList.setAdapter(recommendAdapter);

    }

    private void initHeader() {
        headerView = LayoutInflater.from(mActivity).inflate(R.layout.header_lesson_catalog_v2, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        middleTipsLayout = (LinearLayout) headerView.findViewById(R.id.ll_middle_tips);
        middleTipsText = (TextView) headerView.findViewById(R.id.tv_middle_tips);
        middleTipsHtml = (HtmlView) headerView.findViewById(R.id.hv_middle_tips);
        allCountText = (TextView) headerView.findViewById(R.id.tv_all_count);
    }

    /**
     * 加载子课
     * 
     * @param section_selected
     */
    private void loadSlices(final int section_selected) {
        final LessonSectionEntity tempSection = (LessonSectionEntity) creationFragment.getSections().get(
                section_selected);
        // The loading flag is set and the adapter notified straight away so the group row can show
        // a loading state; the success and failure paths both clear the flag again.
        tempSection.setLoading(true);
        sectionAdapter.notifyDataSetChanged();
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, tempSection.getSection_url(), 72, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String response, String urlStr) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // optInt returns 0 for a missing errorCode, so a response without one also
                    // counts as success; any other code, and any exception during parsing, goes to
                    // onRequestFailed.
                    if (jo.optInt("errorCode") == 0) {
                        Type sectionListType = new TypeToken<List<LessonSliceEntity>>() {
                        }.getType();
                        // If "slices" is absent, optString gives "", which Gson parses to null.
                        List<LessonSliceEntity> slices = JsonUtils.fromJson(jo.optString("slices", ""),
                                sectionListType);
                        // The current slices are replaced only by a non-empty list; otherwise they
                        // stay as they were, and the group is still expanded.
                        if (slices != null && slices.size() > 0) {
                            tempSection.getSlices().clear();
                            tempSection.getSlices().addAll(slices);
                        }
                        tempSection.setLoading(false);
                        sectionAdapter.notifyDataSetChanged();
                        // The group opens only after notifyDataSetChanged, so the list already
                        // knows its new children; the scrollOnExpand flag set by the click then
                        // scrolls the group to the top.
                        listView.expandGroup(section_selected);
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
                // A failure shows a toast, clears the loading flag and leaves the group closed, so
                // clicking it again retries the request.
                showCustomToast("请求失败，请检查网络");
                tempSection.setLoading(false);
                sectionAdapter.notifyDataSetChanged();
            }
        }));
    }

    /**
     * Each getter returns a field filled in by initHeader, initRecommend or initList; before those
     * have run, the getter returns null.
     */
    public AutoSwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public ExpandableListView getCatalogListView() {
        return listView;
    }

    public LessonSectionAdapter getCatalogAdapter() {
        return sectionAdapter;
    }

    /**
     * Returns the header's tips layout.
     */
    public LinearLayout getBottomLayout() {
        return middleTipsLayout;
    }

    /**
     * Returns the header's plain tips text view.
     */
    public TextView getBottomButton() {
        return middleTipsText;
    }

    /**
     * Returns the header's rich-text tips view.
     */
    public HtmlView getPackageDescriptionView() {
        return middleTipsHtml;
    }

    /**
     * Returns the header's total course count text view.
     */
    public TextView getUpdateStateView() {
        return allCountText;
    }

    public LinearLayout getRecommendLayout() {
        return recommendLayout;
    }

    /**
     * Returns the adapter for the footer's recommendation grid, not the RecyclerView itself.
     */
    public RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> getRecommendView() {
        return recommendAdapter;
    }
}
