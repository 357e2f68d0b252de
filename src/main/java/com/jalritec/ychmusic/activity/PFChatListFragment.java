/*
 * Activity, despite its name, that lists stored chat conversations and opens one when it is
 * tapped. The list is read from IMDatabaseManager on a background executor each time the screen
 * resumes, and again whenever an IM-receive or login broadcast arrives. Each load replaces the
 * adapter, or shows the empty view when nothing comes back. Each row joins the session with
 * contact data looked up by session name, with values from the session's JSON draft as fallback.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.util.LinkUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.readystatesoftware.viewbadger.BadgeView;
import com.almefen.demo.message.SessionInfo;
import com.almefen.demo.sqlite.IMDatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFChatListFragment extends BaseActivity implements AdapterView.OnItemClickListener {

    private PFHeader header;
    public ListView listView;
    public View emptyView;
    public IMConvAdapter adapter;
    public IMReveiver imReceiver;
    public LoginReceiver loginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatlist);
        initViews();
        initEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here refreshes the list every time the screen comes back to the foreground,
        // for example after leaving a chat.
        loadConversations();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.top_bar);
        listView = (ListView) findViewById(R.id.chatlist_listview);
        emptyView = (View) findViewById(R.id.chatlist_emptyview);
        header.getmLeftBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("消息", "");
    }

    @Override
    protected void initEvents() {
        imReceiver = new IMReveiver();
        // Both receivers only trigger a reload, and they stay registered until onDestroy, not just
        // while the screen is resumed.
        registerReceiver(imReceiver, new IntentFilter("com.almefen.demo.INTENT_IM_RECIVE"));
        loginReceiver = new LoginReceiver();
        registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                PFChatListFragment.this.onBackPressed();
            }

            @Override
            public void onRightClicked() {
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(imReceiver);
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    private void loadConversations() {
        // The Class.forName lookup only loads the AsyncTask class, and a failure there is printed
        // without stopping the load; the task then runs on MusicApplication.executor rather than
        // AsyncTask's default executor.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        (new IMMsgAsyncTask()).executeOnExecutor(MusicApplication.executor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        SessionInfo sessionInfo = adapter.getItem(pos);
        if (sessionInfo == null) {
            return;
        }

        Intent i = null;
        // The switch reads the unread count: a value of 2 opens nothing, while every other value,
        // 0 included, falls into the default branch and opens a chat.
        switch (sessionInfo.getUnreadCount()) {
            default:
            case 1:
                // Group sessions go to PFGroupChatActivity with userdata built by groupUserData,
                // and others go to PFChatActivity with the raw draft; both kinds receive the
                // session id and name under groupId and groupName.
                i = new Intent(context, sessionInfo.isGroupSession() ? PFGroupChatActivity.class : PFChatActivity.class);
                i.putExtra("groupId", sessionInfo.getSessionId());
                i.putExtra("groupName", sessionInfo.getSessionName());
                if (sessionInfo.isGroupSession()){
                    i.putExtra("userdata", PFChatActivity.groupUserData(sessionInfo));
                }
                else {
                    i.putExtra("userdata", sessionInfo.getDraft());
                }
                break;
            case 2:
                i = null;
                break;
        }

        if (i != null) {
            startActivity(i);
        }
    }

    class IMReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversations();
        }
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversations();
        }
    }

    class IMMsgAsyncTask extends AsyncTask<Void, Void, ArrayList<SessionInfo>> {

        @Override
        protected ArrayList<SessionInfo> doInBackground(Void... params) {
            ArrayList<SessionInfo> convs = null;
            try {
                // Any exception leaves convs null, which onPostExecute treats the same as an empty
                // list.
                convs = IMDatabaseManager.getInstance().getConversationList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convs;
        }

        @Override
        protected void onPostExecute(ArrayList<SessionInfo> result) {
            super.onPostExecute(result);

            if (null != result && !result.isEmpty()) {
                // A new adapter is built on every non-empty load, and the item click listener is
                // attached only at that point.
                adapter = new IMConvAdapter(getApplicationContext(), result);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(PFChatListFragment.this);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setAdapter(null);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    class IMConvAdapter extends ArrayAdapter<SessionInfo> {
        LayoutInflater mInflater = getLayoutInflater();

        public IMConvAdapter(Context context, List<SessionInfo> list) {
            super(context, 0, list);
        }

        class IMConvHolder {
            InstrumentedDraweeView avatar;
            TextView updateTime;
            TextView name;
            EmojiTextView iLastMessage;
            BadgeView newCount;
            LinearLayout newCountLy;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IMConvHolder holder;
            // A recycled row is reused only when it carries a holder tag; otherwise a new row is
            // inflated and its child views are looked up.
            if (convertView != null && convertView.getTag() != null) {
                holder = (IMConvHolder) convertView.getTag();
            } else {
                convertView = PFChatListFragment.this.getLayoutInflater().inflate(R.layout.im_chat_list_item, null);
                holder = new IMConvHolder();
                holder.avatar = (InstrumentedDraweeView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
                holder.iLastMessage = (EmojiTextView) convertView.findViewById(R.id.im_last_msg);
                holder.newCount = (BadgeView) convertView.findViewById(R.id.im_unread_count);
                holder.newCountLy = (LinearLayout) convertView.findViewById(R.id.unread_count_ly);
            }

            final SessionInfo entity = getItem(position);
            final String sessionName = entity.getSessionName();

            /** 查询好友信息 */
            String nickname = IMDatabaseManager.getInstance().getContactNickname(entity.getSessionName());
            // A contact without a stored portrait gives 0, the text "0".
            String portrait = IMDatabaseManager.getInstance().getContactPortrait(entity.getSessionName()) + "";
            int userID = IMDatabaseManager.getInstance().getContactUserId(entity.getSessionName());

            try {
                // The draft must be a JSON object that holds a sub-object keyed by this session
                // name; if parsing fails or the key is missing, the database values stand.
                // Example: a database userId of 0 and a draft userId of 42 give 42, while a draft
                // userId of -1 keeps 0.
                JSONObject jDraft = new JSONObject(entity.getDraft()).getJSONObject(entity.getSessionName());
                // Each draft value is used only as a fallback: nickname when the database value is
                // empty, portrait when it is "0", and userId when it is 0 and the draft value is
                // positive.
                nickname = TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(jDraft.optString("nickname")) ? jDraft.optString("nickname") : nickname;
                portrait = "0".equals(portrait) && !TextUtils.isEmpty(jDraft.optString("portrait")) ? jDraft.optString("portrait") : portrait;
                userID = userID == 0 && (jDraft.optInt("userId") > 0) ? jDraft.optInt("userId") : userID;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            InstrumentedDraweeView ivUserPhoto = holder.avatar;
            // The request asks for a square image at the normal photo size, and passing the old
            // controller lets Fresco reuse it on this recycled view.
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            PFInterface.Size photoSize = new PFInterface.Size(size, size);
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(portrait, photoSize)))
                    .build();
            AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                    .setOldController(ivUserPhoto.getController())
                    .setControllerListener(ivUserPhoto.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            ivUserPhoto.setController(ctrl);

            holder.name.setText(nickname);
            // The colour is reset first because the row may be recycled from one drawn in orange;
            // the name turns orange only while userID is still 0 after the draft fallback.
            holder.name.setTextColor(getResources().getColor(R.color.black_deep));
            if (userID == 0) {
                holder.name.setTextColor(getResources().getColor(R.color.orange));
            }
            // The time label is formatted from getLastMessage, and the badge shows the
            // getAvatarUrl text unless that text is empty or "0".
            holder.updateTime.setText(DateUtil.friendlyTime(entity.getLastMessage()));
            if (!TextUtils.isEmpty(entity.getAvatarUrl()) && !"0".equals(entity.getAvatarUrl())) {
                holder.newCount.setText(entity.getAvatarUrl());
                holder.newCount.setVisibility(View.VISIBLE);
            } else {
                holder.newCount.setVisibility(View.GONE);
            }
            // The getOwnerId text is turned into HTML by LinkUtils and shown as styled text.
            holder.iLastMessage.setText(Html.fromHtml(LinkUtils.toHtml(entity.getOwnerId())));
            // Turning off clicks and focus on this text view leaves touches to the row, so the
            // ListView's onItemClick still fires.
            holder.iLastMessage.setClickable(false);
            holder.iLastMessage.setFocusable(false);
            holder.iLastMessage.setEnabled(false);
            holder.iLastMessage.setFocusableInTouchMode(false);
            return convertView;
        }
    }
}
