/*
 * Shows the newest music works as a three-column grid with pull-to-refresh and paging, topped by a
 * full-width header that holds a small grid of recommended works. The "attach" argument given to
 * newInstance is read in initViews and passed to a NewestMusicPresenter as extraQuery. Presenter
 * callbacks then drive the screen: showMusicList replaces the main list and stops the spinners,
 * appendMusicList fills the header grid, and hideProgress ends paging. Tapping either grid opens
 * CreationRouterActivity for the tapped work. An upload-service receiver, registered in initEvents
 * and unregistered in onDetach, refreshes the list whenever an upload completes.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.MusicCommendAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.presenter.NewestMusicPresenter;

import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

/**
 * 最新音乐列表
 */
public class MusicFragment extends BaseFragment<NewestMusicPresenter> implements AdapterView.OnItemClickListener, MusicListView, OnItemClickListener2 {

    /**
     * Main list adapter. While the recommendation header is shown it occupies position 0, so every
     * data index is the adapter position minus one; a footer row is added only while more items
     * are loading.
     */
    private RecyclerHeaderFooterAdapter<MusicBean> musicAdapter;

    private View emptyView;
    /**
     * Comes from the fragment arguments; an empty string when newInstance was given no value.
     */
    private String attach;

    private MusicCommendAdapter recommendAdapter;


    private View recommendView;

    private StaticGridView recommendGrid;

    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;

    //管理上传广播
    private UploadReciever uploadReceiver;

