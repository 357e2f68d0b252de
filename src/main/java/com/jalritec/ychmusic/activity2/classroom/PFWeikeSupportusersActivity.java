/*
 * Shows the users who took part in one post, loaded page by page from the server, and opens a
 * user's profile when a row is tapped. onCreate reads the post id, initViews creates the pager,
 * header and recycler view, and initEvents then wires the adapter, pull-to-refresh and load-more,
 * so initViews must run first. Both refresh and load-more call loadSupportUsers, whose response
 * arrives in onRequestSuccess; it merges the page into pager.items and copies them into the users
 * list the adapter was built with.
 */
package com.jalritec.ychmusic.activity2.classroom;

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
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.UserListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFWeikeSupportusersActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
	/**
	 * Holds this activity; it is set before initViews because the recycler view and adapter are
	 * built from it.
	 */
	private Context context;
    private LinearLayout listContainer;
    private SrlRecyclerView<UserBean> recyclerView;
    /**
     * Stays 0 when the intent has no "postId" extra, and loadSupportUsers sends no request for 0.
     */
    private int postId = 0;
    
    private UserListAdapter adapter;
    /**
     * Cleared and refilled but never reassigned, so the list object handed to the adapter in
     * initEvents remains the one that gets updated.
     */
    private List<UserBean> users;
    private PFHeader header = null;
    /**
     * Holds the page index, page size and first load time sent with each request, plus the items
     * loaded so far.
     */
    private PagedList<UserBean> pager;
    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeSupportusersActivity.class);
        intent.putExtra("postId", postId);
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postId = this.getIntent().getIntExtra("postId", 0); 
		setContentView(R.layout.activity_classroom_like);
		context = this;
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		pager = new PagedList<UserBean>();
		header = (PFHeader) findViewById(R.id.activity_header);
		header.setDefaultTitle("参与的人", "");
		header.setListener(this);
		listContainer = (LinearLayout)findViewById(R.id.ll_list);
		recyclerView = new SrlRecyclerView<UserBean>(context,true);
		listContainer.addView(recyclerView);
	}

	@Override
	protected void initEvents() {
		users = new ArrayList<UserBean>();
		adapter = new UserListAdapter(context, users, false);
		adapter.setOnItemClickListener(new OnItemClickListener2(){
			@Override
			public void onItemClick(View view, int postion) {
				// Ignores taps whose position lies past the current list, for example after users
				// was cleared during a refresh.
				if(users == null || users.size() <= postion){
                    return;
                }
                UserBean userInfo = users.get(postion);
                // prefer user_id, fall back to id when it is missing
                int userIdInt = !TextUtils.isEmpty(userInfo.user_id) ? Integer.valueOf(userInfo.user_id) : Integer.valueOf(userInfo.id);
                String nickname = userInfo.nickname;
                startActivity(PersonalInfoActivity.buildIntent(PFWeikeSupportusersActivity.this, userIdInt, nickname));
			}
			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
		recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Resets before loading so that the request asks for page pageIndex + 1 from the
            	// reset state, and the response replaces the items instead of appending to them.
            	pager.reset();
            	loadSupportUsers(postId);
            }});
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            	// Keeps the pager state, so the next page number follows the pages already loaded.
            	loadSupportUsers(postId);
            }});
        recyclerView.autoRefresh();
	}
	
	private void loadSupportUsers(int postId){
		if(postId > 0){
			// Asks for the page after the last loaded one: with pageIndex 2, page 3 is requested.
			String url = PFInterface.weikeSupportusersUrl(postId,pager.pageIndex+1, pager.pageSize, pager.firstLoadTime);
	        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
		}
	}
	
	@Override
	public void onLeftClicked() {
		this.finish();
	}

	@Override
	public void onRightClicked() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
		try {
            JSONObject res = new JSONObject(response);
            // Any nonzero errorCode leaves the list unchanged, but the indicators are still
            // stopped at the end.
            if (res.optInt("errorCode") == 0) {
            	Gson gson = new Gson();
                if (!res.isNull("users")) {
                    List<UserBean> list = gson.fromJson(res.optJSONArray("users").toString(), new TypeToken<List<UserBean>>() {
                    }.getType());
                    // A pre-cached response fills the list only while nothing has loaded yet, and
                    // returns early without touching the paging state.
                    if(request.isPreCache()){
                    	if (pager.isEmpty()) {
                    		pager.items = (ArrayList<UserBean>)list;
	                        users.clear();
	                        if (!pager.isEmpty()) {
	                        	users.addAll(pager.items);
	                        }
	                        adapter.notifyDataSetChanged();
                    	}
                    	return;
                    }
                    // Page index 0 means a first page, so the items are replaced; any later page
                    // is appended.
                    if (pager.pageIndex == 0) {
                    	pager.items = (ArrayList<UserBean>)list;
                    } else {
                    	pager.items.addAll((List<UserBean>)list);
                    }
                    // Only a non-empty page is reported to the pager, along with the response's
                    // "time" value.
                    if (list.size() > 0) {
                    	pager.onPageLoaded(res.optLong("time"));
                    }
                }
                // Runs even when the response has no "users" array.
                pager.onResult("PFConcernSupportusersActivity");
                users.clear();
                if (!pager.isEmpty()) {
                	users.addAll(pager.items);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stops both the refresh and load-more indicators, whichever one started this request.
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
		recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
	}
}
