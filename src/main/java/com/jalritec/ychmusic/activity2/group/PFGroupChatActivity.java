/*
 * Group chat screen built on PFChatActivity, where toUserId holds the numeric group ID used in
 * every group request. A static entry point checks the group with the server and opens this screen
 * with the group's name and a userdata payload. On creation the screen loads the group owner into
 * ownerUserId, which coin gifts need as their recipient, and wires the header's notice and
 * group-info buttons. Gifts, coins and music shares are posted with the group ID. The notice popup
 * reports new or read notices, which switch a red dot whose seen state is stored in preferences
 * per notice and user.
 */
package com.jalritec.ychmusic.activity2.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.popupwindow.GroupNoticePopupWindow;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.almefen.demo.message.Message2;

import data.access.prefs.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupChatActivity extends PFChatActivity implements GroupNoticePopupWindow.GroupNoticeListener{
    private String ownerUserId;
    GroupNoticePopupWindow noticePopup;

    /**
     * A loading dialog is shown only when the caller is a BaseActivity, and each outcome dismisses
     * it the same way. A non-empty extra is added after an "&", so an extra of "a=1" makes the
     * request URL end in "&a=1".
     */
    public static void startGroupChat(final Activity context, String groupId, String extra) {
        if(context instanceof BaseActivity) ((BaseActivity)context).showLoadingDialog("加载中");
        String url = PFInterface.groupCheckUrl(groupId);
        if(!TextUtils.isEmpty(extra)) url = String.format("%s&%s",url,extra);
        
        final String fGroupId = groupId;
        RoboSpiceManager.getInstance().startGetRequest(context, url, 72,
                "otherRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String response, String url) {
                        if(context instanceof BaseActivity) ((BaseActivity)context).dismissLoadingDialog();
                        try {
                            // Only errorCode 0 with a non-null "group" opens the chat. A non-zero
                            // code goes to onRequestFailed, and a missing group or bad JSON does
                            // nothing further because the dialog is already dismissed.
                            JSONObject responseJson = new JSONObject(response);
                            int errorCode = responseJson.optInt("errorCode");
                            if (errorCode == 0) {
                                if (instance.getTag().equalsIgnoreCase("otherRequestTag")) {
                                    Gson gson = new Gson();
                                    if (!responseJson.isNull("group")) {
                                        PFGroupInfoActivity.InfoBean bean = gson.fromJson(responseJson.optJSONObject("group").toString(), PFGroupInfoActivity.InfoBean.class);
                                        Intent intent = new Intent(context, PFGroupChatActivity.class);
                                        // The started screen gets group_id_ronglian as its
                                        // "groupId" extra, while the numeric fGroupId goes only
                                        // into the userdata payload.
                                        intent.putExtra("groupId", bean.group_id_ronglian);
                                        intent.putExtra("groupName", bean.name);
                                        intent.putExtra("userdata", buildGroupInfoPayload(Integer.valueOf(fGroupId), bean.portrait, bean.name, bean.group_id_ronglian));
                                        context.startActivity(intent);
                                    }
                                }
                            }else{
                                onRequestFailed(instance, url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String url) {
                        if(context instanceof BaseActivity) ((BaseActivity)context).dismissLoadingDialog();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The popup loads notices by the numeric group ID in toUserId and reports back through the
        // listener methods below.
        noticePopup = new GroupNoticePopupWindow(this,toUserId);
        noticePopup.setNoticeListener(this);

        // Replaces the header's default right button with two buttons: one opens the notice popup
        // and the other goes to the group info screen.
        header.findViewById(R.id.head_button_right_notice).setVisibility(View.VISIBLE);
        header.findViewById(R.id.head_button_right_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateFavorView();
            }
        });
        header.findViewById(R.id.head_button_right_group_info).setVisibility(View.VISIBLE);
        header.findViewById(R.id.head_button_right_group_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRightClicked();
            }
        });
        header.getmRightBtn().setVisibility(View.GONE);

        // Runs at every creation. Until it succeeds, ownerUserId stays null and coin gifts are
        // refused.
        loadPermission();
    }

    /**
     * Fetches the same group check as startGroupChat but keeps only the owner's user_id.
     * onPageSelected also calls it again when a coin gift finds no owner.
     */
    private void loadPermission() {
        showLoadingDialog("加载中");
        String url = PFInterface.groupCheckUrl(toUserId + "");
        RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
                "otherRequestTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String response, String url) {
                        dismissLoadingDialog();
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            int errorCode = responseJson.optInt("errorCode");
                            if (errorCode == 0) {
                                if (instance.getTag().equalsIgnoreCase("otherRequestTag")) {
                                    Gson gson = new Gson();
                                    if (!responseJson.isNull("group")) {
                                        PFGroupInfoActivity.InfoBean bean = gson.fromJson(responseJson.optJSONObject("group").toString(), PFGroupInfoActivity.InfoBean.class);
                                        ownerUserId = bean.user_id;
                                    }
                                }
                            }else{
                                onRequestFailed(instance, url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onRequestFailed(instance, url);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String url) {
                        dismissLoadingDialog();
                    }
                });
    }

    @Override
    protected void initViews(){
        super.initViews();
        // Group chat offers text only, so voice input and the base screen's favor, tips and image
        // views are hidden.
        voiceModeButton.setVisibility(View.GONE);
        findViewById(R.id.favor_layout).setVisibility(View.GONE);
        findViewById(R.id.tips_left).setVisibility(View.GONE);
        findViewById(R.id.image).setVisibility(View.GONE);
    }

    @Override
    protected void sendInputText(String content, boolean isAudio){
        // Whatever the caller passes, content is sent as text with isAudio false.
        super.sendInputText(content,false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns, the title is refreshed from the local contact name and the
        // notices are reloaded.
        onMessagesLoaded();
        noticePopup.loadNotice(toUserId);
    }

    @Override
    protected int getMessagePortrait(Message2 message) {
        // The message's ext JSON is read as a map from each sender account to an object with a
        // "portrait" number. For example, {"12":{"portrait":3}} gives 3 for account "12". An empty
        // account, or any failure in that lookup, falls back to toPortrait.
        String userId = message.getAccount();
        if(!TextUtils.isEmpty(userId)){
            JSONObject extJson = parseJson(message.getExtJson());
            try {
                return extJson.getJSONObject(userId).getInt("portrait");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toPortrait;
    }

    @Override
    public void onRightClicked() {
        // Does nothing until a positive group ID is set. When this screen was opened from
        // PersonalInfoActivity, it goes back instead of opening group info, so the two screens do
        // not pile up on the stack.
        if(toUserId>0) {
            if(!TextUtils.isEmpty(lastActivity) && lastActivity.equals(PersonalInfoActivity.class.getName())){
                onBackPressed();
            }else{
                Intent intent = PFGroupInfoActivity.newIntent(PFGroupChatActivity.this, toUserId, toNickname);
                intent.putExtra("activityId", PFChatActivity.class.getName());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDataLoaded(final int giftId, String data){
        try {
            // Sends one unit (giftNum 1) of the chosen giftId to the group as the logged-in user.
            String url = PFInterface.giftPresentUrl();
            JSONObject obj = new JSONObject();
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("groupId", toUserId);
            obj.put("giftId", giftId);
            obj.put("giftNum", 1);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,url,obj.toString(),"renewalRequestTag", this));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(int tagCoin) {
        // Without the owner there is no recipient: nothing is sent, the owner is looked up again.
        if (TextUtils.isEmpty(ownerUserId)) {
            showCustomToast("发送失败");
            loadPermission();
            return;
        }
        try {
            // Coins go to the group owner as toUserId, with the group ID alongside, under the tag
            // "renewalCoinRequestTag".
            String url = PFInterface.coinPresentUrl();
            JSONObject obj = new JSONObject();
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("toUserId", ownerUserId);
            obj.put("coin", tagCoin);
            obj.put("groupId",toUserId);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,url,obj.toString(), "renewalCoinRequestTag", this));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void shareMusic(String audioId) {
        String url = PFInterface.musicShareUrl();

        JSONObject obj = new JSONObject();

        // A JSONException here is only logged, and the post is still made with the keys already
        // added.
        try {
            obj.put("musicId",audioId);
            obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
            obj.put("groupId",toUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, obj.toString(), "tag_share_work", PFGroupChatActivity.this));
    }

    /**
     * Reloads notices before showing the popup below the header, and clears the red dot because
     * the user is now viewing the notices.
     */
    public void updateFavorView(){
        noticePopup.loadNotice(toUserId);
        noticePopup.showAsDropDown(header);
        findViewById(R.id.notice_red).setVisibility(View.GONE);
    }

    @Override
    public void onNewNoticeLoaded(PFGroupInfoActivity.NoticeBean noticeBean){
        if(noticeBean!=null){
            // The key ties the seen flag to both the notice and the user; for example, notice id
            // "7" for user 42 gives "notice_id_7userId_42". The flag is stored when the dot is
            // shown, so each notice lights the dot at most once per user on this device, even if
            // the popup is never opened.
            String key = "notice_id_"+noticeBean.id+"userId_"+AccountInfoManager.sharedManager().loginUserId();
            Boolean flag = PreferenceHelper.getBoolean(PFGroupChatActivity.this, key, false);
            if(!flag){
                PreferenceHelper.put(PFGroupChatActivity.this,key,true);
                // Posts the view change to the UI thread, whichever thread the popup calls back
                // on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.notice_red).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
    @Override
    public void onNoticeReaded(PFGroupInfoActivity.NoticeBean noticeBean){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.notice_red).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void openUserInfo(int userId, String nickName) {
        Intent intent = PersonalInfoActivity.buildIntent(PFGroupChatActivity.this, userId, nickName);
        intent.putExtra("activityId", PFChatActivity.class.getName());
        startActivity(intent);
    }

    @Override
    protected void onMessagesLoaded(){
        // Only IDs starting with "g" are looked up in the local contact store. If the stored
        // nickname equals the ID itself, the title is left unchanged.
        if(groupId!=null){
            if(groupId.startsWith("g")){
                String mGroupName = com.almefen.demo.sqlite.IMDatabaseManager.getInstance().getContactNickname(groupId);
                if(!groupId.equals(mGroupName)){
                    toNickname = mGroupName;
                    header.setDefaultTitle(toNickname,"");
                }
            }
        }
    }
}
