/*
 * Lists music from followed users in a RecyclerView whose header is a grid of recommended tracks,
 * with pull-to-refresh and load-more driven by MusicAttentionPresenter. attentionCount holds how
 * many followed-user items the last showMusicList delivered; -1 means none reported yet and is set
 * before each refresh. showRecommendList fills the main list only while that count is zero or
 * below, and each card shows its follow button under the same condition. Follow, friend and
 * login/logout broadcasts and completed uploads each trigger a refresh; initEvents registers the
 * receivers and onDetach unregisters them.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.StaticGridView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.MusicCommendAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.presenter.MusicAttentionPresenter;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class MusicAttentionFragment extends BaseFragment<MusicAttentionPresenter> implements AdapterView.OnItemClickListener,
        MusicListView, OnItemClickListener2 {

    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private View headerView;
    private RecyclerHeaderFooterAdapter<MusicBean> adapter;
    private StaticGridView recommendGrid;
    private MusicCommendAdapter recommendAdapter;
    /**
     * Size of the recommendation grid's data as set by appendMusicList, 0 when it received null.
     */
    private int recommendCount = -1;
    /**
     * Values of zero or below let showRecommendList replace the main list and make card follow
     * buttons visible; -1 also marks a refresh in progress.
     */
    private int attentionCount = -1;
    private boolean pendingFlag = false;
    private UploadReciever uploadReceiver;
    private LoginLogoutAttentionReceiver loginLogoutReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_follow, container, false);
    }

    @Override
    protected void initViews() {
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        // Inflated without a parent, so it gets no layout params from the inflater; they are set
        // explicitly below.
        headerView = LayoutInflater.from(MusicApplication.getInstance()).inflate(
                R.layout.layout_recommend, null);
        headerView.findViewById(R.id.recommend_title).setVisibility(View.GONE);
        recommendGrid = (StaticGridView) headerView.findViewById(R.id.recomment_grid);
        // The FrameLayout constants are the shared ViewGroup.LayoutParams values, so this means
        // full width and content height.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
    }

    @Override
    protected void initEvents() {

        // Starts with no data; appendMusicList fills or clears it.
        recommendAdapter = new MusicCommendAdapter(getContext(), null);
        recommendGrid.setAdapter(recommendAdapter);
        recommendGrid.setOnItemClickListener(this);

        // Card adapter for the main list; each bind reads the item plus the fragment's
        // attentionCount.
        adapter = new RecyclerHeaderFooterAdapter<MusicBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.music_list_card_head;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, final MusicBean item) {
                ImageView status = (ImageView) holder.findView(R.id.status);
                TextView title = (TextView) holder.findView(R.id.title);
                TextView playNum = (TextView) holder.findView(R.id.num_view);
                TextView priceText = (TextView) holder.findView(R.id.num_yuedou);
                // A positive video flag picks the video icon, anything else the audio icon.
                if (item.video > 0) {
                    status.setImageResource(R.drawable.icon_shouye_shipin_1);
                } else {
                    status.setImageResource(R.drawable.icon_shouye_yinpin_1);
                }
                if (!TextUtils.isEmpty(item.title)) {
                    title.setText(item.title);
                } else {
                    title.setText("");
                }
                // The text always comes from price_rmb, but only price decides whether it is
                // shown.
                priceText.setText("￥" + item.price_rmb);
                if (item.price > 0) {
                    priceText.setVisibility(View.VISIBLE);
                } else {
                    priceText.setVisibility(View.GONE);
                }

                playNum.setText(NumberFormatUtil.formatCount(item.play_num) + "播放");
                InstrumentedDraweeView cover = (InstrumentedDraweeView) holder.findView(R.id.photo);
                // A direct image URL wins; otherwise the img attachment value is loaded as a
                // string.
                if (item.img_url != null) {
                    PFFrescoUtils.loadBanner(item.img_url, cover, MusicAttentionFragment.this.getContext());
                } else {
                    PFFrescoUtils.loadVectorFromAttachment("" + item.img, cover, MusicAttentionFragment.this.getContext());
                }
                if (item.img_width > 0 && item.img_height > 0) {
                    // The ratio is width over height with a floor of 0.67, e.g. 300x600 gives 0.5,
                    // raised to 0.67; a missing dimension gives a square cover.
                    cover.setAspectRatio(Math.max(item.img_width * 1.0f / item.img_height, 0.67f));
                } else {
                    cover.setAspectRatio(1f);
                }
                InstrumentedDraweeView avater = (InstrumentedDraweeView) holder.findView(R.id.avatar);
                TextView langname = (TextView) holder.findView(R.id.topic_name);
                TextView topicsub = (TextView) holder.findView(R.id.topic_sub);
                TextView payattention = (TextView) holder.findView(R.id.pay_attention);
                // Follow buttons show only when no followed-user items were reported, i.e. when
                // the list holds recommendations or before the first result.
                payattention.setVisibility(attentionCount <= 0 ? View.VISIBLE : View.GONE);
                payattention.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attentionUser(item.user_id);
                    }
                });
                ImageView trainer = (ImageView) holder.findView(R.id.user_icon);
                langname.setText(item.user.nickname);
                topicsub.setText(DateUtil.friendlyTime(item.create_time));
                PFFrescoUtils.loadVectorFromAttachment("" + item.user.portrait, avater, MusicAttentionFragment.this.getContext());
                // A non-empty is_teacher is parsed as an integer, so a non-numeric value throws
                // here; only 1 shows the badge.
                if (!TextUtils.isEmpty(item.user.is_teacher)
                        && Integer.valueOf(item.user.is_teacher) == 1) {
                    trainer.setVisibility(View.VISIBLE);
                } else {
                    trainer.setVisibility(View.GONE);
                }
            }
        };
        // With a header shown, adapter positions are one ahead of data indexes; onItemClick(View,
        // int) corrects for this.
        adapter.showHeader(headerView);
        adapter.setOnItemClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting first lets a recommendation result fill the list if the refresh brings
                // no followed items.
                attentionCount = -1;
                presenter.refresh();
            }
        });
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer serves as the loading row; hideProgress removes it.
                adapter.showFooter();
                presenter.loadMore();
            }
        });

        loginLogoutReceiver = new LoginLogoutAttentionReceiver();
        // Any of these actions runs LoginLogoutAttentionReceiver, which refreshes.
        IntentFilter homePageFilter = new IntentFilter("NOTIFICATION_FOLLOW_ADD");
        homePageFilter.addAction("NOTIFICATION_FOLLOW_DELETE");
        homePageFilter.addAction("NOTIFICATION_FRIEND_ADD");
        homePageFilter.addAction("NOTIFICATION_USER_LOG_IN");
        homePageFilter.addAction("NOTIFICATION_USER_LOG_OUT");

        // Registered on the activity, so onDetach must unregister from the activity as well.
        getActivity().registerReceiver(loginLogoutReceiver, homePageFilter);
        uploadReceiver = new UploadReciever();
        uploadReceiver.register(getContext());
    }

    @Override
    public void onDetach() {
        uploadReceiver.unregister(getContext());
        getActivity().unregisterReceiver(loginLogoutReceiver);
        super.onDetach();
    }

    @Override
    protected void init() {
        // The refresh listener calls presenter, so the presenter is created before autoRefresh
        // starts a load.
        presenter = new MusicAttentionPresenter(this);
        refreshLayout.autoRefresh();
    }

    /**
     * Handles taps in the recommendation grid, whose positions map directly to items.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicBean music = (MusicBean) parent.getItemAtPosition(position);
        Intent intent = new Intent(mContext, CreationRouterActivity.class);
        intent.putExtra("musicId", Integer.valueOf(music.id));
        startActivity(intent);
    }

    @Override
    public void showMusicList(List<MusicBean> musicBeen) {
        adapter.setData(musicBeen);
        refreshLayout.setRefreshing(false);
        recyclerView.notifyMoreLoaded();
        // An empty result gives 0, so a later showRecommendList may still replace the list.
        attentionCount = musicBeen.size();
    }

    @Override
    public void showBanners(ArrayList<AdvertiseEntity> banners, float viewAspectRatio) {

    }

    @Override
    public void appendMusicList(List<MusicBean> musicBeen) {
        if (musicBeen != null) {
            recommendAdapter.setData(musicBeen);
            recommendCount = musicBeen.size();
        } else {
            recommendCount = 0;
            recommendAdapter.setData(null);
        }
    }

    @Override
    public void showRecommendList(List<MusicBean> musicList) {
        // Ignored when followed-user items are shown; otherwise recommendations take the main list
        // and nothing more is loaded.
        if (attentionCount <= 0) {
            adapter.setData(musicList);
            refreshLayout.setRefreshing(false);
            recyclerView.notifyAllLoaded();
        }
    }

    @Override
    public void showProgress() {
        // This action is in the fragment's own filter, so it also makes this fragment refresh.
        Intent intent = new Intent("NOTIFICATION_FOLLOW_ADD");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void hideProgress() {
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        // Called after every progress end, so load-more stays off until a refresh calls
        // notifyMoreLoaded.
        recyclerView.notifyAllLoaded();
    }

    class LoginLogoutAttentionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the spinner by hand because this refresh comes from a broadcast, not a swipe.
            refreshLayout.setRefreshing(true);
            presenter.refresh();
        }
    }

    public void attentionUser(int userId) {
        // Guests go to the login screen; the follow request is sent only when someone is logged
        // in.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(PFPhoneLoginActivity.class);
            return;
        } else {
            showLoadingDialog("");
            presenter.follow(userId);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        int pos = position;
        // E.g. position 1 with a header shown maps to data index 0.
        if (adapter.isShowHeader()) {
            pos -= 1;
        }
        MusicBean music = adapter.getData().get(pos);
        Intent intent = new Intent(mContext, CreationRouterActivity.class);
        intent.putExtra("musicId", Integer.valueOf(music.id));
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    class UploadReciever extends UploadServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        /**
         * A finished upload can change the followed feed, so the count is reset and the list
         * reloaded.
         */
        @Override
        public void onCompleted(String uploadId, int serverResponseCode,
                                String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);
            attentionCount = -1;
            presenter.refresh();
        }

    }
}
