/*
 * Shows the signed-in user's group chats in a pull-to-refresh list and opens a group chat when a
 * row is tapped. A refresh resets groupPage and sends a GET tagged "freshRequestTag".
 * onRequestSuccess parses the "groups" array into groupPage.items, then copies it into groups,
 * which is the list the adapter actually shows. A pre-cached response only fills the list while
 * groupPage is still empty. A receiver registered in initEvents and unregistered in onDestroy
 * listens for follow add/delete broadcasts: it either drops one row in place or reloads
 * everything.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.jalritec.model.GroupBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.adapter.GroupAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ 群聊列表
 * 
 */
public class PFGroupListActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    protected PFHeader header;
    public View emptyView;
    /**
     * Holds the loaded items and the paging state; groups (below) is the adapter's own list and is
     * rebuilt from groupPage.items after every change, in the same order.
     */
    protected PagedList<GroupBean> groupPage;

    private LinearLayout listContainer;
    private SrlRecyclerView<GroupBean> recyclerView;
    private GroupAdapter adapter;
    private FriendShipReveiver receiver;
    private List<GroupBean> groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_layout);
        // initViews wires refresh listeners that reset and read groupPage, so it must exist before
        // initViews runs.
        groupPage = new PagedList<GroupBean>();
        initViews();
        initEvents();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String responseJson, String urlStr) {
        // A response whose errorCode is not 0 updates no data. So does JSON that fails to parse.
        // Both still reach the shared tail that stops the indicators and sets the empty view.
        // optInt returns 0 when "errorCode" is absent, so such a response is handled as a success.
        Gson gson = null;
        JSONObject json = null;
        try {
            json = new JSONObject(responseJson);
            if (json.optInt("errorCode") == 0) {
                // Any tag other than "freshRequestTag" is handled as an unfollow result, and the
                // tag itself is parsed as a row position.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    gson = new Gson();
                    // A missing or null list key leaves groupPage as it was, but groups is still
                    // rebuilt from it below.
                    if (!json.isNull(getListKey())) {
                        final ArrayList<GroupBean> list = gson.fromJson(json.optJSONArray(getListKey()).toString(),
                                new TypeToken<List<GroupBean>>() {
                                }.getType());
                        // A cached copy is applied only before any network data has filled
                        // groupPage. The return skips the shared tail, so the empty view is not
                        // updated on this path.
                        if (request.isPreCache()) {// 读取本地缓存
                            if (groupPage.isEmpty()) {// 没有刷新过，才使用本地数据
                                groupPage.items = list;
                                groups.clear();
                                if (!groupPage.isEmpty()) {
                                    groups.addAll(groupPage.items);
                                }
                                adapter.notifyDataSetChanged();
                                recyclerView.stopRefreshing();
                                recyclerView.finishLoadMore();
                            }
                            return;
                        } else {
                            // Page 0 replaces the items; later pages append. Only a non-empty page
                            // advances the paging state, using the server's "time" value.
                            if (groupPage.pageIndex == 0) {
                                groupPage.items = list;
                            } else {
                                groupPage.items.addAll(list);
                            }
                            if (list.size() > 0) {
                                groupPage.onPageLoaded(json.optLong("time"));
                            }
                        }
                    }
                    groups.clear();
                    if (!groupPage.isEmpty()) {
                        groups.addAll(groupPage.items);
                    }
                    adapter.notifyDataSetChanged();
                } else {//取消关注
                    dismissLoadingDialog();
                    showCustomToast("关注已取消");
                    // The tag must be numeric; a non-numeric tag throws NumberFormatException,
                    // which the JSONException catch does not handle. remove(int) then removes by
                    // position, not by value.
                    int requestTag = Integer.valueOf(request.getTag());
                    groupPage.items.remove(requestTag);
                    groups.clear();
                    if (!groupPage.isEmpty()) {
                        groups.addAll(groupPage.items);
                    }
                    adapter.notifyDataSetChanged();
                    // This activity's own receiver also gets this broadcast. The intent carries no
                    // "toUserId", so the receiver falls through to a reset and full reload.
                    Intent intent = new Intent("NOTIFICATION_FOLLOW_DELETE");
                    sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shared tail for every path except the cache return.
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Overridable key naming the JSON array that holds the list.
     */
    protected String getListKey() {
        return "groups";
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("我的群聊", "");
        header.setListener(this);
        emptyView = findViewById(R.id.chatlist_emptyview);
        listContainer = (LinearLayout) findViewById(R.id.ll_list);
        recyclerView = new SrlRecyclerView<GroupBean>(context, false);
        listContainer.addView(recyclerView);
        groups = new ArrayList<GroupBean>();
        adapter = new GroupAdapter(context, groups);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // The bound is checked against groups, but the item is read from groupPage.items;
                // this relies on both lists keeping the same order.
                if (groups != null && groups.size() > position) {
                    GroupBean entity = groupPage.items.get(position);
                    Intent intent = new Intent(context, PFGroupChatActivity.class);
                    intent.putExtra("groupId", entity.getGroup_id_ronglian());
                    intent.putExtra("groupName", entity.getName());
                    // getGroup_id() must be numeric, or Integer.valueOf throws.
                    int gId = Integer.valueOf(entity.getGroup_id());
                    String mGJson = PFChatActivity.buildGroupInfoPayload(gId, entity.getPortrait(),
                            entity.getName(), entity.getGroup_id_ronglian());
                    intent.putExtra("userdata", mGJson);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, final int position) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting first makes the success path see pageIndex 0 and replace the items
                // instead of appending.
                groupPage.reset();
                requestGroupList();
            }
        });
        // Load-more is a no-op, so only refreshes reach the server.
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            }
        });
        // Starts the first load when the screen opens.
        recyclerView.autoRefresh();
    }

    @Override
    protected void initEvents() {
        receiver = new FriendShipReveiver();
        // Both follow actions go to the same receiver.
        IntentFilter followFilter = new IntentFilter("NOTIFICATION_FOLLOW_DELETE");
        followFilter.addAction("NOTIFICATION_FOLLOW_ADD");
        registerReceiver(receiver, followFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    protected void requestGroupList() {
        // The URL depends only on the logged-in user id. The "freshRequestTag" tag routes the
        // response into the list branch of onRequestSuccess.
        final String url = PFInterface.groupAllUrl(AccountInfoManager.sharedManager().loginUserId());
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(PFGroupListActivity.this,
                url, 74, "freshRequestTag", 0, this);
        putNetworkTask(request);
    }

    /**
     * Linear scan that parses each item's getUser_id() as an int and compares it with userId. It
     * returns the first match's index, or -1 when none match.
     */
    private int findPositionByUserId(int userId) {
        for (int i = 0; i < groupPage.items.size(); i++) {
            if (Integer.valueOf(groupPage.items.get(i).getUser_id()) == userId) { return i; }
        }
        return -1;
    }

    /**
     * Only a delete broadcast with a nonzero "toUserId" that matches a row is applied in place.
     * Everything else reloads the whole list. For example, an add broadcast, a delete with
     * toUserId 0, or an id with no matching row each reset groupPage and request again.
     */
    private class FriendShipReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("NOTIFICATION_FOLLOW_DELETE") && intent.hasExtra("toUserId")) {
                int toUserId = intent.getIntExtra("toUserId", 0);
                if (toUserId != 0) {
                    int index = findPositionByUserId(toUserId);
                    if (index != -1) {
                        // Removing the same index from both lists keeps them aligned for the click
                        // handler.
                        groupPage.items.remove(index);
                        groups.remove(index);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
            groupPage.reset();
            requestGroupList();
        }
    }

}
