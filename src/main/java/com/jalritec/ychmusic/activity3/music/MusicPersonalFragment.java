/*
 * Shows one user's music items in a two-column grid with load-more paging. The user id comes from
 * the fragment arguments in onCreate, and init passes it to PersonalMusicPresenter and starts the
 * first refresh. The presenter reports through showMusicList and hideProgress, while the banner,
 * append and recommendation callbacks are left empty. Scrolling to the end shows a footer and asks
 * the presenter for more. Tapping a cell opens CreationRouterActivity with that item's music id.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.presenter.PersonalMusicPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 个人详情页音频列表
 */
public class MusicPersonalFragment extends BaseFragment<PersonalMusicPresenter> implements MusicListView, OnItemClickListener2 {
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int userId;
    private AutoLoadMoreRecyclerView recyclerView;
    private View emptyView;
    private RecyclerHeaderFooterAdapter<MusicBean> adapter;

    public static MusicPersonalFragment newInstance(int userId) {
        MusicPersonalFragment fragment = new MusicPersonalFragment();
        Bundle args = new Bundle();
        args.putInt("INTENT_PARAM_USERID", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt with no default gives 0 when the key is missing.
            userId = getArguments().getInt("INTENT_PARAM_USERID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    protected void initViews() {
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.chatlist_listview);
        emptyView = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {
        // Binds each MusicBean to a grid cell: a type icon, a cover image, a price badge, the
        // owner's nickname and a teacher badge.
        adapter = new RecyclerHeaderFooterAdapter<MusicBean>(getActivity(), null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.music_grid_item;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, MusicBean music) {
                ImageView status = (ImageView) holder.findView(R.id.status);
                ImageView price = (ImageView) holder.findView(R.id.price);
                InstrumentedDraweeView photo = (InstrumentedDraweeView) holder.findView(R.id.photo);
                // Any video value above 0 picks the video icon; otherwise the audio icon is used.
                status.setImageResource(music.video > 0 ? R.drawable.icon_shouye_shipin_2 : R.drawable.icon_shouye_yinpin_2);
                // A first image load from the attachment; the url or vector load below targets the
                // same view afterwards.
                PFFrescoUtils.loadBannerFromAttachment("" + music.img, photo, MusicPersonalFragment.this.getContext());
                // The cover size in pixels, truncated to an int and used in the appended size
                // parameter.
                int s = (int) MusicPersonalFragment.this.getContext().getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (!TextUtils.isEmpty(music.img_url)) {
                    String path = music.img_url;
                    Uri uri = Uri.parse(path);
                    Set<String> names = uri.getQueryParameterNames();
                    // append a size parameter unless the url already carries more than one query parameter
                    if (names.size() <= 1) {
                        // For example, with s = 120, a url with one query parameter gets
                        // &size=120x120; the bean is changed in place, so a later rebind sees two
                        // parameters and does not append again.
                        music.img_url = music.img_url + String.format("&size=%dx%d", s, s);
                    }
                    PFFrescoUtils.loadImageFromUrl(music.img_url, photo);
                } else {
                    PFFrescoUtils.loadVectorFromAttachment("" + music.img, photo, MusicPersonalFragment.this.getContext());
                }
                // The price badge shows only for a price above 0.
                price.setVisibility(music.price > 0 ? View.VISIBLE : View.GONE);
                ImageView icon_vip = (ImageView) holder.findView(R.id.icon_vip);
                EmojiTextView name = (EmojiTextView) holder.findView(R.id.name);

                name.setText(music.user.nickname);
                // The teacher badge is shown only when is_teacher parses to 1; an empty value
                // picks the plain badge without parsing.
                if (!TextUtils.isEmpty(music.user.is_teacher) && Integer.valueOf(music.user.is_teacher) == 1) {
                    icon_vip.setImageResource(R.drawable.icon_v_2);
                } else {
                    icon_vip.setImageResource(R.drawable.icon_v_1);
                }
            }
        };
        // Despite its name, this is a two-column grid manager.
        final GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 2);

        // header and footer span the full row
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 when a header is shown, and the last position when a footer is shown,
                // take both columns; every other cell takes one. For example, with only a footer
                // and 6 items, position 6 spans 2.
                return adapter.isShowHeader() && position == 0 ? linearLayoutManager.getSpanCount() : adapter.isShowFooter() && position == adapter.getItemCount() - 1 ? linearLayoutManager.getSpanCount() : 1;
            }
        });
        adapter.setOnItemClickListener(this);
        recyclerView.setAutoLayoutManager(linearLayoutManager).setAutoHasFixedSize(true).setAutoAdapter(adapter);
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is a loading indicator until hideProgress removes it.
                adapter.showFooter();
                presenter.loadMore();
            }
        });
    }

    @Override
    protected void init() {
        // Created after onCreate has read userId, so the presenter gets the right user before the
        // first request.
        presenter = new PersonalMusicPresenter(this, userId);
        presenter.refresh();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {
        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        recyclerView.notifyAllLoaded();
    }

    @Override
    public void showMusicList(List<MusicBean> musics) {
        // Only a list longer than the current data counts as new items, and it replaces the data
        // wholesale; for example, if 20 items are shown and 20 come back, loading is treated as
        // finished.
        if (musics.size() > adapter.getData().size()) {
            adapter.setData(musics);
            recyclerView.notifyMoreLoaded();
        } else {
            hideProgress();
        }
        // The empty view follows the received list, independent of whether the data was replaced.
        if (musics == null || musics.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showBanners(ArrayList<AdvertiseEntity> data, float ratio) {

    }

    @Override
    public void appendMusicList(List<MusicBean> musics) {

    }

    @Override
    public void showRecommendList(List<MusicBean> musics) {

    }

    @Override
    public void onItemClick(final View view, int positon) {
        final int p;
        // Subtracts the header row so the position maps to a data index; for example, with a
        // header, position 3 reads item 2.
        if (adapter.isShowHeader()) {
            p = positon - 1;
        } else {
            p = positon;
        }
        MusicBean music = adapter.getData().get(p);
        Intent intent = new Intent(mContext, CreationRouterActivity.class);
        // The music id is parsed from the bean's id into an Integer extra.
        intent.putExtra("musicId", Integer.valueOf(music.id));
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
