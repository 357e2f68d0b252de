/*
 * A standalone screen showing the newest music works, titled "最新作品", with a back button in a
 * PFHeader bar. The grid has three columns, pull-to-refresh and paging, and its full-width header
 * holds recommended works. onCreate reads the "attach" extra into a NewestMusicPresenter's
 * extraQuery, builds the views and listeners, and then starts the first refresh, in that order.
 * Presenter callbacks then update the screen: showMusicList replaces the main list,
 * appendMusicList fills the recommendation grid, and hideProgress ends paging. An upload-service
 * receiver refreshes the list after each completed upload and is unregistered in onDestroy.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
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

public class MusicFragmentActivity extends BaseActivity<NewestMusicPresenter> implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener, MusicListView, OnItemClickListener2 {


    /**
     * Main list adapter; while the header is shown, data index equals adapter position minus one,
     * and a footer row exists only while paging.
     */
    private RecyclerHeaderFooterAdapter<MusicBean> adapter;

    private View emptyView;
    /**
     * Holds the raw "attach" intent extra, which is null when the launcher passed none; it becomes
     * the presenter's extraQuery.
     */
    private String attach;

    private MusicCommendAdapter recommendAdapter;
    private View recommendView;
    private StaticGridView recommendGrid;


    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private PFHeader header;

    //管理上传广播
    private UploadReciever uploadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new);

        attach = getIntent().getStringExtra("attach");
        // The presenter is created before the views; the refresh that uses it is started only
        // after initEvents has installed the listeners.
        presenter = new NewestMusicPresenter(this);
        presenter.extraQuery = attach;

        initViews();
        initEvents();
        // Starts the first load as if the user had pulled down, showing the spinner until
        // showMusicList clears it.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.publish_work_header);
        // Sets the title bar text; the left button closes the screen through onLeftClicked.
        header.setDefaultTitle("最新作品", "");
        header.setListener(this);

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        emptyView = findViewById(R.id.chatlist_emptyview);


        recommendView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.layout_recommend, null);
        recommendGrid = (StaticGridView) recommendView.findViewById(R.id.recomment_grid);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // The header is inflated without a parent, so it gets explicit params: full width, height
        // wrapping its content.
        recommendView.setLayoutParams(params);
    }

    @Override
    protected void initEvents() {

        adapter = new RecyclerHeaderFooterAdapter<MusicBean>(this, null) {
            @Override
            public int getItemLayoutId(int position) {
                return R.layout.music_grid_item;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, MusicBean data) {

                ImageView status = (ImageView) holder.findView(R.id.status);
                ImageView price = (ImageView) holder.findView(R.id.price);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findView(R.id.photo);
                status.setImageResource(data.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
                // The first load into the photo view; the URL or vector load just below is the
                // later one on the same view.
                PFFrescoUtils.loadBannerFromAttachment(data.img + "", photo, MusicFragmentActivity.this);
                int imgViewWidth = (int) MusicFragmentActivity.this.getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (!TextUtils.isEmpty(data.img_url)) {
                    Uri uri = Uri.parse(data.img_url);
                    // One query name, as in "…?id=7", gets "&size=WxW" appended using the pixel
                    // dimension. The rewritten img_url then has two names, so rebinding the tile
                    // leaves it unchanged.
                    if (uri.getQueryParameterNames().size() <= 1) {
                        data.img_url += String.format("&size=%dx%d", imgViewWidth, imgViewWidth);
                    }

                    PFFrescoUtils.loadImageFromUrl(data.img_url, photo);
                } else {
                    PFFrescoUtils.loadVectorFromAttachment(data.img + "", photo, MusicFragmentActivity.this);
                }
                price.setVisibility(data.price > 0 ? View.VISIBLE : View.GONE);

                ImageView icon_vip = (ImageView) holder.findView(R.id.icon_vip);

                EmojiTextView name = (EmojiTextView) holder.findView(R.id.name);
                name.setText(data.user.nickname);


                // Only an is_teacher string that parses to 1 selects icon_v_2; an empty or any
                // other value selects icon_v_1.
                if (!TextUtils.isEmpty(data.user.is_teacher) && Integer.valueOf(data.user.is_teacher) == 1) {
                    icon_vip.setImageResource(R.drawable.icon_v_2);
                } else {
                    icon_vip.setImageResource(R.drawable.icon_v_1);
                }


            }
        };

        adapter.showHeader(recommendView);


        // A three-column grid; the lookup below makes the header and footer rows span all three
        // columns.
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 3);

        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Position 0 while the header is shown, and the last position while the footer is
                // shown, span the full row; tiles take one column.
                if (adapter.isShowHeader() && position == 0)
                    return linearLayoutManager.getSpanCount();
                if (adapter.isShowFooter() && position == adapter.getItemCount() - 1)
                    return linearLayoutManager.getSpanCount();

                return 1;
            }
        });
        adapter.setOnItemClickListener(this);

        recyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true).setAutoAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh();
            }
        });
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {

                // Shows the footer's progress row before asking the presenter for the next page.
                adapter.showFooter();
                presenter.loadMore();
            }
        });

        recommendAdapter = new MusicCommendAdapter(this, null);
        recommendGrid.setAdapter(recommendAdapter);

        recommendGrid.setOnItemClickListener(this);

        uploadReceiver = new UploadReciever();
        // Registered here and unregistered in onDestroy, so completed uploads trigger a refresh
        // only while the screen exists.
        uploadReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        uploadReceiver.unregister(this);
        super.onDestroy();
    }

    /**
     * Handles taps in the recommendation grid; each item there is a MusicBean.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicBean data = (MusicBean) parent.getItemAtPosition(position);


        ///打卡创作者页面
        Intent intent = new Intent(context, CreationRouterActivity.class);
        intent.putExtra("musicId", Integer.valueOf(data.id));
        startActivity(intent);


    }

    @Override
    public void showMusicList(List<MusicBean> params) {
        // Replaces the whole list, then stops the refresh spinner and resets the load-more state.
        adapter.setData(params);

        refreshLayout.setRefreshing(false);
        recyclerView.notifyMoreLoaded();
    }

    @Override
    public void showBanners(ArrayList<AdvertiseEntity> params, float ratio) {
    }

    @Override
    public void appendMusicList(List<MusicBean> musicList) {

        // Fills only the recommendation grid, which is hidden when the list is null or empty.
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
        // Ends paging: removes the footer row if present and marks every item as loaded.
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }

        recyclerView.notifyAllLoaded();
    }


    /**
     * Adjusts for the header before indexing: with the header shown, position 1 maps to the first
     * work.
     */
    @Override
    public void onItemClick(View view, int position) {
        int pos = position;
        if (adapter.isShowHeader())
            pos--;
        MusicBean data = (MusicBean) adapter.getData().get(pos);
        Intent intent = new Intent(context, CreationRouterActivity.class);
        intent.putExtra("musicId", Integer.valueOf(data.id));
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Relays upload-service broadcasts; only a completed upload adds behaviour here.
     */
    class UploadReciever extends UploadServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);

            // Reloads the newest list so the freshly uploaded work can appear.
            presenter.refresh();
        }
    }
}
