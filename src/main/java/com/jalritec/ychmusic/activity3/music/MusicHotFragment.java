/*
 * Shows a paged, pull-to-refresh feed of dynamic topic items whose list header holds an ad banner
 * and a horizontal strip of recommended topics. The arguments read in initViews (type, topicId,
 * attach, userId) drive DynamicTopicPresenter, which reports back through showTopics, showPage,
 * showAdvertises, showCommend and showTitles. Paging state lives in the page field: showPage
 * stores it, load-more requests its url, and a refresh clears it. init needs the views and userId
 * set up by initViews, and the header view must exist before initEvents hands it to the adapter.
 * Login and logout broadcasts both restart the refresh. The nested AlbumAdapter renders at most
 * three square image thumbnails of one item, with a total-count badge.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.CommendBean;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.TopicEntity;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity2.topic.PFNewTalksActivity;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsView;
import com.jalritec.ychmusic.activity3.lessons.MakeLessonsActivity;
import com.jalritec.ychmusic.adapter.DynamicTopicAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.TopicAdapter;
import com.jalritec.ychmusic.presenter.DynamicTopicPresenter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ad view's load listener, the PFHeader button listener and the DynamicsView that the
 * presenter reports into.
 */
public class MusicHotFragment extends BaseFragment<DynamicTopicPresenter> implements PFAdvertiseView.AdvertiseLoadListener, PFHeader.PFHeaderListener, DynamicsView {

    private RecyclerHeaderFooterAdapter<DynamicTopicBean> adapter;
    private AutoLoadMoreRecyclerView recyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private View headerView;
    private PFAdvertiseView advertiseView;
    private RecyclerView recommendTopicList;
    private TopicAdapter topicAdapter;
    /**
     * Stays null until the presenter calls showPage, and is reset to null on every refresh; while
     * it is null, load-more only shows the footer and sends no request.
     */
    private PageBean page = null;
    /**
     * With the defaults type 0 and topicId -1, the fragment is in its no-topic mode and the title
     * header stays hidden.
     */
    private int type = 0;
    private int topicId = -1;
    /**
     * Holds the tag passed to showTitles, not the displayed title; it is passed on to the creation
     * screen and is null until showTitles runs.
     */
    private String title = null;
    private LoginReceiver loginReceiver;
    private LogoutReceiver logoutReceiver;
    private LinearLayout headerButtonLayout;
    private GridLayout gridLayout;
    private PFHeader header;
    private boolean hasMore = false;
    private String attach = null;
    private int userId = 0;