    /**
     * Storing the value in the arguments Bundle lets it survive the fragment being recreated by
     * the system.
     */
    public static Fragment newInstance(String attach) {

        Bundle bundle = new Bundle();
        bundle.putString("attach", attach);

        Fragment fragment = new MusicFragment();
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new, container, false);
    }

    @Override
    protected void initViews() {
        // Must run before init, which copies this value into the presenter's extraQuery.
        attach = getArguments().getString("attach", "");

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        emptyView = findViewById(R.id.chatlist_emptyview);

        //推荐歌单表头的view
        recommendView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.layout_recommend, null);
        //推荐歌单显示的gridview
        recommendGrid = (StaticGridView) recommendView.findViewById(R.id.recomment_grid);
        //设置表头的参数
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // The header is inflated without a parent, so it is given explicit params: full width,
        // height wrapping its content.
        recommendView.setLayoutParams(params);
    }

    @Override
    protected void initEvents() {

        musicAdapter = new RecyclerHeaderFooterAdapter<MusicBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int position) {
                return R.layout.music_grid_item;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, MusicBean data) {

                ImageView status = (ImageView) holder.findView(R.id.status);
                ImageView price = (ImageView) holder.findView(R.id.price);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findView(R.id.photo);
                // A positive video value selects the video icon; zero or less selects the audio
                // icon.
                status.setImageResource(data.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
                // The photo view gets a first load from the attachment id here, and then a second
                // load just below, from either the URL or the vector attachment.
                PFFrescoUtils.loadBannerFromAttachment(data.img + "", photo, MusicFragment.this.getContext());
                // Converts the dimension resource to pixels and uses it for both width and height
                // of the requested image.
                int imgViewWidth = (int) MusicFragment.this.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (!TextUtils.isEmpty(data.img_url)) {
                    Uri uri = Uri.parse(data.img_url);
                    // Counts distinct query parameter names. "…?id=7" has one, so a 120 px
                    // dimension gives "…?id=7&size=120x120". Because img_url itself is changed,
                    // rebinding the tile later sees two names and adds nothing.
                    if (uri.getQueryParameterNames().size() <= 1) {
                        data.img_url += String.format("&size=%dx%d", imgViewWidth, imgViewWidth);
                    }

                    PFFrescoUtils.loadImageFromUrl(data.img_url, photo);
                } else {
                    PFFrescoUtils.loadVectorFromAttachment(data.img + "", photo, MusicFragment.this.getContext());
                }
                price.setVisibility(data.price > 0 ? View.VISIBLE : View.GONE);

                ImageView icon_vip = (ImageView) holder.findView(R.id.icon_vip);

                EmojiTextView name = (EmojiTextView) holder.findView(R.id.name);
                name.setText(data.user.nickname);


                // Only a non-empty is_teacher that parses to 1 gets icon_v_2; an empty or other
                // value gets icon_v_1.
                if (!TextUtils.isEmpty(data.user.is_teacher) && Integer.valueOf(data.user.is_teacher) == 1) {
                    icon_vip.setImageResource(R.drawable.icon_v_2);
                } else {
                    icon_vip.setImageResource(R.drawable.icon_v_1);
                }


            }
        };


        //讲表头添加到item的表头部分
        musicAdapter.showHeader(recommendView);


        //设置每个item占用的跨度
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 3);

        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // The header at position 0, and the footer at the last position, each span all
                // three columns; every work tile takes one column.
                if (musicAdapter.isShowHeader() && position == 0)
                    return linearLayoutManager.getSpanCount();
                if (musicAdapter.isShowFooter() && position == musicAdapter.getItemCount() - 1)
                    return linearLayoutManager.getSpanCount();

                return 1;
            }
        });

        //设置item的点击事件
        musicAdapter.setOnItemClickListener(this);

        //添加layoutManager和adapter
        recyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true).setAutoAdapter(musicAdapter);


        //添加下拉刷新事件
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh();
            }
        });

        //添加加载更多的事件
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {

                //显示footerview
                musicAdapter.showFooter();
                presenter.loadMore();
            }
        });

        recommendAdapter = new MusicCommendAdapter(getContext(), null);
        recommendGrid.setAdapter(recommendAdapter);

        recommendGrid.setOnItemClickListener(this);

        // Registered here and unregistered in onDetach; any completed upload triggers a refresh.
        uploadReceiver = new UploadReciever();
        uploadReceiver.register(getContext());
    }

    @Override
    public void onDetach() {

        // Unregisters before the fragment leaves its context, so the receiver no longer calls the
        // presenter afterwards.
        uploadReceiver.unregister(getContext());
        super.onDetach();
    }

    @Override
    protected void init() {
        // Reads attach, which initViews has already filled from the arguments.
        presenter = new NewestMusicPresenter(this);
        presenter.extraQuery = attach;

        //首次手动刷新
        refreshLayout.autoRefresh();
    }


    /**
     * Handles taps in the recommendation grid, whose items are MusicBean objects.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicBean data = (MusicBean) parent.getItemAtPosition(position);


        ///打卡创作者页面
        Intent intent = new Intent(mContext, CreationRouterActivity.class);
        // The work's id is sent to CreationRouterActivity under the "musicId" key.
        intent.putExtra("musicId", Integer.valueOf(data.id));
        startActivity(intent);


    }

    @Override
    public void showMusicList(List<MusicBean> params) {
        // Replaces the whole main list, then clears the pull-to-refresh spinner and the load-more
        // state.
        musicAdapter.setData(params);

        refreshLayout.setRefreshing(false);
        //同时取消加载更多的进度
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void showBanners(ArrayList<AdvertiseEntity> params, float ratio) {
    }

    @Override
    public void appendMusicList(List<MusicBean> musicList) {

        // Fills the header's recommendation grid, not the main list; the grid is hidden when the
        // list is null or empty.
        recommendAdapter.setData(musicList);

        recommendGrid.setVisibility(musicList != null && musicList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showRecommendList(List<MusicBean> data) {
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {
        // Paging has ended, so the footer row goes away if shown, and the recycler is told that
        // all items are loaded.
        if (musicAdapter.isShowFooter()) {
            musicAdapter.hideFooter();
        }

        recyclerView.notifyAllLoaded();
    }


    /**
     * Adjusts for the header: with the header shown, adapter position 3 maps to data index 2.
     */
    @Override
    public void onItemClick(View view, int position) {
        int pos = position;
        if (musicAdapter.isShowHeader())
            pos--;
        MusicBean data = (MusicBean) musicAdapter.getData().get(pos);
        Intent intent = new Intent(mContext, CreationRouterActivity.class);
        intent.putExtra("musicId", Integer.valueOf(data.id));
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Relays upload-service broadcasts; only a completed upload adds behaviour of its own.
     */
    class UploadReciever extends UploadServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);

            // Reloads the newest list so a work that has just finished uploading can appear.
            presenter.refresh();
        }
    }

}
