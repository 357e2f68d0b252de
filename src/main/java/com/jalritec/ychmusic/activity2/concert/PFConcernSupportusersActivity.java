/*
 * Shows the users who took part in a concert post, paged through a pull-to-refresh list. onCreate
 * reads postId and an optional attach string from the intent, then initViews and initEvents build
 * the header, list and adapter and start the first load. Refresh and load-more both call
 * loadSupporters, which does nothing unless postId is positive. onRequestSuccess merges the
 * "users" array into pagingHelper.items and copies it into users for the adapter. Tapping a row
 * opens that user's profile.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.UserListAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 演唱会报名者列表
 */
public class PFConcernSupportusersActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, RoboSpiceInterface {
	/**
	 * Set to this activity in onCreate before initViews, which needs it to build the list view and
	 * adapter.
	 */
	private Context context;
	/* ui start */
	private LinearLayout listContainer;
	/* ui end */
	private PFHeader header = null;

	/**
	 * Launching through this builder leaves "attach" out, so getStringExtra returns null;
	 * loadSupporters checks it with TextUtils.isEmpty, which treats null as empty.
	 */
	public static Intent newIntent(Context context, int postId) {
		Intent intent = new Intent();
		intent.setClass(context, PFConcernSupportusersActivity.class);
		intent.putExtra("postId", postId);
		return intent;
	}

	public static Intent newIntentWithAttach(Context context, int postId,
			String attach) {
		Intent intent = new Intent();
		intent.setClass(context, PFConcernSupportusersActivity.class);
		intent.putExtra("postId", postId);
		intent.putExtra("attach", attach);
		return intent;
	}

	/* data start */
	private SrlRecyclerView<UserBean> recyclerView;
	private UserListAdapter adapter;
	private List<UserBean> users;
	private PagedList<UserBean> pagingHelper;
	/* data end */

	private int postId = 0;
	/**
	 * Overwritten in onCreate by the intent extra, which can be null.
	 */
	private String attach = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing "postId" extra becomes 0, and loadSupporters sends no request for 0.
		postId = intent.getIntExtra("postId", 0);
		attach = intent.getStringExtra("attach");
		setContentView(R.layout.activity_classroom_like);
		context = this;
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		pagingHelper = new PagedList<>();
		header = (PFHeader) findViewById(R.id.activity_header);
		header.setDefaultTitle("参与的人", "");
		header.setListener(this);
		listContainer = (LinearLayout) findViewById(R.id.ll_list);
		recyclerView = new SrlRecyclerView<>(context, true);
		listContainer.addView(recyclerView);
	}

	@Override
	protected void initEvents() {
		users = new ArrayList<>();
		adapter = new UserListAdapter(context, users, false);
		adapter.setOnItemClickListener(new OnItemClickListener2() {
			@Override
			public void onItemClick(View view, int position) {
				if (null != users && users.size() > position) {
					UserBean userBean = users.get(position);
					// Prefers user_id and falls back to id when user_id is empty. Integer.valueOf
					// throws NumberFormatException if the chosen field is not a decimal integer.
					int userId = !TextUtils.isEmpty(userBean.user_id) ? Integer
							.valueOf(userBean.user_id) : Integer
							.valueOf(userBean.id);
					String nickName = userBean.nickname;
					startActivity(PersonalInfoActivity.buildIntent(
							PFConcernSupportusersActivity.this, userId,
							nickName));
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(context,
				LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
		recyclerView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Resetting before the request makes a refresh start from the first page,
						// while load-more continues from the current paging state.
						pagingHelper.reset();
						loadSupporters(postId);
					}
				});
		recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadSupporters(postId);
			}
		});
		recyclerView.autoRefresh();
	}

	private void loadSupporters(int postId) {
		// With a postId of zero or less no request is sent, so the refresh spinner started by
		// autoRefresh keeps running.
		if (postId > 0) {
			// Asks for page pageIndex + 1; for example, pageIndex 0 requests page 1. A non-empty
			// attach is then appended after "&".
			String apiUrl = PFInterface.concertSupportusersUrl(postId,
					pagingHelper.pageIndex + 1, pagingHelper.pageSize,
					pagingHelper.firstLoadTime);
			if (!TextUtils.isEmpty(attach)) {
				apiUrl = String.format("%s&%s", apiUrl, attach);
			}
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
                    apiUrl, 74,
                    "freshRequestTag", 0, this));
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result,
			String urlStr) {
		try {
			JSONObject json = new JSONObject(result);
			// Any nonzero errorCode skips the whole update, so only the spinners stop. A missing
			// code reads as 0.
			if (json.optInt("errorCode") == 0) {
				Gson gson = new Gson();
				if (!json.isNull("users")) {
					ArrayList<UserBean> newList = gson.fromJson(json
							.optJSONArray("users").toString(),
							new TypeToken<List<UserBean>>() {
							}.getType());
					// A cached result fills the list only when it is empty. It returns before the
					// spinner calls at the end and does not call onPageLoaded.
					if (instance.isPreCache()) {
						if (pagingHelper.isEmpty()) {
							pagingHelper.items = newList;
							users.clear();
							if (!pagingHelper.isEmpty()) {
								users.addAll(pagingHelper.items);
							}
							adapter.notifyDataSetChanged();
						}
						return;
					}
					// Page zero replaces the list and later pages are appended. onPageLoaded runs
					// only for a non-empty page, taking the response "time".
					if (pagingHelper.pageIndex == 0) {
						pagingHelper.items = newList;
					} else {
						pagingHelper.items.addAll(newList);
					}
					if (newList.size() > 0) {
						pagingHelper.onPageLoaded(json.optLong("time"));
					}
				}
				// Runs on every successful response, even when "users" is null, before the
				// displayed list is rebuilt from pagingHelper.items.
				pagingHelper.onResult("PFConcernSupportusersActivity");
				users.clear();
				if (!pagingHelper.isEmpty()) {
					users.addAll(pagingHelper.items);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after a success, a nonzero errorCode or a JSONException, but not after the
		// cached-result return above.
		recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		// Failure only stops the spinners; the users shown and the paging state are kept.
		recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
	}

}
