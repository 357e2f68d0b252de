/*
 * Group details screen that shows the group's name, a notice entry, a preview of up to five
 * members and the member count, keyed by the numeric group ID passed as the "userId" extra. A
 * refresh resets the paged member list and requests the group info. That response updates the
 * title, the name and the local contact record and decides the owner-only controls. It then chains
 * a second request for the member list, whose response fills the preview and stops the refresh
 * spinner. A broadcast for a newly added notice starts the refresh again, and the rows open edit
 * or member screens with the loaded data.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.GroupMemberAdapter;
import com.almefen.demo.message.MessageMeta;
import com.almefen.demo.sqlite.IMDatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupInfoActivity extends BaseActivity implements View.OnClickListener,PFHeader.PFHeaderListener, RoboSpiceInterface {
    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private RelativeLayout noticeLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout memberLayout;
    private RecyclerView memberRecycler;
    /**
     * Registered in initEvents and unregistered in onDestroy, which sets it to null so it is not
     * unregistered twice.
     */
    private GroupNoticeAddReciever noticeReceiver;

    private TextView nameTipsView;
    private TextView nameView;
    private TextView countView;
    private int userId;
    private String nickname;
    /**
     * Set from each group response, and keeps its last value when a response has no group.
     */
    private boolean isOwner;

    /**
     * Backs the adapter and holds at most five members. memberList.items keeps the full list,
     * which is passed to the members screen.
     */
    private List<UserBean> shownMembers;
    private PagedList<UserBean> memberList;
    private GroupMemberAdapter memberAdapter;

    private InfoBean groupInfo;
    private NoticeBean notice;

    public static Intent newIntent(Context context, int userId, String nickname){
        Intent intent = new Intent();
        intent.setClass(context, PFGroupInfoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname",nickname);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        memberList = new PagedList<>();

        Intent intent = getIntent();
        // Without the extra, userId stays 0 and nickname stays null.
        if(intent.hasExtra("userId")){
            userId = intent.getIntExtra("userId",0);
            nickname = intent.getStringExtra("nickname");
        }

        setContentView(R.layout.activity_pfgroup_info);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews(){
        header = (PFHeader)findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle(nickname,"");

        refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_group_info);

        noticeLayout = (RelativeLayout)findViewById(R.id.rl_notice);
        nameLayout = (RelativeLayout)findViewById(R.id.rl_name);

        nameTipsView = (TextView)findViewById(R.id.tv_name_tips);
        nameView = (TextView)findViewById(R.id.tv_name);

        memberLayout = (RelativeLayout)findViewById(R.id.rl_member);
        countView = (TextView)findViewById(R.id.tv_count);

        memberRecycler = (RecyclerView)findViewById(R.id.rv_group_member);
    }

    @Override
    protected void initEvents(){
        header.setListener(this);
        noticeLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);

        noticeReceiver = new GroupNoticeAddReciever();
        // The receiver is an inner non-static class, so it can refresh this screen directly.
        registerReceiver(noticeReceiver,new IntentFilter("NOTIFICATION_GROUP_NOTICE_ADD"));

        shownMembers = new ArrayList<>();
        memberAdapter = new GroupMemberAdapter(context,shownMembers);
        memberRecycler.setAdapter(memberAdapter);
        memberRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        memberRecycler.setHasFixedSize(true);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the paging state before reloading so the member list starts over.
                memberList.reset();
                loadGroupInfo();
            }
        });
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onDestroy(){
        if(noticeReceiver!=null) {
            unregisterReceiver(noticeReceiver);
            noticeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {}

    private void loadGroupInfo() {
        String url = PFInterface.groupUrl(userId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String url) {
        Log.i("PFGroupInfoActivity",response);
        try {
            JSONObject responseJson = new JSONObject(response);
            // getInt throws when errorCode is missing, which lands in the catch and stops the
            // spinner like any other failure.
            int errorCode = responseJson.getInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                // Both responses share this callback and are told apart by tag: "freshRequestTag"
                // for the group and "loadRequestTag" for the members.
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    // The notice is replaced only when the response has one, so a response without
                    // a notice keeps the previous one for the edit screen.
                    if(!responseJson.isNull("notice")) notice = gson.fromJson(responseJson.optJSONObject("notice").toString(),NoticeBean.class);
                    JSONObject groupJson = responseJson.optJSONObject("group");
                    groupInfo = groupJson == null ? null : gson.fromJson(groupJson.toString(),InfoBean.class);
                    if(groupInfo!=null) {
                        // The owner's user_id string is parsed and compared with the logged-in ID;
                        // for example, "42" against 42 makes this user the owner.
                        isOwner = Integer.valueOf(groupInfo.user_id) == AccountInfoManager.sharedManager().loginUserId();
                        header.setDefaultTitle(groupInfo.name,"");
                        nameView.setText(groupInfo.name);
                        // MessageMeta fields carry the group into the local contact store:
                        // attachmentPath holds the name, attachmentName holds group_id_ronglian
                        // and height holds the portrait number.
                        MessageMeta meta = new MessageMeta();
                        meta.attachmentPath = groupInfo.name;
                        meta.attachmentName = groupInfo.group_id_ronglian;
                        meta.height = Integer.valueOf(groupInfo.portrait);

                        try {
                            IMDatabaseManager.getInstance().updateContact(meta);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    // Owners see the notice row and an arrow on the name row, with 40 dp of right
                    // padding to fit the arrow. Other users get no arrow and 10 dp.
                    if(isOwner){
                        noticeLayout.setVisibility(View.VISIBLE);
                        nameTipsView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.pic_arrow_0_hd,0);
                        nameView.setPadding(0,0, DensityUtils.dipToPx(context,40.0F),0);
                    }else{
                        noticeLayout.setVisibility(View.GONE);
                        nameTipsView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                        nameView.setPadding(0,0, DensityUtils.dipToPx(context,10.0F),0);
                    }

                    // The member request starts only after the group info has succeeded, so a
                    // failure there also skips the member load.
                    putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, PFInterface.groupMemberUrl(userId), false, "loadRequestTag", 0, this));
                }else if(instance.getTag().equalsIgnoreCase("loadRequestTag")) {
                    memberList.items = gson.fromJson(responseJson.optJSONArray("members").toString(), new TypeToken<List<UserBean>>() {
                    }.getType());
                    shownMembers.clear();
                    if(memberList.items!=null){
                        // The preview takes the first five members; with eight members it shows
                        // five and the count reads "8人". addAll copies out of the subList, so
                        // shownMembers holds its own entries.
                        shownMembers.addAll(memberList.items.size()>5?memberList.items.subList(0,5):memberList.items);
                        countView.setText(String.format("%s人",memberList.items.size()));
                    }else{
                        // shownMembers was just cleared, so this branch shows "0人".
                        countView.setText(String.format("%s人",shownMembers.size()));
                    }
                    memberAdapter.notifyDataSetChanged();
                    // The spinner stops only here or in onRequestFailed, so it keeps spinning
                    // through both requests.
                    refreshLayout.setRefreshing(false);
                }
            } else {
                onRequestFailed(instance, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String url) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Notice and name editing require ownership, while the members list opens for anyone. All
        // three need groupInfo to have loaded.
        if(id==R.id.rl_notice && isOwner && groupInfo!=null) {
            startActivity(PFGroupNoticeEditActivity.createIntent(this,Integer.valueOf(groupInfo.id),notice));
        }else if(id==R.id.rl_name && isOwner && groupInfo != null){
            startActivity(PFGroupNameEditActivity.createIntent(this,Integer.valueOf(groupInfo.id),groupInfo.name));
        }else if(id==R.id.rl_member && groupInfo!=null){
            startActivity(PFGroupMembersActivity.createIntent(this,Integer.valueOf(groupInfo.id),memberList.items));
        }
    }

    public class GroupNoticeAddReciever extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            PFGroupInfoActivity.this.refreshLayout.autoRefresh();
        }
    }

    /**
     * The field order in writeToParcel must match the Parcel constructor: id, title, content, img,
     * create_time, link. A new field must go in the same place in both.
     */
    public static class NoticeBean implements Parcelable{
        public String id;
        public String title;
        public String content;
        public String img;
        public String create_time;
        public String link;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.content);
            dest.writeString(this.img);
            dest.writeString(this.create_time);
            dest.writeString(this.link);
        }

        public NoticeBean() {
        }

        protected NoticeBean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.content = in.readString();
            this.img = in.readString();
            this.create_time = in.readString();
            this.link = in.readString();
        }

        public static final Parcelable.Creator<NoticeBean> CREATOR = new Parcelable.Creator<NoticeBean>() {
            @Override
            public NoticeBean createFromParcel(Parcel source) {
                return new NoticeBean(source);
            }

            @Override
            public NoticeBean[] newArray(int size) {
                return new NoticeBean[size];
            }
        };
    }

    /**
     * Gson fills these from the "group" JSON keys of the same names. All fields are strings, and
     * id, user_id and portrait are parsed with Integer.valueOf where they are used.
     */
    public static class InfoBean{
        public String id;
        public String group_id_ronglian;
        public String user_id;
        public String type;
        public String name;
        public String portrait;
        public String member_max;
        public String permission;
    }
}
