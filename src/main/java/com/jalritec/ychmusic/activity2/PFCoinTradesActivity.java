/*
 * Shows the logged-in user's coin trade history as a paged, pull-to-refresh list. onCreate builds
 * an empty PagedList, adds an SrlListView to the container and calls autoRefresh. Both refresh and
 * load-more go through loadTrades, which sends a GET tagged freshRequestTag; refresh resets
 * tradeList first and load-more does not. onRequestSuccess parses the coinTrades array into Bean
 * objects on the UI thread and either replaces or extends tradeList.items. HistoryAdapter reads
 * that list directly, and the empty view is shown or hidden from the adapter count after each
 * response.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFCoinTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{

	private HistoryAdapter adapter;
	private PFHeader header;
	private LinearLayout listContainer;
	private View emptyView;
	private SrlListView listView;
	private PagedList<Bean> tradeList;

	/**
	 * Gson fills these fields by name from each coinTrades element, so they must match the JSON
	 * keys; coin is kept as text and its leading minus sign picks the row color in getView.
	 */
	static class Bean {
		
		String id;
		String user_id;
		String coin;
		String title;
		String detail;
		String create_time;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfchash_trades);
		// Built before initEvents creates the adapter, because getCount reads tradeList.items.
		tradeList = new PagedList<Bean>();
		initViews();
		initEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// adapter is created in initEvents during onCreate, so it exists here; this redraws the
		// rows when the activity comes back to the front.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("约豆账单", "");
		header.setListener(this);

		listContainer = (LinearLayout) findViewById(R.id.ll_list);
		// The list view is built in code and placed into the ll_list container, not inflated from
		// the layout.
		listView = new SrlListView(context, true);
		listContainer.addView(listView);
		emptyView = findViewById(R.id.chatlist_emptyview);
	}

	@Override
	protected void initEvents() {
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

			}
		});

		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh resets the paging state before loading, while load-more keeps
				// it and continues from the current page.
				tradeList.reset();
				loadTrades();
			}
		});

		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadTrades();
			}
		});
		// Starts the first load only after the adapter and all listeners are attached.
		listView.autoRefresh();
	}
	
	// ---------------------process tradelist--------------------
	private void loadTrades() {
		// Asks for page pageIndex + 1 of pageSize rows for the logged-in user, and also passes
		// tradeList.firstLoadTime.
		String url = PFInterface.coinTradeUrl(AccountInfoManager.sharedManager().loginUserId(), tradeList.pageIndex + 1, tradeList.pageSize, tradeList.firstLoadTime);
		// Refresh and load-more share the freshRequestTag tag, which onRequestSuccess checks
		// before touching the list.
		RoboSpiceInstance requestObj = RoboSpiceManager.getInstance().startGetRequest(PFCoinTradesActivity.this, url, 74, "freshRequestTag", 0, this);
		putNetworkTask(requestObj);
	}

	// ---------------------roboipice delegate----------------------

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String json, String url) {

		// Parsing and list changes are posted to the UI thread, so tradeList.items is only changed
		// on the thread where the adapter reads it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errorCode = jsonObject.optInt("errorCode");
					if (errorCode == 0 && request.getTag().equalsIgnoreCase("freshRequestTag")) {
						Gson gson = new Gson();
						if (!jsonObject.isNull("coinTrades")) {
							ArrayList<Bean> bList = gson.fromJson(jsonObject.optJSONArray("coinTrades").toString(), new TypeToken<List<Bean>>() {
							}.getType());
							// A cached response fills the list only while it is empty, then
							// returns before stopRefreshing and finishLoadMore run, so the
							// indicators stay up until the network response arrives.
							if (request.isPreCache()) {
								if (tradeList.isEmpty()) {
									tradeList.items = bList;
									adapter.notifyDataSetChanged();
									emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
								}
								return;
							} else {
								// At pageIndex 0 the new rows replace the old ones, so a refresh
								// drops stale trades; later pages are appended.
								if (tradeList.pageIndex == 0) {
									tradeList.items = bList;
								} else {
									tradeList.items.addAll(bList);
								}
								// onPageLoaded runs only for a non-empty page and gets the
								// server's time field; after an empty page the paging state is
								// left unchanged.
								if (bList.size() > 0) {
									tradeList.onPageLoaded(jsonObject.optLong("time"));
								} 
							}
						}
						// This also runs when coinTrades is null, which leaves the items as they
						// were.
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Reached after a success, after a non-zero errorCode and after a JSONException,
				// so the indicators stop in each of these cases.
				listView.stopRefreshing();
				listView.finishLoadMore();
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});

	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, String url) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failure leaves tradeList untouched; only the indicators and the empty view
				// change.
				listView.stopRefreshing();
				listView.finishLoadMore();
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				}

				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});

	}
	
	// ----------------------PFHeader delegate----------------------

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}
	
	// ----------------------adpater----------------------

	class SettingItemHolder {
		TextView title;
		TextView tips;
		TextView time;
		TextView nickname;
		TextView content;
	}

	/**
	 * Reads tradeList.items directly; getItem returns null and getItemId returns 0, so any caller
	 * must index tradeList.items by position.
	 */
	class HistoryAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public HistoryAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return tradeList.items.size();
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
			Bean tradeBean = tradeList.items.get(position);
			SettingItemHolder itemHolder = null;
			// A recycled view is reused only if it carries the holder tag set below; otherwise a
			// new row is inflated and its holder is stored as the tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_trade, null);
				itemHolder = new SettingItemHolder();
				convertView.setTag(itemHolder);
				itemHolder.title = (TextView) convertView.findViewById(R.id.title);
				itemHolder.time = (TextView) convertView.findViewById(R.id.apply_time);
				itemHolder.content = (TextView) convertView.findViewById(R.id.content);
				itemHolder.tips = (TextView) convertView.findViewById(R.id.tips);
				itemHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			} else {
				itemHolder = (SettingItemHolder) convertView.getTag();
			}
			itemHolder.title.setText(tradeBean.title);
			String content = tradeBean.coin;
			itemHolder.content.setText(content);
			itemHolder.content.getPaint().setFakeBoldText(true);
			// For example, a coin text of "-20" is drawn in black_deep and "20" in the price
			// color.
			if (tradeBean.coin.startsWith("-")) {
				itemHolder.content.setTextColor(getResources().getColor(R.color.black_deep));
			} else {
				itemHolder.content.setTextColor(getResources().getColor(R.color.price));
			}
			itemHolder.tips.setText(tradeBean.create_time);
			// Setting an empty text here stops a recycled row from keeping the previous item's
			// detail.
			if (!TextUtils.isEmpty(tradeBean.detail)) {
				itemHolder.nickname.setText(tradeBean.detail);
			} else {
				itemHolder.nickname.setText("");
			}

			return convertView;
		}

		/**
		 * Null or empty gives "", and 8 or fewer characters come back unchanged; for a
		 * 10-character account abcdefghij, endIndex is 8, so the result is the first 6 and last 2
		 * characters, abcdef***ij.
		 */
		public String getHideAccount(String account) {
			String accountHiden = "";
			if (TextUtils.isEmpty(account)) {
				accountHiden = "";
			} else {
				int maxInput = 6;
				int startIndex = 2;
				int accountLength = account.length();
				int leftLength = accountLength - startIndex - maxInput;
				if (leftLength > 0) {
					if (accountLength < maxInput + startIndex) {
						accountHiden = account;
					} else {
						int endIndex = accountLength - startIndex;
						String front = account.substring(0, maxInput);
						String rear = account.substring(endIndex, accountLength);
						accountHiden = String.format("%s***%s", front, rear);
					}
				} else {
					accountHiden = account;
				}
			}
			return accountHiden;
		}

		/**
		 * Returns "" for null or empty input, otherwise the account unchanged.
		 */
		public String getCompleteAccount(String account) {
			String accountTemp;
			if (TextUtils.isEmpty(account)) {
				accountTemp = "";
			} else {
				accountTemp = account;
			}
			return accountTemp;
		}
	}
}