    /**
     * The other two overloads leave out some keys, so initViews falls back to topicId -1, attach
     * null and userId 0.
     */
    public static MusicHotFragment newInstance(int type, int topicId, String attach, int userId) {
        MusicHotFragment fragment = new MusicHotFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("topicId", topicId);
        args.putString("attach", attach);
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MusicHotFragment newInstance(int type) {
        MusicHotFragment fragment = new MusicHotFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public static MusicHotFragment newInstance(int type, String attach) {
        MusicHotFragment fragment = new MusicHotFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("attach", attach);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hot, container, false);
    }

    @Override
    protected void initViews() {
        // These defaults match the keys that the shorter newInstance overloads do not set.
        if (getArguments() != null) {
            type = getArguments().getInt("type", 0);
            topicId = getArguments().getInt("topicId", -1);
            attach = getArguments().getString("attach", null);
            userId = getArguments().getInt("userId", 0);
        }
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.setDefaultTitle("", "");
        header.setVisibility(View.GONE);
        // The header and its back and right buttons are only active when a topic id of 0 or more
        // was given.
        if (topicId > -1) {
            header.setVisibility(View.VISIBLE);
            header.setListener(this);
        }
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        emptyView = findViewById(R.id.chatlist_emptyview);
        // Inflated with no parent and given list-style layout params by hand, because the feed
        // adapter places it as its header row in initEvents.
        headerView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.common_advertise_listhead_layout, null);
        advertiseView = (PFAdvertiseView) headerView.findViewById(R.id.advertise);
        advertiseView.setListener(this);
        // Ads start loading as soon as the views are built; the listener callbacks below are
        // empty, so the results reach the screen through showAdvertises.
        advertiseView.loadAds();
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);
        recommendTopicList = (RecyclerView) headerView.findViewById(R.id.rv_recommend_topic);
        recommendTopicList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recommendTopicList.setLayoutManager(layoutManager);
        recommendTopicList.setHasFixedSize(true);
        topicAdapter = new TopicAdapter(mContext, null);
        recommendTopicList.setAdapter(topicAdapter);
        topicAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                List<TopicEntity> data = topicAdapter.getData();
                // Ignores a click whose position is past the current data, for example after
                // setData has replaced the list with a shorter one.
                if (data.size() > position) {
                    TopicEntity topic = data.get(position);
                    // Opens the topic's talk list; the long id is narrowed to int and mode 2 is
                    // passed.
                    startActivity(PFNewTalksActivity.createIntent(mContext, (int) topic.getId(), 2));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        headerButtonLayout = ((LinearLayout) findViewById(R.id.header_button_layout2));
        // The action overlay starts hidden, and tapping its background hides it again.
        headerButtonLayout.setVisibility(View.GONE);
        headerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // 点击录像
        headerButtonLayout.findViewById(R.id.record_video_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tag stored by showTitles as the title, so it is null if titles have not
                // arrived yet.
                startActivity(CreationGenerateActivity.createIntent(mActivity, topicId, title, 0, "", 0, new ArrayList<>()));
                headerButtonLayout.setVisibility(View.GONE);
            }
        });
        // 点击发布课程
        headerButtonLayout.findViewById(R.id.lesson_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not a teacher gets a dialog, and the overlay stays open.
                if (!AccountInfoManager.sharedManager().isTeacher()) {
                    showLoadingDialog("只有老师才能发布课程");
                } else {
                    Intent intent = new Intent(getActivity(), MakeLessonsActivity.class);
                    intent.putExtra("isEdit", false);
                    startActivity(intent);
                    headerButtonLayout.setVisibility(View.GONE);
                }
            }
        });
        gridLayout = (GridLayout) headerButtonLayout.findViewById(R.id.grid_layout);
    }

    @Override
    protected void initEvents() {
        loginReceiver = new LoginReceiver();
        // Registered on the host activity, not the fragment, so onDestroy must unregister both on
        // that same activity or they would leak.
        getActivity().registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
        logoutReceiver = new LogoutReceiver();
        getActivity().registerReceiver(logoutReceiver, new IntentFilter("NOTIFICATION_USER_LOG_OUT"));
        adapter = new DynamicTopicAdapter(mActivity, null, true);
        // The ad and recommendation header becomes row 0 of the feed.
        adapter.showHeader(headerView);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(manager)
                .setAutoHasFixedSize(true)
                .setAutoAdapter(adapter);
        // A transparent divider adds spacing between rows without a visible line.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.transparent).build());
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing page first means that a load-more fired during the refresh cannot
                // request a next-page url left over from the previous list.
                page = null;
                presenter.refresh(type, topicId, attach);
            }
        });
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer acts as a loading indicator; it is removed again by showTopics with a
                // null list, by showPage when there is no next page, or by scrollToTop.
                adapter.showFooter();
                if (page != null) {
                    presenter.loadByUrl(page.url);
                }
            }
        });
    }

    @Override
    protected void init() {
        // Created only here, after initViews has read userId, so the user id is set before the
        // first refresh request.
        presenter = new DynamicTopicPresenter(this);
        presenter.setUserId(userId);
        // Starts the first load through the swipe refresh control, not by calling the presenter
        // directly.
        swipeRefresh.autoRefresh();
    }

    @Override
    public void onDestroy() {
        // Balances the two registrations made in initEvents on the same activity.
        getActivity().unregisterReceiver(loginReceiver);
        getActivity().unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    public void smoothScrollToTop() {
        // Guards against calls made before initViews and initEvents have run.
        if (recyclerView != null && adapter != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void showTopics(List<DynamicTopicBean> list, boolean hasMore) {
        this.hasMore = hasMore;
        // A null list means nothing more to load: the spinner stops, load-more is marked finished
        // and the footer is removed.
        if (list == null) {
            swipeRefresh.setRefreshing(false);
            recyclerView.notifyAllLoaded();
            if (adapter.isShowFooter()) {
                adapter.hideFooter();
            }
        } else {
            // A non-null list replaces the adapter's whole data set, and load-more is re-armed for
            // the next page.
            adapter.setData(list);
            swipeRefresh.setRefreshing(false);
            recyclerView.notifyMoreLoaded();
        }
    }

    @Override
    public void showAdvertises(ArrayList<AdvertiseEntity> list, float ratio) {
        // A ratio of zero or less keeps the ad view's current aspect ratio.
        if (ratio > 0)
            advertiseView.setW_h(ratio);
        advertiseView.showAds(list);
    }

    @Override
    public void showCommend(CommendBean list) {
        // The recommended strip is shown only when at least one topic arrives; a null bean, a null
        // list or an empty list all hide it.
        if (list != null && list.topics != null && list.topics.size() > 0) {
            recommendTopicList.setVisibility(View.VISIBLE);
            topicAdapter.setData(list.topics);
        } else {
            recommendTopicList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdvertiseLoadSuccess(float ratio) {

    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    @Override
    public void scrollToTop() {
        swipeRefresh.setRefreshing(false);
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void showPage(PageBean page) {
        // Keeps the page so the next load-more can pass its url to the presenter; the page must
        // not be null, because next is read right away.
        this.page = page;
        if (!this.page.next) {
            // When there is no next page, load-more is marked finished and any loading footer is
            // removed.
            recyclerView.notifyAllLoaded();
            if (adapter.isShowFooter()) {
                adapter.hideFooter();
            }
        }
    }

    @Override
    public void showTitles(String title, String tag) {
        // The displayed title goes to the header, while the tag is kept for the creation screen
        // opened from the right button.
        this.title = tag;
        header.setDefaultTitle(title, "");
        header.setRightButtonSrc(R.drawable.selector_tools_button);
    }

    @Override
    public void onLeftClicked() {
        getActivity().finish();
    }

    @Override
    public void onRightClicked() {
        // Opens the same creation screen as the record button in the overlay, with the topic id
        // and the stored tag.
        startActivity(CreationGenerateActivity.createIntent(mActivity, topicId, title, 0, "", 0, new ArrayList<>()));
    }

    /**
     * Caches one thumbnail cell's views on the cell via setTag, so recycled cells skip
     * findViewById.
     */
    static class PhotoHolder {
        InstrumentedDraweeView imageView;
        TextView num;
    }

    /**
     * Backs a three-cell image strip for a single DynamicTopicBean.
     */
    public static class AlbumAdapter extends BaseAdapter {
        DynamicTopicBean bean;
        Activity activity;
        String[] attachmentImages;

        public AlbumAdapter(Activity activity, DynamicTopicBean bean) {
            this.activity = activity;
            // The image tokens are read once at construction; later changes to the bean are not
            // reflected.
            this.attachmentImages = bean.data.imgArray();
            this.bean = bean;
        }

        @Override
        public int getCount() {
            // Caps the cells at three; for example, 5 images give 3 cells and 2 images give 2.
            return attachmentImages.length > 3 ? 3 : attachmentImages.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoHolder holder;
            // Reuses a recycled cell only if it carries a holder tag; otherwise a new cell is
            // inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holder = (PhotoHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.talk_photo_item, null);
                holder = new PhotoHolder();
                holder.imageView = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_talk);
                holder.imageView.setFocusable(false);
                holder.num = (TextView) convertView.findViewById(R.id.num);
                convertView.setTag(holder);
            }
            int count = getCount();
            int requestWidth = 0;
            holder.imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

            requestWidth = (activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dp2px(activity, 30)) / 3;
            // The cell side is the screen width minus 80dp, divided by three; for example, if 80dp
            // converts to 240px on a 1080px-wide screen, each side is (1080 - 240) / 3 = 280px.
            int requestHeight = (activity.getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dp2px(activity, 80)) / 3;
            holder.imageView.getLayoutParams().height = requestHeight;
            holder.imageView.getLayoutParams().width = requestHeight;

            String token = attachmentImages[position];
            // Requests the attachment at the same square size the cell is drawn at.
            String url = PFInterface.imageAttachmentUrl(token, new PFInterface.Size(requestHeight, requestHeight));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.imageView.getController())
                    .setControllerListener(holder.imageView.getListener())
                    .setAutoPlayAnimations(true).build();
            holder.imageView.setController(controller);
            // the last visible cell shows the total image count when there are more than three
            if (attachmentImages.length > 3 && position >= 2) {
                // For example, with 7 images, cells 0 and 1 show only their pictures and cell 2
                // also shows the number 7.
                holder.num.setVisibility(View.VISIBLE);
                holder.num.setText(String.valueOf(attachmentImages.length));
            } else {
                holder.num.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Both receivers reload the feed, so its content follows the current account after a login or
     * logout.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }

    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }
}
