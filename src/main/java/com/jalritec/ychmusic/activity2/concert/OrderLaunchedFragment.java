/*
 * Lists the concerts the signed-in user has launched, one page at a time, in a pull-to-refresh
 * list, using the "concerts" array of each response. The arguments set in newInstance are read in
 * init, which also registers a receiver for concert-order broadcasts. Refresh, load-more and that
 * broadcast all call loadData, and its response arrives in onRequestSuccess. There
 * pagingHelper.items is the accumulated state, and concerts is the copy the adapter displays.
 * Tapping a row opens PFConcertTeacherDetailActivity for that concert.
 */
package com.jalritec.ychmusic.activity2.concert;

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
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.TeacherConcertAdapter;
import com.zennerel.appconfig.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own network callback: loadData passes this to startGetRequest, and the results come
 * back through onRequestSuccess and onRequestFailed.
 */
public class OrderLaunchedFragment extends BaseFragment implements
		RoboSpiceInterface {
	/**
	 * The arguments survive fragment recreation through the bundle. apiUrl must end in "?" or "&"
	 * because "userId=" is appended to it directly, and a non-empty attach is added after "&".
	 */
	public static OrderLaunchedFragment newInstance(String apiUrl,
			String attach) {
		OrderLaunchedFragment f = new OrderLaunchedFragment();
		Bundle args = new Bundle();
		args.putString("apiUrl", apiUrl);
		args.putString("attach", attach);
		f.setArguments(args);
		return f;
	}

	private View emptyView;
	/* ui start */
	private LinearLayout listContainer;
	/* ui end */

	/* data start */
	private SrlRecyclerView<PFConcertDetailActivity.Bean> recyclerView;
	private TeacherConcertAdapter adapter;
	private PagedList<PFConcertDetailActivity.Bean> pagingHelper;
	/**
	 * Built once in initEvents and handed to the adapter; later responses clear and refill it
	 * rather than replace it.
	 */
	private List<PFConcertDetailActivity.Bean> concerts;
	/* data end */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trade, container, false);
	}

	@Override
	protected void initViews() {
		emptyView = findViewById(R.id.chatlist_emptyview);
		listContainer = (LinearLayout) findViewById(R.id.ll_list);
		recyclerView = new SrlRecyclerView<>(mContext, true);
		listContainer.addView(recyclerView);
	}

	@Override
	protected void initEvents() {
		pagingHelper = new PagedList<>();
		concerts = new ArrayList<>();
		adapter = new TeacherConcertAdapter(mContext, concerts);
		adapter.setOnItemClickListener(new OnItemClickListener2() {
			@Override
			public void onItemClick(View view, int position) {
				// Checks the position against concerts and then reads the bean from
				// pagingHelper.items; both hold the same items after each response.
				if (null != concerts && concerts.size() > position) {
					PFConcertDetailActivity.Bean bean = pagingHelper.items
							.get(position);
					startActivity(PFConcertTeacherDetailActivity.newIntent(
							mContext, bean));
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
		recyclerView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Refresh clears the paging state first, whereas load-more calls loadData
						// directly and so requests pageIndex + 1 of the current state.
						pagingHelper.reset();
						loadData();
					}
				});
		recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadData();
			}
		});
		// Triggers the refresh listener above, so the first page loads as soon as the events are
		// wired.
		recyclerView.autoRefresh();
	}

	private void loadData() {
		// Example: with pageIndex 2 the request asks for page=3. firstLoadTime and pageSize come
		// from pagingHelper unchanged. A null apiUrl argument would be formatted as the text
		// "null".
		String apiUrl = String.format("%s%suserId=%s&page=%s&size=%s&time=%s",
				AppSettings.serviceBaseUrl, this.apiUrl,
				AccountInfoManager.sharedManager().loginUserId(),
				pagingHelper.pageIndex + 1, pagingHelper.pageSize,
				pagingHelper.firstLoadTime);
		if (!TextUtils.isEmpty(attach)) {
			apiUrl = String.format("%s&%s", apiUrl, attach);
		}
		// Uses getActivity() as the request context. The tag "freshRequestTag" is the value
		// onRequestSuccess compares before parsing.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                apiUrl, 74,
                "freshRequestTag", 0, this));
	}

	private String apiUrl;
	private String attach;
	private OrderReceiver receiver;

	@Override
	protected void init() {
		if (null != getArguments()) {
			apiUrl = getArguments().getString("apiUrl");
			attach = getArguments().getString("attach");
		}
		receiver = new OrderReceiver();
		// Every broadcast with this action resets paging and reloads; onDestroy unregisters the
		// receiver.
		mContext.registerReceiver(receiver, new IntentFilter(
				"NOTIFICATION_CONCERT_ORDER_ADD"));
	}

	class OrderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			pagingHelper.reset();
			loadData();
		}
	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result,
			String urlStr) {
		try {
			JSONObject json = new JSONObject(result);
			// A missing "errorCode" reads as 0 through optInt and counts as success; any other
			// value skips parsing and just redisplays the current items.
			if (json.optInt("errorCode") == 0) {
				if (instance.getTag().equalsIgnoreCase(
						"freshRequestTag")) {
					Gson gson = new Gson();
					if (!json.isNull("concerts")) {
						ArrayList<PFConcertDetailActivity.Bean> newList = gson
								.fromJson(
										json.optJSONArray("concerts").toString(),
										new TypeToken<List<PFConcertDetailActivity.Bean>>() {
										}.getType());
						// A cached response is used only while the list is empty, does not advance
						// paging, and returns after updating the spinners and the empty view.
						if (instance.isPreCache()) {
							if (pagingHelper.isEmpty()) {
								pagingHelper.items = newList;
							}
							concerts.clear();
							if (!pagingHelper.isEmpty()) {
								concerts.addAll(pagingHelper.items);
							}
							recyclerView.stopRefreshing();
							recyclerView.finishLoadMore();
							adapter.notifyDataSetChanged();
							emptyView
									.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
											: View.GONE);
							return;
						}
						// The first page (pageIndex 0) replaces the items, and later pages append.
						// Only a page with at least one concert calls onPageLoaded with the
						// response "time".
						if (pagingHelper.pageIndex == 0) {
							pagingHelper.items = newList;
						} else {
							pagingHelper.items.addAll(newList);
						}
						if (newList.size() > 0) {
							pagingHelper.onPageLoaded(json.optLong("time"));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Shared exit for every non-cached path, including a JSONException. It copies
		// pagingHelper.items into concerts, stops both spinners and shows the empty view when the
		// adapter has no items.
		concerts.clear();
		if (!pagingHelper.isEmpty()) {
			concerts.addAll(pagingHelper.items);
		}
		recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		// On failure the spinners stop and nothing else changes, so the next load-more requests
		// the same page again.
		recyclerView.stopRefreshing();
		recyclerView.finishLoadMore();
	}
}
