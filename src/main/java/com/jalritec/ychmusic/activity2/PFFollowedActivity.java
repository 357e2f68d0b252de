/*
 * Lists the users the logged-in user follows, reusing PFContactsActivity for paging and display. A
 * broadcast receiver, registered in initEvents and removed in onDestroy, keeps the list in step
 * with follow changes made elsewhere. A matching unfollow removes one row locally, and any other
 * broadcast reloads the list from the first page. Long-pressing a row asks for confirmation and
 * then posts an unfollow request tagged with the target user's id.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.PFContactsActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class PFFollowedActivity extends PFContactsActivity {
    private FriendShipReveiver receiver;

    @Override
    protected void initViews() {
        super.initViews();
        header.setDefaultTitle("关注的人", "");
    }

    @Override
    protected void initEvents() {
        super.initEvents();
        // Listens for both the follow-add and the follow-delete actions; onDestroy unregisters it,
        // so it stays active for the activity's lifetime.
        receiver = new FriendShipReveiver();
        IntentFilter filter = new IntentFilter("NOTIFICATION_FOLLOW_DELETE");
        filter.addAction("NOTIFICATION_FOLLOW_ADD");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    class FriendShipReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a delete with a nonzero toUserId that matches a loaded row is handled in place.
            // The same index is removed from pager.items and from contacts, which relies on both
            // lists keeping the same order. Every other case falls through to a full reload.
            if (action != null && action.equals("NOTIFICATION_FOLLOW_DELETE")) {
                if (intent.hasExtra("toUserId")) {
                    int userId = intent.getIntExtra("toUserId", 0);
                    if (userId != 0) {
                        int position = findPositionByUserId(userId);
                        if (position != -1) {
                            pager.items.remove(position);
                            contacts.remove(position);
                            contactAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }

            // The pager is reset before loading so the reload starts at the first page.
            pager.reset();
            loadContacts();
        }
    }

    @Override
    protected String getListKey() {
        return "followed";
    }

    @Override
    protected void loadContacts() {
        AccountInfoManager am = AccountInfoManager.sharedManager();
        String url = PFInterface.friendshipFollowedUrl(am.loginUserId(), pager.pageIndex + 1, pager.pageSize,
                pager.firstLoadTime);
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "freshRequestTag", 0, this);
        putNetworkTask(request);
    }

    @Override
    protected void onLongPressItem(final int position) {
        super.onLongPressItem(position);

        // Ignores a position past the end of contacts.
        if (contacts == null || contacts.size() <= position) return;
        final UserBean data = contacts.get(position);

        showDoubleButtonDialog(this, "提示", "不再关注此人？", "确认", "取消", new CustomDialogInterface() {
            @Override
            public void onClick(View view) {
                // The user id travels as the request tag, so the response can tell which row was
                // unfollowed even after the list reloaded.
                unfollow(Integer.valueOf(data.user_id), Integer.valueOf(data.user_id));
            }
        });
    }

    /**
     * Shows a loading dialog, then sends a POST whose JSON body holds the logged-in user id and
     * the target id. reqTag becomes the request tag as a decimal string, so 42 becomes "42".
     */
    private void unfollow(int userId, int reqTag) {
        String url = PFInterface.friendshipUnFollowUrl();

        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("toUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoadingDialog("加载中");

        RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this,
                url, object.toString(), reqTag + "", this);
        putNetworkTask(request);
    }

    /**
     * Searches pager.items in order and returns the first index whose user_id parses to userId, or
     * -1 when none does. A non-numeric user_id makes Integer.valueOf throw.
     */
    private int findPositionByUserId(int userId) {
        int position = -1;

        for (int i = 0; i < pager.items.size(); i++) {
            UserBean data = pager.items.get(i);
            if (Integer.valueOf(data.user_id) == userId) {
                position = i;
                break;
            }
        }

        return position;
    }
}
