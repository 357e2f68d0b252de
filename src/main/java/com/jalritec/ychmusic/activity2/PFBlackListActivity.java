/*
 * Lists the users the logged-in account has blocked, pages through them from the server, and lets
 * a long press unblock one after a confirmation dialog. List loads and unblock posts share one
 * callback pair, onRequestSuccess and onRequestFailed, and are told apart by the request tag:
 * "freshRequestTag" for loads, the target user id for unblocks. Loaded pages accumulate in
 * pager.items, and users is rebuilt as a copy of it after every load, so both lists keep the same
 * order and are trimmed together at the same index. A broadcast receiver registered in initEvents
 * and unregistered in onDestroy keeps the list in step with blocks and unblocks announced
 * elsewhere.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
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
import com.jalritec.ychmusic.adapter.UserListAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFBlackListActivity extends BaseActivity implements PFHeader.PFHeaderListener,RoboSpiceInterface {
    private PFHeader header;
    private LinearLayout container;
    private SrlRecyclerView<UserBean> listView;
    private UserListAdapter adapter;
    public  View emptyView;
    private int page=1;
    private List<UserBean> users;
    /**
     * Read once in onCreate and used for list URLs; unblockUser reads the login id again when
     * building its body.
     */
    private int loginUserId;
    private float touchX = 0f;
    private float touchY = 0f;
    private PagedList<UserBean> pager;
    private Context context;
    private FriendShipReveiver friendshipReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager must exist before initEvents wires the refresh and load-more listeners that
        // read it.
        pager = new PagedList<>();
        loginUserId = AccountInfoManager.sharedManager().loginUserId();
        setContentView(R.layout.activity_pfblack_manage);
        context=this;
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header=(PFHeader)findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("黑名单", "");
        emptyView=findViewById(R.id.chatlist_emptyview);
        container=(LinearLayout)findViewById(R.id.ll_list);
        // The refreshable list is created in code and added to the container rather than declared
        // in the layout.
        listView=new SrlRecyclerView<>(context, true);
        container.addView(listView);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        users=new ArrayList<>();
        // The adapter is bound to users itself, so the screen changes when users is mutated and
        // notifyDataSetChanged follows.
        adapter = new UserListAdapter(context,users,false);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // The size check guards against a stale position reported after the list shrank.
                if (users != null && users.size() > position) {
                    UserBean bean = users.get(position);
                    startActivity(PersonalInfoActivity.buildIntent(context, Integer.valueOf(bean.user_id), bean.nickname));
                }
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                if (users != null && users.size() > position) {
                    final UserBean  data = users.get(position);
                    BaseActivity.showDoubleButtonDialog(context, "提示", "不再拉黑此人？", "确认", "取消", new CustomDialogInterface() {
                        @Override
                        public void onClick(View view) {
                            // The user id travels as the request tag, and the success handler
                            // looks up that user's current index and removes it.
                            unblockUser(Integer.valueOf(data.user_id), position);
                        }
                    });
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        // Refresh resets the pager before loading, whereas load-more keeps its state and asks for
        // the page after pageIndex.
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.reset();
                loadBlacklist();
            }
        });
        listView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadBlacklist();
            }
        });
        listView.autoRefresh();

        friendshipReceiver = new FriendShipReveiver();
        // The receiver listens for both block and unblock announcements; registering here pairs
        // with the unregister in onDestroy.
        IntentFilter filter = new IntentFilter("NOTIFICATION_BLACK_ADD");
        filter.addAction("NOTIFICATION_BLACK_DELETE");
        registerReceiver(friendshipReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(friendshipReceiver);
        super.onDestroy();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    private void loadBlacklist() {
        // Requests page pageIndex + 1 (pageIndex 3 fetches page 4) with the pager's page size and
        // first load time.
        String url = PFInterface.friendshipBlacklistUrl(loginUserId, pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
        // The tag "freshRequestTag" marks list loads; unblock posts use the user id as their
        // tag instead.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    private void unblockUser(int toUserId, int position) {
        String url = PFInterface.friendshipUnBlackUrl();
        JSONObject body = new JSONObject();
        try {
            // The body names both sides of the relation: the logged-in user and the user being
            // unblocked.
            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("toUserId", toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog opened here is dismissed by either result handler for non-list tags.
        showLoadingDialog("加载中");//加载对话框
        // The tag is the user id as a string, parsed back with Integer.valueOf on success.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, body.toString(), toUserId + "", this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String responseStr, final String url) {
        // The whole handler runs on the UI thread, since it touches views, the adapter and the
        // lists the adapter reads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jb = new JSONObject(responseStr);
                    // optInt reads a missing errorCode as 0, so such a response counts as success.
                    int errorCode = jb.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {//刷新请求
                            Gson gson = new Gson();
                            // When the blacklist key is absent or null, the pager is left as is,
                            // but users is still rebuilt from it below.
                            if (!jb.isNull("blacklist")) {
                                ArrayList<UserBean> fresh = gson.fromJson(jb.optJSONArray("blacklist").toString(), new TypeToken<List<UserBean>>() {
                                }.getType());
                                // A cached response fills the list only while nothing is loaded
                                // and does not call onPageLoaded, leaving paging where it was.
                                if (request.isPreCache()) {
                                    if (pager.isEmpty()) {
                                        pager.items = fresh;
                                    }
                                } else {
                                    // At pageIndex 0 the page replaces the list, discarding what
                                    // was shown before; later pages are appended.
                                    if (pager.pageIndex == 0) {
                                        pager.items = fresh;
                                    } else {
                                        pager.items.addAll(fresh);
                                    }
                                    // An empty page does not call onPageLoaded, so paging state
                                    // moves on only when the server returned rows; the server's
                                    // time value is handed over with it.
                                    if (fresh.size() > 0) {
                                        pager.onPageLoaded(jb.optLong("time"));//从服务器获取时间
                                    }
                                }
                            }
                            // users is rebuilt as a full copy of pager.items, which keeps indexes
                            // in the two lists equal for the removals below and in the receiver.
                            users.clear();
                            if (!pager.isEmpty()) {
                                users.addAll(pager.items);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            dismissLoadingDialog();
                            showCustomToast("解除成功");
                            // The index is found from the id at this moment, so rows removed or
                            // reloaded while the post was pending do not shift the removal onto
                            // the wrong user; if the user is no longer listed, nothing is removed.
                            int  position=indexOfUser(Integer.valueOf(request.getTag()));
                            if (position != -1) {
                                pager.items.remove(position);
                                users.remove(position);
                            }
                            adapter.notifyDataSetChanged();
                            // The broadcast carries no toUserId extra, so this screen's own
                            // receiver ignores it instead of removing a second row.
                            Intent intent = new Intent("NOTIFICATION_BLACK_DELETE");
                            sendBroadcast(intent);
                        }
                    } else {
                        // Server-side errors show a toast only for unblocks; a failed list load
                        // just stops the indicators below.
                        if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            dismissLoadingDialog();
                            showCustomToast("解除失败");
                        }
                        Log.i("PFLessonsActivity", "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after success, error codes and parse failures alike, so the refresh and
                // load-more indicators are stopped and the empty view follows the adapter's count.
                listView.stopRefreshing();
                listView.finishLoadMore();
                emptyView.setVisibility(adapter.getItemCount() ==0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String urlStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.stopRefreshing();
                listView.finishLoadMore();
                // A failed list load only updates the empty view; any other tag is an unblock,
                // whose loading dialog is closed before the toast.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    emptyView.setVisibility(adapter.getItemCount() ==0 ? View.VISIBLE : View.GONE);
                }else {
                    dismissLoadingDialog();
                    showCustomToast("删除课程失败");
                }
            }
        });
    }

    /**
     * 返回用户在当前黑名单中的位置，不存在时返回-1
     */
    private int indexOfUser(int userId) {
        // A linear scan returns the first match; the boxed id is unboxed for the comparison with
        // the int, so values rather than references are compared.
        for (int i = 0; i < pager.items.size(); i++) {
            if (Integer.valueOf(pager.items.get(i).user_id) == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 黑名单变化广播接收器
     */
    private class FriendShipReveiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("NOTIFICATION_BLACK_DELETE")) {
                // Only a broadcast with a nonzero toUserId extra removes a row, and only if that
                // user is currently listed; the same index is removed from both lists.
                if (intent.hasExtra("toUserId")) {

                    int toUserId = intent.getIntExtra("toUserId", 0);
                    if (toUserId != 0) {
                        int index = indexOfUser(toUserId);
                        if (index != -1) {//说明已经存在当前列表中
                            //数据源
                            pager.items.remove(index);
                            users.remove(index);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (action != null && action.equals("NOTIFICATION_BLACK_ADD")) {
                // A block announced anywhere resets the pager and reloads, so the newly blocked
                // user appears with the next response.
                pager.reset();
                loadBlacklist();
            }
        }
    }

}
