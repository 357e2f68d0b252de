/*
 * Shows a user's course albums in a vertical list that loads further pages as the end is reached.
 * initEvents takes the user id from the arguments, resets the shared PagedList and requests the
 * first page, and the load-more listener set up in initViews requests each later page. Responses
 * for the "freshRequestTag" request land in onRequestSuccess or onRequestFailed, which extend
 * paging.items, hand them to the adapter and toggle the footer and the empty layout. Because
 * responses use adapter, recyclerView and emptyLayout, initViews and initEvents must both have run
 * before the first response arrives. Tapping a row opens CreationRouterActivity for that album.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.PagedList;
import com.jalritec.model.AlbumBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.zennerel.appconfig.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class KechengPersonalFragment extends BaseFragment implements RoboSpiceInterface, OnItemClickListener2 {

    private View emptyLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private int userId;
    private RecyclerHeaderFooterAdapter<AlbumBean> adapter;
    /**
     * Holds the path and the start of the query; loadAlbums appends the parameters right after the
     * question mark.
     */
    private String albumsPath = "/personal/albums?";

    private boolean loaded = false;// 数据是否已加载
    /**
     * Holds the loaded items, the current page index, the page size and the first-load time; item
     * clicks read paging.items by position.
     */
    private PagedList<AlbumBean> paging = new PagedList<>();

    public static KechengPersonalFragment newInstance(int userId) {
        KechengPersonalFragment fragment = new KechengPersonalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_kecheng_personal, container, false);
        return rootView;
    }

    @Override
    protected void initViews() {
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        adapter = new RecyclerHeaderFooterAdapter<AlbumBean>(getActivity(), null) {

            @Override
            public int getItemLayoutId(int position) {
                return R.layout.list_item_kecheng;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, AlbumBean item) {
                InstrumentedDraweeView cover = (InstrumentedDraweeView) holder.findView(R.id.cover);
                TextView name = holder.getTextView(R.id.lesson_name);
                TextView difficulty = holder.getTextView(R.id.lesson_difficulty);
                TextView views = holder.getTextView(R.id.lesson_views);
                // INVISIBLE rather than GONE keeps the difficulty line's space, so rows keep the
                // same height with or without a tag.
                if (!TextUtils.isEmpty(item.difficulty_tag)) {
                    difficulty.setText("难度: " + item.difficulty_tag);
                    difficulty.setVisibility(View.VISIBLE);
                } else {
                    difficulty.setVisibility(View.INVISIBLE);
                }
                views.setText(item.join_num + "人参与学习");
                views.setVisibility(View.VISIBLE);
                name.setText(item.title);
                // Without a cover URL, the cover is loaded as a vector from the attachment id in
                // item.cover.
                if (item.cover_url != null) {
                    PFFrescoUtils.loadImageFromUrl(item.cover_url,cover);
                } else {
                    PFFrescoUtils.loadVectorFromAttachment(item.cover + "", cover, getActivity());
                }
            }
        };
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAutoLayoutManager(manager).setAutoHasFixedSize(true).setAutoAdapter(adapter);
        adapter.setOnItemClickListener(this);
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer shows before the request. It is hidden once a response has no albums
                // or the request fails.
                adapter.showFooter();
                loadAlbums();
            }
        });
    }

    @Override
    protected void initEvents() {
        if (getArguments() != null) {
            userId = getArguments().getInt("userId");
        }
        emptyLayout = findViewById(R.id.empty_layout);
        // Resetting before the first request makes it ask for page 1 and replace rather than
        // append results.
        paging.reset();
        loadAlbums();
        loaded = true;
    }

    private void loadAlbums() {
        // The page parameter is 1-based: with pageIndex 0 and userId 7 the query is
        // id=7&page=1&size=<pageSize>&time=<firstLoadTime>.
        String url = String.format("%s%sid=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, albumsPath, userId, paging.pageIndex + 1, paging.pageSize, paging.firstLoadTime);
        // onRequestSuccess and onRequestFailed only act on responses carrying this
        // "freshRequestTag".
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 0x4A, "freshRequestTag", 0, this));
    }

    @Override
    protected void init() {
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance requestInstance, String responseText, String urlStr) {
        try {
            JSONObject json = new JSONObject(responseText);
            // optInt returns 0 when errorCode is missing, so a response without that field counts
            // as success.
            int code = json.optInt("errorCode");
            if (code == 0) {
                if (requestInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // A missing or null albums field marks the list fully loaded and hides the
                    // footer.
                    if (!json.isNull("albums")) {
                        ArrayList<AlbumBean> loadedItems = gson.fromJson(json.optJSONArray("albums").toString(),
                                new TypeToken<List<AlbumBean>>() {
                                }.getType());
                        // A pre-cached response only fills a list that is still empty and then
                        // returns, so it never replaces or appends to loaded pages and never
                        // advances the page index.
                        if (requestInstance.isPreCache()) {
                            if (paging.isEmpty()) {
                                paging.items = loadedItems;
                                adapter.setData(paging.items);
                                adapter.notifyDataSetChanged();
                                emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                        // Page 0 replaces the items and later pages append; the page index only
                        // advances when the page held at least one album, using the server's time
                        // value, which optLong reads as 0 when absent.
                        if (paging.pageIndex == 0) {
                            paging.items = loadedItems;
                        } else {
                            paging.items.addAll(loadedItems);
                        }
                        if (loadedItems.size() > 0) {
                            paging.onPageLoaded(json.optLong("time"));
                        }
                        adapter.setData(paging.items);
                        adapter.notifyDataSetChanged();
                        recyclerView.notifyMoreLoaded();
                    } else {
                        recyclerView.notifyAllLoaded();
                        if(adapter.isShowFooter()){
                            adapter.hideFooter();
                        }
                    }
                }
            } else {
                Log.i("StudentFragment", "errorDetail");
            }
        } catch (JSONException e) {
            // A malformed response hides the footer and ends the loading state, keeping the items
            // already loaded.
            e.printStackTrace();
            if (adapter.isShowFooter()) {
                adapter.hideFooter();
            }
            recyclerView.notifyMoreLoaded();
        }
        // Runs after every outcome except a pre-cached one, so the empty layout follows the
        // adapter's item count.
        emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance requestInstance, String urlStr) {
        // Only failures of the album request reset the footer and loading state.
        if (requestInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
            if (adapter.isShowFooter()) {
                adapter.hideFooter();
            }
            recyclerView.notifyMoreLoaded();
            emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes paging.items directly.
        AlbumBean album = paging.items.get(position);
        Intent intent = new Intent(mContext, CreationRouterActivity.class);
        // The album id is put as an Integer extra under "albumId".
        intent.putExtra("albumId", Integer.valueOf(album.id));
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
