/*
 * Shows the signed-in user's contacts as a paged list in a pull-to-refresh recycler view and opens
 * a user's profile when a row is tapped. Pull-to-refresh resets the pager and loads again, and
 * load-more fetches the next page, both through loadContacts. Responses arrive in
 * onRequestSuccess: each page is merged into pager.items, and the adapter's contacts list is then
 * rebuilt from it. Responses with any other tag are handled as unfollow results, which remove one
 * user from both lists and broadcast the change. Subclasses can read a different JSON key through
 * getListKey and react to long presses through onLongPressItem.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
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

public class PFContactsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    protected PFHeader header;
    private SrlRecyclerView<UserBean> recyclerView;
    /**
     * Holds the loaded rows and the paging state (page index, page size, first load time); it is
     * the source of truth that contacts is copied from.
     */
    protected PagedList<UserBean> pager;
    /**
     * The list instance handed to the adapter. It is cleared and refilled in place, never
     * replaced, so the adapter always sees the current rows.
     */
    protected List<UserBean> contacts;
    private Context context;
    public View emptyView;
    private LinearLayout listContainer;
    protected UserListAdapter contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_layout);
        this.context = this;
        // Created before initEvents, because the refresh and load-more listeners registered there
        // use the pager.
        pager = new PagedList<UserBean>();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("联系人", "");
        header.setListener(this);
        emptyView = findViewById(R.id.chatlist_emptyview);
        listContainer = (LinearLayout) findViewById(R.id.ll_list);

        recyclerView = new SrlRecyclerView<>(context, true);
        listContainer.addView(recyclerView);
    }

    @Override
    protected void initEvents() {
        contacts = new ArrayList<UserBean>();
        // The adapter keeps this same contacts instance, so later clear and addAll calls show up
        // after notifyDataSetChanged.
        contactAdapter = new UserListAdapter(context, contacts, false);
        contactAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int postion) {
                openProfile(postion);
            }

            @Override
            public void onItemLongClick(View view, int postion) {
                onLongPressItem(postion);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(contactAdapter);
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.reset();
                loadContacts();
            }
        });
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadContacts();
            }
        });

        recyclerView.autoRefresh();
    }

    protected void openProfile(int position) {
        // Ignores positions at or beyond the list size, such as a click that arrives after the
        // list has shrunk.
        if (contacts != null && contacts.size() > position) {
            UserBean current = contacts.get(position);
            startActivity(PersonalInfoActivity.buildIntent(context, Integer.valueOf(current.user_id), current.nickname));
        }
    }

    /**
     * Empty hook that subclasses can override; long presses do nothing here.
     */
    protected void onLongPressItem(int index) {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    protected void loadContacts() {
        // Requests page pageIndex + 1, so after a reset with pageIndex 0 the first page is
        // fetched, and the pager's first load time goes along with each page request.
        String url = PFInterface.friendshipContactsUrl(AccountInfoManager.sharedManager().loginUserId()
                , pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
        // The "freshRequestTag" tag routes this response into the list-handling branch of
        // onRequestSuccess and keeps the loading dialog from being dismissed there.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url
                , 0x4a, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String json, String urlStr) {
        try {
            JSONObject result = new JSONObject(json);
            // optInt returns 0 when the key is missing, so a response without errorCode counts as
            // success.
            int errorCode = result.optInt("errorCode");
            if (errorCode == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // isNull is true for a missing key or a JSON null; the pager is then left
                    // unchanged, but contacts is still rebuilt from it below.
                    if (!result.isNull(getListKey())) {
                        java.lang.reflect.Type dataType = new TypeToken<List<UserBean>>() {
                        }.getType();
                        ArrayList<UserBean> users = gson.fromJson(result.optJSONArray(getListKey()).toString(), dataType);
                        // A pre-cache response fills the list only while the pager is empty, so it
                        // never overwrites pages already loaded. It returns early, skipping the
                        // indicator and empty-view updates at the end.
                        if (instance.isPreCache()) {
                            if (pager.isEmpty()) {
                                pager.items = users;
                                contacts.clear();
                                if (!pager.isEmpty()) {
                                    contacts.addAll(pager.items);
                                }
                                contactAdapter.notifyDataSetChanged();
                            }
                            return;
                        } else {
                            // Page index 0 means a fresh load, so the page replaces the items; for
                            // later pages it is appended.
                            if (pager.pageIndex == 0) {
                                pager.items = users;
                            } else {
                                pager.items.addAll(users);
                            }
                            // onPageLoaded runs only for a non-empty page. It receives the
                            // server's "time" value, which is 0 when absent.
                            if (users.size() > 0) {
                                long refreshTime = result.optLong("time");
                                pager.onPageLoaded(refreshTime);
                            }
                        }
                    }
                    // Rebuilds the displayed list from the pager rather than appending, so a
                    // refresh that replaced pager.items drops the old rows.
                    contacts.clear();
                    if (!pager.isEmpty()) {
                        contacts.addAll(pager.items);
                    }
                    contactAdapter.notifyDataSetChanged();
                } else {
                    dismissLoadingDialog();
                    showCustomToast("关注已取消");
                    // The tag holds the unfollowed user's id. The row is looked up by it, since the
                    // list may have reloaded since, and removed at the same index from both lists.
                    int userInstanceTag = Integer.valueOf(instance.getTag());
                    for (int i = 0; i < pager.items.size(); i++) {
                        if (Integer.valueOf(pager.items.get(i).user_id) == userInstanceTag) {
                            pager.items.remove(i);
                            contacts.remove(i);
                            break;
                        }
                    }
                    contactAdapter.notifyDataSetChanged();
                    // Notifies other components through a broadcast that a follow was removed.
                    sendBroadcast(new Intent("NOTIFICATION_FOLLOW_DELETE"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after success, a non-zero errorCode or a JSON parse error, but not after the
        // pre-cache early return.
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
        emptyView.setVisibility(contactAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        // List requests use the swipe and load-more indicators, so only the other requests
        // (unfollows) close the loading dialog here.
        if (!"freshRequestTag".equalsIgnoreCase(instance.getTag())) {
            dismissLoadingDialog();
        }
    }

    /**
     * The key of the JSON array holding the users; subclasses override it to parse a different
     * array.
     */
    protected String getListKey() {
        return "groups";
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // On failure the shown rows are kept; the indicators stop and the empty view updates.
        if (!"freshRequestTag".equalsIgnoreCase(instance.getTag())) {
            dismissLoadingDialog();
        }
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
        emptyView.setVisibility(contactAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
