/*
 * Shows the logged-in user's training records as a paged list inside a SrlRecyclerView added to a
 * LinearLayout at runtime. autoRefresh starts the first load. Pull-to-refresh clears the PagedList
 * and loads again, and load-more asks for pageIndex + 1 with the paginator's pageSize and
 * firstLoadTime. Responses parse "records" with Gson: cached responses only fill an empty list,
 * and network responses replace the list on page 0 or append to it. The page count decides whether
 * more can be loaded.
 */
package com.jalritec.ychmusic.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.TrainingRecordEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.TrainingHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingHistoryActivity extends BaseActivity {
	private LinearLayout container;
	private PFHeader topBar;
	private SrlRecyclerView<TrainingRecordEntity> recyclerView;
	private PagedList<TrainingRecordEntity> paginator;
	private TrainingHistoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training_history);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		container = (LinearLayout) findViewById(R.id.ll_training_history);
		topBar = (PFHeader) findViewById(R.id.top_bar);
		// Built in code and added to the container rather than inflated, which is why it needs the
		// explicit addView.
		recyclerView = new SrlRecyclerView<>(context, true);
		container.addView(recyclerView);

		paginator = new PagedList<>();

		topBar.setDefaultTitle("练习历史", "");
		topBar.getmRightBtn().setVisibility(View.GONE);
		// Starts with null data; the list is supplied by adapter.setData once records arrive.
		adapter = new TrainingHistoryAdapter(context, null);

		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
		recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadRecords();
			}
		});
		// Triggers the refresh listener path, so the first page is requested the same way as a
		// manual pull.
		recyclerView.autoRefresh();
	}

	@Override
	protected void initEvents() {
		topBar.setListener(new PFHeader.PFHeaderListener() {
			@Override
			public void onRightClicked() {

			}

			@Override
			public void onLeftClicked() {
				onBackPressed();
			}
		});
	}

	private void refresh() {
		// Clearing first makes the following request a page-0 load, so its items replace the list
		// instead of being appended.
		paginator.clearAll();
		loadRecords();
	}

	private void loadRecords() {
		// The URL uses pageIndex + 1, so page numbering on the server side starts at 1.
		String url = PFInterface.trainingRecords(
				AccountInfoManager.sharedManager().loginUserId(),
				paginator.pageIndex + 1,
				paginator.pageSize,
				paginator.firstLoadTime);

			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, new RoboSpiceInterface() {
				@Override
				public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String responseBody, String urlStr) {
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						int errorCode = jsonObject.optInt("errorCode");

						if (errorCode == 0) {
							// Only responses carrying the tag passed with this request are
							// applied; any other tag is ignored and leaves the spinners as they
							// were.
							if (roboSpiceInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
								Gson gson = new Gson();
								ArrayList<TrainingRecordEntity> items = null;
								// A null "records" value stops both spinners and returns, leaving
								// the current list unchanged.
								if (!jsonObject.isNull("records")) {
									items = gson.fromJson(jsonObject.optString("records"), new TypeToken<List<TrainingRecordEntity>>(){}.getType());
								} else {
									recyclerView.stopRefreshing();
									recyclerView.finishLoadMore();
									return;
								}
								// A pre-cached response is shown only while the paginator is
								// empty, so cached data never overwrites records already loaded
								// from the network.
								if (roboSpiceInstance.isPreCache()) {
									if (paginator.isEmpty()) {
										paginator.items = items;
										adapter.setData(paginator.items);
										recyclerView.stopRefreshing();
										recyclerView.finishLoadMore();
									}
								} else {
									if (paginator.pageIndex == 0) {
										paginator.items = items;
									} else {
										paginator.items.addAll(items);
									}
									adapter.setData(paginator.items);

									// onPageLoaded gets the server's "time" only for non-empty
									// pages, so an empty page never reaches it.
									if (items.size() > 0) {
										paginator.onPageLoaded(jsonObject.optLong("time"));
									}

									// A full page keeps load-more on, and anything else marks the
									// end: with a pageSize of 20, 20 items allow more, while 13 or
									// 0 mark everything as loaded.
									if (items.size() % paginator.pageSize == 0 && items.size() != 0) {
										recyclerView.finishLoadMore();
									} else {
										recyclerView.finishAllLoaded();
									}
									recyclerView.stopRefreshing();
								}
							}
						} else {
							// A nonzero errorCode, like a JSON error below, shows the load-failed
							// toast through onRequestFailed.
							onRequestFailed(roboSpiceInstance, urlStr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onRequestFailed(roboSpiceInstance, urlStr);
					}
				}

				@Override
				public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
					showCustomToast(R.string.load_failed);
					recyclerView.stopRefreshing();
					recyclerView.finishLoadMore();
				}
			}));
	}
}
