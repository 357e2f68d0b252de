/*
 * Shows a pull-to-refresh grid of discovery sections, fetched from the explore endpoint and turned
 * into adapter rows by SectionListHelper. Each load, whether from pull-to-refresh, load-more or a
 * broadcast, refetches everything and replaces the list. Broadcast receivers registered in init
 * reload on location and system-config events and on city changes, and they are unregistered in
 * onDestroy. A city change sets locationChanged, and the reload for it waits until onResume. The
 * right header button opens the QR scanner.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.SectionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.SectionListHelper;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.QRScanActrivity;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PFNearbyFragment extends BaseFragment implements PFHeader.PFHeaderListener {
    private PFHeader header;
    private AutoLoadMoreRecyclerView recyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;

    /**
     * The adapter is given nearbyList in setupRecyclerView; the load callback rewrites nearbyList
     * and then notifies the adapter.
     */
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> adapter;
    private List<SectionBean.NearbyBean> nearbyList;
    private LocationReceiver locationReceiver;
    private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();
    /**
     * Set by LocationChangeReceiver and cleared in onResume, so a city chosen while the fragment
     * is hidden causes one reload when it returns.
     */
    private boolean locationChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pfnearby, container, false);
        return v;
    }

    @Override
    protected void initViews() {
        // The header gets a scan icon on the right and hides its left button; its only action
        // opens the QR scanner.
        header = (PFHeader) getView().findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.setDefaultTitle("发现", "");
        header.setListener(this);
        header.setRightButtonSrc(R.drawable.icon_saoyisao_selector);
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.getmLeftBtn().setVisibility(View.GONE);

        recyclerView = (AutoLoadMoreRecyclerView) getView().findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout) getView().findViewById(R.id.swipRefresh);

        setupRecyclerView();
    }

    @Override
    protected void initEvents() {
        header.setListener(this);

        // Pull-to-refresh and scroll-to-end both call the same full reload, so load-more refetches
        // every section rather than appending a page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadExploreData();
            }
        });

        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                loadExploreData();
            }
        });
    }

    public void scrollToTop() {
        // Guards against calls made before initViews and setupRecyclerView have created the views.
        if (recyclerView != null && adapter != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void setupRecyclerView() {
        nearbyList = new ArrayList<>();

        // SectionListHelper supplies the adapter, its item-click handler and a grid layout manager
        // built from that adapter, so they are created together.
        adapter = SectionListHelper.createSectionAdapter(mActivity);
        adapter.setData(nearbyList);
        adapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, adapter));

        recyclerView.setLayoutManager(SectionListHelper.createGridLayoutManager(mContext, adapter));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.transparent).build());
    }

    @Override
    protected void init() {
        // Receivers are registered on the host activity and released in onDestroy; autoRefresh
        // here starts the first load.
        locationReceiver = new LocationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_DEVICE_LOCATION_LOADED");
        filter.addAction("NOTIFICATION_SYS_CONFIG_LOADED");
        getActivity().registerReceiver(locationReceiver, filter);

        getActivity().registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));

        swipeRefresh.autoRefresh();
    }

    private void loadExploreData() {
        String urlStr = PFInterface.exploreUrl();
        // Success and failure both end the load-more state and the spinner, so the list never
        // stays stuck loading.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(mActivity, urlStr, 72, "", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String resultStr, String urlStr) {
                try {
                    JSONObject result = new JSONObject(resultStr);
                    int errorCode = result.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        // The sections value is read as raw text and mapped by Gson into
                        // SectionBean objects; any parse problem lands in the catch and counts as
                        // a failure.
                        ArrayList<SectionBean> sections = gson.fromJson(result.optString("sections", ""), new TypeToken<List<SectionBean>>() {
                        }.getType());

                        // Clears and refills the list instead of appending, then marks loading as
                        // finished through notifyAllLoaded.
                        nearbyList.clear();
                        nearbyList.addAll(SectionListHelper.buildSections(mContext, sections, true));
                        adapter.notifyDataSetChanged();

                        recyclerView.notifyAllLoaded();
                        swipeRefresh.setRefreshing(false);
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
                // The previous list stays on screen; only the loading indicators are stopped and a
                // toast is shown.
                recyclerView.notifyAllLoaded();
                swipeRefresh.setRefreshing(false);
                showCustomToast("加载失败，请稍后再试");
            }
        });
        putNetworkTask(instance);
    }

    @Override
    public void onDestroy() {
        // Pairs with the two registrations in init; both receivers must be released before the
        // fragment goes away.
        getActivity().unregisterReceiver(locationReceiver);
        getActivity().unregisterReceiver(locationChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLeftClicked() {
    }

    @Override
    public void onRightClicked() {
        startActivity(new Intent(mContext, QRScanActrivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        //位置发生变化，重新加载section
        if (locationChanged) {
            // The flag is cleared before refreshing, so one city change triggers one reload.
            locationChanged = false;
            swipeRefresh.autoRefresh();
        }
    }

    /**
     * Reloads on either registered action, without reading anything from the intent.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefresh.autoRefresh();
        }
    }

    private class LocationChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a non-null city extra sets the reload flag and sends the ad broadcast;
            // refreshPlaceholderUnused on MainActivity.activeInstance runs for every received
            // intent.
            PFCityActivity.City city = intent.getParcelableExtra("city");
            if (city != null) {
                locationChanged = true;
                Intent adIntent = new Intent("NOTIFICATION_LOCATION_CHANGE_AD");
                getActivity().sendBroadcast(adIntent);
            }

            MainActivity.activeInstance.refreshPlaceholderUnused();
        }
    }
}
