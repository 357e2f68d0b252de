/*
 * Shows the logged-in user's friend list as a swipe-to-refresh, paged list, with a header row
 * giving group, followed, fan and friend counts whose rows open other screens. Friend pages are
 * fetched by GET with the tag "freshRequestTag"; a long press asks to unfollow and sends a POST
 * tagged with that user's id. onRequestSuccess tells the two apart by tag: list responses fill the
 * pager and copy its items into the adapter's list, while unfollow responses remove the user from
 * both lists and lower the counts. Broadcast receivers registered in initEvents and unregistered
 * in onDestroy reload the list on follow, friend, block and login events.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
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
import com.jalritec.ychmusic.activity2.group.PFGroupListActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.UserListAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFFriendListFragment extends BaseActivity implements View.OnClickListener, RoboSpiceInterface  {

	private PFHeader header;
	private SrlRecyclerView<UserBean> friendList;
	private UserListAdapter adapter;
	private PagedList<UserBean> pager;
	private List<UserBean> friends;
	
	public IMReveiver imReceiver;
	public LoginReceiver loginReceiver;
	
	private View headerView;
	private RelativeLayout groupLayout;
	private TextView groupCountText;
	private RelativeLayout attentionLayout;
	private TextView attentionCountText;
	private RelativeLayout fansLayout;
	private TextView fansCountText;
	private TextView friendCountText;
	
	private int groupsNum;
	private int followedNum;
	private int fansNum;
	private int friendsNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendlist);
		
		// The pager starts at page index 0 with 200 rows per page and a first-load time of 0; it
		// must exist before initEvents, whose refresh and load-more listeners read it.
		pager = new PagedList<UserBean>(0, 200, 0L);
		
		initViews();
	    initEvents();
	}
	
	private void refreshList() {
		pager.reset();
		loadFriends();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.top_bar);
		friendList = new SrlRecyclerView<UserBean>(context, true);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_list);
		layout.addView(friendList);
		// Inflated without a parent because the adapter shows it as the list header in initEvents;
		// it holds the count rows and the friend-count title.
		headerView = LayoutInflater.from(context).inflate(R.layout.header_friend_list, null);
		groupLayout = (RelativeLayout) headerView.findViewById(R.id.rl_group);
		groupCountText = (TextView) headerView.findViewById(R.id.tv_group_count);
		attentionLayout = (RelativeLayout) headerView.findViewById(R.id.rl_attention);
		attentionCountText = (TextView) headerView.findViewById(R.id.tv_attention_count);
		fansLayout = (RelativeLayout) headerView.findViewById(R.id.rl_fans);
		fansCountText = (TextView) headerView.findViewById(R.id.tv_fans_count);
		friendCountText = (TextView) headerView.findViewById(R.id.tv_friend_count);
		
		header.getmLeftBtn().setVisibility(View.VISIBLE);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("好友", "");
	    header.setListener(new PFHeader.PFHeaderListener() {
			
			@Override
			public void onRightClicked() {
				
			}
			@Override
			public void onLeftClicked() {
				onBackPressed();
			}
	    });
	    
	    groupLayout.setOnClickListener(this);
	    attentionLayout.setOnClickListener(this);
	    fansLayout.setOnClickListener(this);
	}

	@Override
	protected void initEvents() {
		friends = new ArrayList<UserBean>();
		// friends is the adapter's own list; after each load it is refilled from pager.items
		// rather than sharing that list.
		adapter = new UserListAdapter(context, friends, false);
		adapter.showHeader(headerView);
		adapter.setOnItemClickListener(new OnItemClickListener2() {

			@Override
			public void onItemClick(View view, int position) {
				// The header view takes adapter position 0, so row 1 maps to friends index 0.
				final int newPos = position - 1;
				if (friends != null && friends.size() > newPos) {
					final 	UserBean data = friends.get(newPos);
					Intent intent = PersonalInfoActivity.buildIntent(context, Integer.valueOf(data.user_id), data.nickname);
					startActivity(intent);
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
				final int newPos = position-1;
				if (friends != null && friends.size() > newPos) {
					final 	UserBean data = friends.get(newPos);
					showDoubleButtonDialog(context, "提示", "不再关注此人？", "确认", "取消", new CustomDialogInterface() {
						
						@Override
						public void onClick(View v) {
							// The user id is sent as the request tag and is used to find and
							// remove the row when the unfollow succeeds.
							unfollow(Integer.valueOf(data.user_id), Integer.valueOf(data.user_id));
						}
					});
				}
			}
		});
	    
		friendList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		friendList.setAdapter(adapter);
		friendList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshList();
			}
		});
		friendList.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				loadFriends();
			}
		});
		
		friendList.autoRefresh();
		
		// The receivers are registered only after the list and adapter are wired, since their
		// callbacks call refreshList, which uses the pager and the list.
		imReceiver = new IMReveiver();
		IntentFilter iFilter = new IntentFilter("NOTIFICATION_FOLLOW_ADD");
		iFilter.addAction("NOTIFICATION_FOLLOW_DELETE");
		iFilter.addAction("NOTIFICATION_FRIEND_ADD");
		iFilter.addAction("NOTIFICATION_BLACK_ADD");
		iFilter.addAction("NOTIFICATION_BLACK_DELETE");
		registerReceiver(imReceiver, iFilter);
		
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter("NOTIFICATION_USER_LOG_IN");
		registerReceiver(loginReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Both receivers were registered in initEvents and must be unregistered here so they stop
		// calling refreshList after the screen is gone.
		unregisterReceiver(imReceiver);
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.rl_group:
			Intent groupIntent = new Intent(context,PFGroupListActivity.class);
			startActivity(groupIntent);
			break;
		case R.id.rl_attention:
			Intent followIntent = new Intent(context,PFFollowedActivity.class);
			startActivity(followIntent);
			break;
		case R.id.rl_fans:
			Intent fansIntent = new Intent(context,PFFansActivity.class);
			startActivity(fansIntent);
			break;
		}
	}
	private void loadFriends() {
		// Asks for the page after the pager's current index, so pageIndex 0 with pageSize 200
		// requests page 1 of up to 200 friends; firstLoadTime is sent with it.
		String url = PFInterface.friendshipUrl(AccountInfoManager.sharedManager().loginUserId(), pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
		// The fixed tag "freshRequestTag" is how onRequestSuccess and onRequestFailed recognise
		// list responses.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
	}
	
	private void unfollow(int toUserId, int tag) {
		String url = PFInterface.friendshipUnFollowUrl();
		JSONObject object = new JSONObject();
		try {
			// If building the body throws, the exception is only printed and the request is still
			// sent with whatever fields were set.
			object.put("userId", AccountInfoManager.sharedManager().loginUserId());
			object.put("toUserId", toUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The loading dialog is shown only for unfollow, and the response handlers dismiss it only
		// for tags other than "freshRequestTag".
		showLoadingDialog("加载中");
		// the request tag carries the user id of the unfollowed user
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), tag+"", this));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
		try {
			JSONObject object = new JSONObject(result);
	
			// optInt gives 0 when errorCode is missing, so such a response counts as success; any
			// other code skips straight to stopping the indicators.
			int errorCode = object.optInt("errorCode");
			if (errorCode == 0) {
				if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					if (!object.isNull("friends")) {
						List<UserBean> datas = gson.fromJson(object.optJSONArray("friends").toString(), new TypeToken<List<UserBean>>(){}.getType());
						// A cached response is applied only while the pager is empty, so it fills
						// the screen on first open but never overwrites loaded rows. It returns
						// early, so it neither advances the pager nor reaches the shared tail
						// below.
						if (instance.isPreCache()) {
							if (pager.isEmpty()) {
								pager.items = (ArrayList<UserBean>) datas;
								fansNum = object.optInt("fansNum", 0);
								followedNum = object.optInt("followedNum", 0);
								friendsNum = object.optInt("friendsNum", 0);
								groupsNum = object.optInt("groupsNum", 0);
								
								friends.clear();
								if (!pager.isEmpty()) {
									friends.addAll(pager.items);
								}
								updateCounts();
								adapter.notifyDataSetChanged();
								friendList.stopRefreshing();
								friendList.finishLoadMore();
							}
							return;
						}
						
						// Page index 0 marks a first page: its rows replace the pager's items and
						// the four counters come from this response, defaulting to 0. Later pages
						// are appended.
						if (pager.pageIndex == 0) {
							pager.items = (ArrayList<UserBean>) datas;
							fansNum = object.optInt("fansNum", 0);
							followedNum = object.optInt("followedNum", 0);
							friendsNum = object.optInt("friendsNum", 0);
							groupsNum = object.optInt("groupsNum", 0);
						}else {
							pager.items.addAll(datas);
						}
						
						// The pager advances only when the page had rows, using the response's
						// time field; after an empty page the index stays put, so the next
						// load-more asks for the same page again.
						if (datas.size() > 0) {
							long time = object.optLong("time");
							pager.onPageLoaded(time);
						}
					}else {
						// Without a friends array, a first page clears the list and counters,
						// while a later page changes nothing.
						if (pager.pageIndex == 0) {
							pager.clearAll();
							fansNum = object.optInt("fansNum", 0);
							followedNum = object.optInt("followedNum", 0);
							friendsNum = object.optInt("friendsNum", 0);
							groupsNum = object.optInt("groupsNum", 0);
						}
					}
					
					// friends is rebuilt from pager.items, so the adapter shows exactly what the
					// pager holds.
					friends.clear();
					if (!pager.isEmpty()) {
						friends.addAll(pager.items);
					}
					updateCounts();
					adapter.notifyDataSetChanged(); 
				}else {
					dismissLoadingDialog();
					showCustomToast("关注已取消");
					// Any response whose tag is not "freshRequestTag" is treated as an unfollow,
					// and its tag is the user id of the row to remove.
					String tag1 = instance.getTag();
					// The row is looked up by user id, so a refreshed list removes the right user.
					removeUser(pager.items, tag1);
					// Removal runs on both lists because friends is a separate copy of
					// pager.items.
					removeUser(friends, tag1);
					// The counters are lowered locally without refetching, so 5 friends and 12
					// followed become 4 and 11.
					friendsNum--;
					followedNum--;
					updateCounts();
					adapter.notifyDataSetChanged();
				}

			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached by every non-cached success, including ones with a nonzero errorCode or
		// unparseable JSON, and ends the swipe and load-more indicators.
		friendList.stopRefreshing();
		friendList.finishLoadMore();
		if (!"freshRequestTag".equalsIgnoreCase(instance.getTag())) {
			dismissLoadingDialog();
		}
	}
	
	private void updateCounts() {
		// %s prints each int as text, so a groupsNum of 3 shows as 3个.
		groupCountText.setText(String.format("%s个", groupsNum));
		attentionCountText.setText(String.format("%s人", followedNum));
		fansCountText.setText(String.format("%s人", fansNum));
		friendCountText.setText(String.format("好友（%s）", friendsNum));
	}

	private void removeUser(List<UserBean> list, String userId) {
		// user_id is compared as a string because the request tag is a string; only the first
		// match is removed.
		for (int i = 0; i < list.size(); i++) {
			if (String.valueOf(list.get(i).user_id).equals(userId)) {
				list.remove(i);
				return;
			}
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		// The loading dialog is dismissed only for unfollow requests, the only ones that showed
		// it, while the list indicators are stopped for any failed request.
		if (!"freshRequestTag".equalsIgnoreCase(instance.getTag())) {
			dismissLoadingDialog();
		}
		friendList.stopRefreshing();
		friendList.finishLoadMore();
	}
	
	class IMReveiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
		
	}
	
	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears the previous account's rows and counts before reloading, so the old user's
			// friends are not shown under the new login.
			pager.clearAll();
			refreshList();
		}
		
	}

}
