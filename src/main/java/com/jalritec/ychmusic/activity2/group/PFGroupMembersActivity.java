/*
 * Lists a group's members, first from the list passed in the launching intent and then from a
 * network fetch for that group. createIntent packs the group id and members. onCreate reads them
 * into pageState before initViews and initEvents run; initEvents copies pageState into members
 * (the adapter's list) and starts a refresh. Responses are applied on the UI thread, and tapping a
 * member opens their personal info screen.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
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
 * @ 群成员列表
 * 
 */
public class PFGroupMembersActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    public View emptyView;

    private Context context;
    private LinearLayout listContainer;
    private SrlRecyclerView<UserBean> recyclerView;
    private UserListAdapter adapter;

    private int groupId;
    private List<UserBean> members;
    /**
     * Latest data from the intent or the server; members is rebuilt from it after each successful
     * fetch.
     */
    private PagedList<UserBean> pageState;
    private PFHeader header;

    /**
     * The extra keys here must match the ones onCreate reads.
     */
    public static Intent createIntent(Context context, int id, ArrayList<UserBean> members) {
        Intent intent = new Intent();
        intent.setClass(context, PFGroupMembersActivity.class);
        intent.putExtra("GROUP_ID", id);
        intent.putParcelableArrayListExtra("GROUP_MEMBERS", members);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageState = new PagedList<UserBean>();
        // getExtras() returns null when the activity is started without extras, so it must be
        // launched with createIntent's extras.
        groupId = getIntent().getExtras().getInt("GROUP_ID");
        // Items are set before initEvents copies them. A missing "GROUP_MEMBERS" extra leaves
        // items null, and the addAll in initEvents would then throw.
        pageState.items = getIntent().getExtras().getParcelableArrayList("GROUP_MEMBERS");
        setContentView(R.layout.activity_pfblack_manage);
        // initViews and initEvents use context, so it is assigned first.
        context = this;
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("群成员", "");
        emptyView = findViewById(R.id.chatlist_emptyview);
        listContainer = (LinearLayout) findViewById(R.id.ll_list);
        recyclerView = new SrlRecyclerView<UserBean>(context, true);
        listContainer.addView(recyclerView);
    }

    @Override
    protected void initEvents() {
        // The header listener is set here, so back clicks work only after initEvents runs.
        header.setListener(this);
        members = new ArrayList<UserBean>();
        members.addAll(pageState.items);
        adapter = new UserListAdapter(context, members,false);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                if (members != null && members.size() > position) {
                    UserBean entity = members.get(position);
                    // user_id must parse as an int.
                    startActivity(PersonalInfoActivity.buildIntent(context, Integer.valueOf(entity.user_id), entity.nickname));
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
                pageState.reset();
                requestMembers();
            }
        });
        // requestMembers takes no page argument and the response replaces the items. Load-more
        // therefore re-fetches the whole member list.
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestMembers();
            }
        });
        // The intent-supplied list stays on screen until this first fetch returns and replaces it.
        recyclerView.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    private void requestMembers() {
        // The URL depends only on groupId, so every request returns the same full list.
        final String url = PFInterface.groupMemberUrl(groupId);
        RoboSpiceInstance getRequest = RoboSpiceManager.getInstance().startGetRequest(PFGroupMembersActivity.this,
                url, 74, "freshRequestTag", 0, this);
        putNetworkTask(getRequest);

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String responseJson, String urlStr) {
        // All list and view updates run on the main thread, whatever thread delivers the callback.
        runOnUiThread(new Runnable() {
            public void run() {
                JSONObject json;
                Gson gson;
                try {
                    json = new JSONObject(responseJson);
                    if (json.optInt("errorCode") == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            gson = new Gson();
                            // A missing or null "members" key keeps the previous items; the
                            // adapter list is still rebuilt.
                            if (!json.isNull("members")) {
                                final ArrayList<UserBean> list = gson.fromJson(json.optJSONArray("members").toString(),
                                        new TypeToken<List<UserBean>>() {
                                        }.getType());
                                // The list is replaced, never appended.
                                pageState.items = list;
                                if (list.size() > 0) {
                                    pageState.onPageLoaded(json.optLong("time"));
                                }
                            }
                            members.clear();
                            if (!pageState.isEmpty()) {
                                members.addAll(pageState.items);
                            }
                            adapter.notifyDataSetChanged();
                            // A cached response updates the rows but skips the tail, so the
                            // indicators keep running until the network response arrives.
                            if (request.isPreCache()) {
                                return;
                            }
                        } else {
                            // Other tags carry a numeric position; that row is removed from both
                            // lists, and a "NOTIFICATION_BLACK_DELETE" broadcast is sent.
                            dismissLoadingDialog();
                            showCustomToast("解除成功");
                            int requestTag = Integer.valueOf(request.getTag());
                            pageState.items.remove(requestTag);
                            members.remove(requestTag);
                            adapter.notifyDataSetChanged();
                            Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                            sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recyclerView.stopRefreshing();
                recyclerView.finishLoadMore();
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
    }
}
