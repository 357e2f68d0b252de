/*
 * Shows the signed-in user's concert trades in a pull-to-refresh list that loads more pages on
 * demand, fetched from a URL fragment passed in as an argument. init reads the arguments and
 * registers a broadcast receiver; initEvents builds the adapter and starts the first load. Pull to
 * refresh, load-more and the broadcast all end in loadData, which sends a GET request with this
 * fragment as the callback. onRequestSuccess merges the parsed "concertTrades" array into
 * pagingHelper.items and copies it into trades, the list given to the adapter. init must run
 * before loadData, since the URL parts come from it.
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
import com.jalritec.ychmusic.adapter.ConcertOrderAdapter;
import com.zennerel.appconfig.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RoboSpiceInterface so that loadData can pass this fragment as the callback that
 * receives onRequestSuccess and onRequestFailed.
 */
public class OrderJoinedFragment extends BaseFragment implements
		RoboSpiceInterface {
	/**
	 * apiUrl is placed directly before "userId=", so it must end with a query separator such as
	 * "?" or "&". attach, when not empty, is appended after an extra "&".
	 */
	public static OrderJoinedFragment newInstance(String apiUrl, String attach) {
		OrderJoinedFragment f = new OrderJoinedFragment();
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
	private SrlRecyclerView<PFConcertTradeDetailsActivity.Bean> recyclerView;
	private ConcertOrderAdapter adapter;
	private PagedList<PFConcertTradeDetailsActivity.Bean> pagingHelper;
	/**
	 * Passed to the adapter once, then only cleared and refilled and never reassigned, so the
	 * instance the adapter was built with stays in use.
	 */
	private List<PFConcertTradeDetailsActivity.Bean> trades;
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
		trades = new ArrayList<>();
		adapter = new ConcertOrderAdapter(mContext, trades);
		adapter.setOnItemClickListener(new OnItemClickListener2() {
			@Override
			public void onItemClick(View view, int position) {
				// The bounds check uses trades, but the bean is read from pagingHelper.items,
				// which trades is refilled from after each response.
				if (null != trades && trades.size() > position) {
					PFConcertTradeDetailsActivity.Bean bean = pagingHelper.items
							.get(position);
					startActivity(PFConcertTradeDetailsActivity
							.buildIntentByBean(mContext, bean));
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
						// A pull to refresh resets the paging state before requesting, so the
						// request starts over. Load-more below skips the reset and asks for the
						// next page.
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
		// Runs the first load through the refresh path, so the list fills without any user action.
		recyclerView.autoRefresh();
	}

	private void loadData() {
		// The page is sent as pageIndex + 1. Example: with pageIndex 0 and apiUrl
		// "concert/trades?", the request is serviceBaseUrl +
		// "concert/trades?userId=<id>&page=1&size=<pageSize>&time=<firstLoadTime>".
		String apiUrl = String.format("%s%suserId=%s&page=%s&size=%s&time=%s",
				AppSettings.serviceBaseUrl, this.apiUrl,
				AccountInfoManager.sharedManager().loginUserId(),
				pagingHelper.pageIndex + 1, pagingHelper.pageSize,
				pagingHelper.firstLoadTime);
		if (!TextUtils.isEmpty(attach)) {
			apiUrl = String.format("%s&%s", apiUrl, attach);
		}
		// onRequestSuccess only accepts a response whose tag equals "freshRequestTag" (ignoring
		// case).
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity,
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
		// Paired with unregisterReceiver in onDestroy. Any broadcast with this action reloads the
		// list the same way a pull to refresh does.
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
			String tag) {
		try {
			JSONObject json = new JSONObject(result);
			// optInt returns 0 when "errorCode" is absent, so a body without that field is handled
			// as a success.
			if (json.optInt("errorCode") == 0) {
				if (instance.getTag().equalsIgnoreCase(
						"freshRequestTag")) {
					Gson gson = new Gson();
					if (!json.isNull("concertTrades")) {
						ArrayList<PFConcertTradeDetailsActivity.Bean> newList = gson
								.fromJson(
										json.optJSONArray("concertTrades")
												.toString(),
										new TypeToken<List<PFConcertTradeDetailsActivity.Bean>>() {
										}.getType());
						// A cached response fills the list only when nothing is loaded yet, and it
						// never calls onPageLoaded. It updates the view itself and returns early.
						if (instance.isPreCache()) {
							if (pagingHelper.isEmpty()) {
								pagingHelper.items = newList;
							}
							trades.clear();
							if (!pagingHelper.isEmpty()) {
								trades.addAll(pagingHelper.items);
							}
							recyclerView.stopRefreshing();
							recyclerView.finishLoadMore();
							adapter.notifyDataSetChanged();
							emptyView
									.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
											: View.GONE);
							return;
						}
						// pageIndex 0 is the first page, whose items replace the list; later pages
						// are appended. onPageLoaded gets the server "time" only for a non-empty
						// page, so an empty page does not move the paging state.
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
			// After a parse error, control falls through to the block below, which shows whatever
			// pagingHelper already held.
			e.printStackTrace();
		}
		// Reached on success, on a nonzero errorCode, on a null "concertTrades" and after a
		// JSONException. This stops the spinners and makes the empty view follow the current item
		// count.
		trades.clear();
		if (!pagingHelper.isEmpty()) {
			trades.addAll(pagingHelper.items);
		}
		adapter.notifyDataSetChanged();
		recyclerView.stopRefreshing();
		recyclerView.finishLoadMore();
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String error) {
		// A failure only stops the spinners; the items and the paging state stay as they were.
		recyclerView.stopRefreshing();
		recyclerView.finishLoadMore();
	}

}
