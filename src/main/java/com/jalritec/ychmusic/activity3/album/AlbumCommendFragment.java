/*
 * Shows an album list whose header holds an ad banner, a grid of recommended sections and a
 * "continue learning" line. init creates an AlbumPresenter with this fragment as its AlbumView,
 * and the pull-to-refresh, load-more and album broadcasts all call the presenter's refresh or
 * loadMore with the current albumId. The view callbacks (showAlbums, showCommend, showAds,
 * showProgress, setHasMore, showLoadFailed) fill the header and the list and stop the refresh and
 * footer indicators. initEvents and init use albumAdapter and refreshLayout, which initViews
 * builds, so they rely on initViews having run first. Three broadcast receivers are registered on
 * the host activity in initViews and unregistered from it in onDestroy.
 */
package com.jalritec.ychmusic.activity3.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.ProgressBean;
import com.jalritec.model.SectionBean;
import com.jalritec.ui.customview.TextViewBorder;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.CommonUtils2;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumCommendFragment extends BaseFragment<AlbumPresenter> implements PFAdvertiseView.AdvertiseLoadListener, AlbumView {
    /**
     * Main list. Its header row is headerView, so adapter positions are one ahead of data indexes
     * while the header shows.
     */
    private RecyclerHeaderFooterAdapter<AlbumBean> albumAdapter;
    /**
     * Recommended-sections grid shown inside the header.
     */
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> sectionAdapter;

    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private RecyclerView recommendRecycler;

    private LinearLayout recommendLayout;
    private View headerView;
    private PFAdvertiseView advertiseView;
    private TextView continueView;
    private LoginReceiver loginReceiver;
    private LogoutReceiver logoutReceiver;
    private AlbumReceiver albumReceiver;
    /**
     * Stays -1 until an ALBUM_SELECTED broadcast arrives, and is passed to every refresh and
     * loadMore.
     */
    private int albumId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_album_commend, container, false);
    }

    @Override
    protected void initViews() {

        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

        // Inflated without a parent because initAlbumList hands it to albumAdapter as the list
        // header. Every view found below therefore lives in the first row of the list.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.header_album_commend, null);
        recommendLayout = (LinearLayout) headerView.findViewById(R.id.ll_recommend_content);
        recommendRecycler = (RecyclerView) headerView.findViewById(R.id.rv_recommend_content);

        continueView = (TextView) headerView.findViewById(R.id.tv_continue);
        advertiseView = (PFAdvertiseView) headerView.findViewById(R.id.av_banner);
        advertiseView.setListener(this);
        // The ad load starts here on its own; showAds is what renders the result.
        advertiseView.loadAds();

        loginReceiver = new LoginReceiver();
        // The receivers are registered on the activity, not the fragment, so onDestroy must
        // unregister them from that same activity.
        getActivity().registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));
        logoutReceiver = new LogoutReceiver();
        getActivity().registerReceiver(logoutReceiver, new IntentFilter("NOTIFICATION_USER_LOG_OUT"));
        albumReceiver = new AlbumReceiver();
        getActivity().registerReceiver(albumReceiver, new IntentFilter("ALBUM_SELECTED"));

        initAlbumList();
        initRecommend();
    }

    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logging in or out reloads the whole page through the refresh layout.
            refreshLayout.autoRefresh();
        }
    }

    class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLayout.autoRefresh();
        }
    }

    class AlbumReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "id" extra yields 0, not the initial -1.
            albumId = intent.getIntExtra("id", 0);
            presenter.refresh(albumId);
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(loginReceiver);
        getActivity().unregisterReceiver(logoutReceiver);
        getActivity().unregisterReceiver(albumReceiver);

        super.onDestroy();
    }

    /**
     * Guards against calls made before initViews has created the list.
     */
    public void scrollToTop() {
        if (recyclerView != null && albumAdapter != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    protected void initEvents() {
        albumAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // With the header shown, a tap on adapter position 1 maps to data index 0. The
                // range check then skips the header (now -1) and any footer position.
                if (albumAdapter.isShowHeader()) position--;//去除头的位置

                if (position >= 0 && position < albumAdapter.getData().size()) {
                    AlbumBean bean = albumAdapter.getData().get(position);

                    // Only an is_group equal to "1" (any case) opens the group screen; every other
                    // album goes to the creation router.
                    if (!TextUtils.isEmpty(bean.is_group) && bean.is_group.equalsIgnoreCase("1")) {
                        Intent intent = new Intent(mContext, AlbumGroupActivity.class);
                        intent.putExtra("albumId", bean.id);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, CreationRouterActivity.class);
                        intent.putExtra("albumId", bean.id);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads using whichever album was last selected.
                presenter.refresh(albumId);
            }
        });

        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // Load-more is ignored while a refresh runs, so an appended page cannot mix with a
                // refreshed list. The footer stays until setHasMore or showLoadFailed hides it.
                if (!refreshLayout.isRefreshing()) {
                    presenter.loadMore(albumId);
                    albumAdapter.showFooter();
                }
            }
        });
    }

    private void initRecommend() {
        // SectionListHelper supplies the adapter, its click handling and the grid layout manager,
        // and the layout manager is built with the adapter.
        sectionAdapter = SectionListHelper.createSectionAdapter(mContext);
        sectionAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, sectionAdapter));

        recommendRecycler.setLayoutManager(SectionListHelper.createGridLayoutManager(mContext, sectionAdapter));
        recommendRecycler.setHasFixedSize(true);
        recommendRecycler.setAdapter(sectionAdapter);
    }

    private void initAlbumList() {
        // Starts with null data. showAlbums supplies the list, and every row uses the single item
        // layout below.
        albumAdapter = new RecyclerHeaderFooterAdapter<AlbumBean>(getActivity(), null) {
            private static final String POSITION_CENTER = "center";
            private static final String POSITION_L_T = "l_t";
            private static final String POSITION_L_B = "l_b";
            private static final String POSITION_R_T = "r_t";
            private static final String POSITION_R_B = "r_b";

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_album;
            }

            @Override
            public void bindData(final BaseViewHolder holder, int position, AlbumBean bean) {
                SimpleDraweeView dvCover = (SimpleDraweeView) holder.findView(R.id.dv_cover);
                View vGradual = holder.findView(R.id.v_gradual);
                RelativeLayout rlTagCenter = (RelativeLayout) holder.findView(R.id.rl_tag_center);
                TimeTextView tvTagCenter = (TimeTextView) holder.findView(R.id.tv_tag_center);
                SimpleDraweeView dvTagCenter = (SimpleDraweeView) holder.findView(R.id.dv_tag_center);
                TimeTextView tvTagLT = (TimeTextView) holder.findView(R.id.tv_tag_l_t);
                SimpleDraweeView dvTagLT = (SimpleDraweeView) holder.findView(R.id.dv_tag_l_t);
                TimeTextView tvTagLB = (TimeTextView) holder.findView(R.id.tv_tag_l_b);
                SimpleDraweeView dvTagLB = (SimpleDraweeView) holder.findView(R.id.dv_tag_l_b);
                TimeTextView tvTagRT = (TimeTextView) holder.findView(R.id.tv_tag_r_t);
                SimpleDraweeView dvTagRT = (SimpleDraweeView) holder.findView(R.id.dv_tag_r_t);
                TimeTextView tvTagRB = (TimeTextView) holder.findView(R.id.tv_tag_r_b);
                SimpleDraweeView dvTagRB = (SimpleDraweeView) holder.findView(R.id.dv_tag_r_b);
                RatingBar difficulty = (RatingBar) holder.findView(R.id.rb_difficulty);
                ImageView statusView = (ImageView) holder.findView(R.id.status);
                TextView title = (TextView) holder.findView(R.id.title);
                TextView yuedouNum = (TextView) holder.findView(R.id.num_yuedou);
                TextView difficultyText = holder.getTextView(R.id.difficulty);
                TextView joinNum = holder.getTextView(R.id.join_num);
                ProgressBar progressBar = (ProgressBar) holder.findView(R.id.progress_bar);
                TextViewBorder tvTitleTag = (TextViewBorder) holder.findView(R.id.tv_title_tag);
                TextView price_origin = holder.getTextView(R.id.price_origin);

                int height, width;
                // For example, a 1080px screen at density 3 gives 1080 - 48 = 1032 wide and 1032 *
                // 9 / 16 = 580 tall.
                width = DensityUtils.getScreenWidth(mContext) - DensityUtils.dp2px(mContext, 16);
                height = width * 9 / 16;

                //调整容器宽高
                if (dvCover.getLayoutParams().height != height) {
                    dvCover.getLayoutParams().height = height;
                    vGradual.getLayoutParams().height = height;
                    rlTagCenter.getLayoutParams().height = height;
                }

                if (TextUtils.isEmpty(bean.cover_url)) {
                    // The derived cover URL is stored back on the bean, so later binds of the same
                    // item reuse it.
                    bean.cover_url = PFInterface.imageAttachmentUrl(String.format("%s", bean.cover));
                }
                DraweeLoader.loadImage(String.format("%s%s", bean.cover_url, "&size=600x"), dvCover, new ResizeOptions(600, 600));//用来压缩bitmap大小

                // Holders are recycled, so the tags start hidden and only the tags present
                // in this bean are shown again.
                tvTagCenter.setVisibility(View.GONE);
                dvTagCenter.setVisibility(View.GONE);
                // The gradient is reset to visible here, and the bottom-tag rule below may hide it
                // again.
                vGradual.setVisibility(View.VISIBLE);
                tvTagLT.setVisibility(View.GONE);
                dvTagLT.setVisibility(View.GONE);
                tvTagLB.setVisibility(View.GONE);
                dvTagLB.setVisibility(View.GONE);
                tvTagRT.setVisibility(View.GONE);
                dvTagRT.setVisibility(View.GONE);
                tvTagRB.setVisibility(View.GONE);
                dvTagRB.setVisibility(View.GONE);

                if (bean.tags != null && bean.tags.size() > 0) {
                    // Tags are keyed by their position string; if two tags share a position, the
                    // later one wins.
                    Map<String, SectionBean.TagBean> tagMap = new HashMap<>();
                    for (SectionBean.TagBean tagBean : bean.tags) {
                        tagMap.put(tagBean.position, tagBean);
                    }

                    final SectionBean.TagBean tagCenter = tagMap.get(POSITION_CENTER);
                    if (tagCenter != null) {
                        CommonUtils2.bindTagView(tvTagCenter, dvTagCenter, tagCenter);
                        //文字和图片同时可见时只显示图片
                        if (tvTagCenter.getVisibility() == View.VISIBLE && dvTagCenter.getVisibility() == View.VISIBLE) {
                            tvTagCenter.setVisibility(View.GONE);
                        }
                    }

                    final SectionBean.TagBean tagBeanLT = tagMap.get(POSITION_L_T);
                    if (tagBeanLT != null) {
                        CommonUtils2.bindTagView(tvTagLT, dvTagLT, tagBeanLT);
                    }

                    final SectionBean.TagBean tagBeanLB = tagMap.get(POSITION_L_B);
                    if (tagBeanLB != null) {
                        CommonUtils2.bindTagView(tvTagLB, dvTagLB, tagBeanLB);
                    }

                    final SectionBean.TagBean tagBeanRT = tagMap.get(POSITION_R_T);
                    if (tagBeanRT != null) {
                        CommonUtils2.bindTagView(tvTagRT, dvTagRT, tagBeanRT);
                    }

                    final SectionBean.TagBean tagBeanRB = tagMap.get(POSITION_R_B);
                    if (tagBeanRB != null) {
                        CommonUtils2.bindTagView(tvTagRB, dvTagRB, tagBeanRB);
                    }

                    // At density 3 with width 1032, the border is 90px and each tag gets (1032 -
                    // 90) / 2 = 471px. Two tags on the same edge are each capped to half the
                    // width; a lone tag gets Integer.MAX_VALUE, which clears a cap left over from
                    // a recycled holder.
                    int border = DensityUtils.dp2px(mContext, 30);
                    int availableWidth = (width - border) / 2;

                    if (tagBeanLT != null && tagBeanRT != null) {
                        tvTagLT.setMaxWidth(availableWidth);
                        tvTagRT.setMaxWidth(availableWidth);
                    } else {
                        tvTagLT.setMaxWidth(Integer.MAX_VALUE);
                        tvTagRT.setMaxWidth(Integer.MAX_VALUE);
                    }

                    if (tagBeanLB != null && tagBeanRB != null) {
                        tvTagLB.setMaxWidth(availableWidth);
                        tvTagRB.setMaxWidth(availableWidth);
                        // The gradient is hidden only when both bottom tags are present.
                        vGradual.setVisibility(View.GONE);
                    } else {
                        tvTagLB.setMaxWidth(Integer.MAX_VALUE);
                        tvTagRB.setMaxWidth(Integer.MAX_VALUE);
                        vGradual.setVisibility(View.VISIBLE);
                    }
                }

                //难度
                if (bean.difficulty <= 0) {
                    holder.findView(R.id.difficulty_layout).setVisibility(View.GONE);
                } else {
                    holder.findView(R.id.difficulty_layout).setVisibility(View.VISIBLE);
                    difficultyText.setText("难度");
                    difficulty.setVisibility(View.VISIBLE);
                    difficulty.setRating(bean.difficulty);
                    joinNum.setText(String.format("%s人参与学习", bean.join_num));
                }

                //进度
                if (bean.progress < 0) {
                    holder.findView(R.id.progress_layout).setVisibility(View.GONE);
                } else {
                    holder.findView(R.id.progress_layout).setVisibility(View.VISIBLE);
                    progressBar.setProgress((int) (bean.progress * 100));
                }

                if (!TextUtils.isEmpty(bean.title)) {
                    title.setText(bean.title);
                } else {
                    title.setText("");
                }

                yuedouNum.setText(String.format("￥%s", CommonUtils2.formatPrice(bean.price)));
                // The price is shown only when it parses to a value above zero. bindPriceViews
                // below may then adjust both price views.
                yuedouNum.setVisibility(!TextUtils.isEmpty(bean.price) && Float.valueOf(bean.price) > 0f ? View.VISIBLE : View.GONE);

                RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) (holder.itemView.getLayoutParams());
                int margin = DensityUtils.dp2px(getActivity(), 8f);
                // 8dp on the left, top and right, with no bottom margin, so neighbouring rows are
                // spaced by their top margins.
                param.setMargins(margin, margin, margin, 0);
                holder.itemView.setLayoutParams(param);
                // Cleared first so that text from a recycled row cannot carry over if
                // bindPriceViews sets nothing, and the view is then forced visible.
                price_origin.setText("");
                CommonUtils2.bindPriceViews(bean.discount, yuedouNum, price_origin, null, bean.price, bean.disc_begin, bean.disc_end);
                price_origin.setVisibility(View.VISIBLE);

                //课程组
                if (!TextUtils.isEmpty(bean.is_group) && TextUtils.isDigitsOnly(bean.is_group) && Integer.valueOf(bean.is_group) > 0) {
                    tvTitleTag.setVisibility(View.VISIBLE);

                    //难度
                    holder.findView(R.id.difficulty_layout).setVisibility(View.VISIBLE);
                    difficulty.setVisibility(View.GONE);
                    difficultyText.setText("课程" + bean.album_num + "章");
                    joinNum.setText(String.format("%s人参与学习", bean.join_num));
                } else {
                    tvTitleTag.setVisibility(View.GONE);
                }
            }
        };

        // The header is attached before the adapter goes to the list, so the first layout already
        // includes it.
        albumAdapter.showHeader(headerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(albumAdapter);
    }

    @Override
    protected void init() {
        // The refresh listener from initEvents calls presenter.refresh, so the presenter must
        // exist before any refresh starts.
        presenter = new AlbumPresenter(this);
        refreshLayout.autoRefresh();
    }

    @Override
    public void showCommend(final ArrayList<SectionBean> data) {
        // A null or empty list hides the whole recommendation block, not just the grid.
        if (data != null && data.size() > 0) {
            recommendLayout.setVisibility(View.VISIBLE);
            sectionAdapter.setData(SectionListHelper.buildSections(mContext, data, true));
        } else {
            recommendLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAlbums(final List<AlbumBean> albums) {
        // A null list clears the rows that are showing instead of leaving stale albums.
        refreshLayout.setRefreshing(false);

        if (albums != null) {
            albumAdapter.setData(albums);
        } else {
            albumAdapter.getData().clear();
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showAds(ArrayList<AdvertiseEntity> ads, float w_h) {
        // Only a positive width/height ratio that differs from the current one changes the banner
        // shape; 0 or a negative value keeps it.
        if (w_h > 0) {
            if (w_h != advertiseView.getW_h()) {
                advertiseView.setW_h(w_h);
            }
        }
        advertiseView.showAds(ads);
    }

    @Override
    public void showLoadFailed() {
        // Unlike setHasMore, this posts its work to the UI thread, so it can be called from
        // another thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (albumAdapter.isShowFooter()) {
                    albumAdapter.hideFooter();
                }

                // Load-more stays enabled after a failure, so scrolling to the end again retries
                // the same page.
                recyclerView.notifyMoreLoaded();
            }
        });
    }

    @Override
    public void setHasMore(boolean allLoaded) {
        refreshLayout.setRefreshing(false);
        if (albumAdapter.isShowFooter()) {
            albumAdapter.hideFooter();
        }

        if (allLoaded) {
            recyclerView.notifyAllLoaded();
        } else {
            recyclerView.notifyMoreLoaded();
        }
    }

    @Override
    public void onAdvertiseLoadSuccess(float w_h) {
    }

    @Override
    public void onAdvertiseLoadFailed() {
    }

    @Override
    public void showProgress(final ProgressBean data) {
        // The line shows only when a music title is present. music_id and album_id are strings,
        // converted with Integer.valueOf when the line is tapped.
        if (data != null && data.music != null && !TextUtils.isEmpty(data.music.title)) {
            continueView.setText(String.format("上次学到 - %s", data.music.title));
            continueView.setVisibility(View.VISIBLE);
            continueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.music != null) {
                        Intent intent = new Intent(mContext, CreationRouterActivity.class);
                        intent.putExtra("musicId", Integer.valueOf(data.music_id));
                        intent.putExtra("albumId", Integer.valueOf(data.album_id));
                        startActivity(intent);
                    }
                }
            });
        } else {
            continueView.setVisibility(View.GONE);
        }
    }

}
