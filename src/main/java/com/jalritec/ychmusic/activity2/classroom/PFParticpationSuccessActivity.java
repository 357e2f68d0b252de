/*
 * Shows the result screen after a user signs up for a class, built from the class bean, share
 * options and trade id that getStartIntent packs into the intent. onCreate reads those extras
 * before building the views, because initViews reads the class title and the click handlers use
 * the trade id. The three share buttons hand the same options share link to PFShare, and "view
 * order" opens the trade detail screen. initEvents then asks the server whether the trade belongs
 * to a group. When the reply holds a "group" object, it is parsed into groupInfo and the back
 * button is turned into an "enter class" button that opens the group chat.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFParticpationSuccessActivity extends BaseActivity implements RoboSpiceInterface {
    /**
     * Read from the "data" extra; it must be present, since initViews dereferences its title and
     * the enter-class handler parses its group_id.
     */
    private PFClassDetailActivity.Bean classBean = null;
    private PFConcertDetailActivity.OptionsBean optionsBean = null;

    private TextView textButton = null;
    private TextView concertDes = null;
    private ImageButton shareFriendsButton = null;
    private ImageButton shareTimelineButton = null;
    private ImageButton shareWeiboButton = null;
    private Button backButton = null;
    private PFGroupInfoActivity.InfoBean groupInfo;

    /**
     * Defaults to 0 when the "trade_id" extra is missing, and is used both for the order detail
     * link and for the group check request.
     */
    private int tradeId = 0;
    private PFShare shareHelper = null;

    /**
     * The extra keys written here must match the ones onCreate reads back.
     */
    public static Intent getStartIntent(Context context, PFClassDetailActivity.Bean classBean, PFConcertDetailActivity.OptionsBean options, int tradeId) {
        Intent intent = new Intent(context, PFParticpationSuccessActivity.class);
        intent.putExtra("data", classBean);
        intent.putExtra("options", options);
        intent.putExtra("trade_id", tradeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_success);
        Intent intent = getIntent();
        // The extras are read before initViews so the title text and the click handlers see the
        // real values.
        classBean = intent.getParcelableExtra("data");
        optionsBean = intent.getParcelableExtra("options");
        tradeId = intent.getIntExtra("trade_id", 0);
        shareHelper = new PFShare(this);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        textButton = (TextView) findViewById(R.id.text_button);
        concertDes = (TextView) findViewById(R.id.concert_des);
        shareFriendsButton = (ImageButton) findViewById(R.id.share_friends);
        shareTimelineButton = (ImageButton) findViewById(R.id.share_timeline);
        shareWeiboButton = (ImageButton) findViewById(R.id.share_weibo);
        backButton = (Button) findViewById(R.id.back_button);
        // 查看订单点击事件
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after opening the order detail keeps this result screen out of the
                // back stack.
                startActivity(PFWeikeTradeDetailsActivity.openByOrderId(PFParticpationSuccessActivity.this, tradeId));
                finish();
            }
        });

        String string = "你已成功报名了《" + classBean.title + "》，赶快分享给好友，越多人参加价格越优惠哦！";
        concertDes.setText(string);

        shareFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTalk();
            }
        });
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTimeline();
            }
        });
        shareWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initEvents() {
        loadGroupInfo();
    }

    private void shareToTalk() {
        // All three share methods send the same optionsBean.shareLink and differ only in share
        // type, so optionsBean must have come in through the "options" extra.
        shareHelper.shareByType(optionsBean.shareLink,
                PFShare.ShareType.TYPE_WeChat_TALK);
    }

    private void shareToTimeline() {
        shareHelper.shareByType(optionsBean.shareLink,
                PFShare.ShareType.Type_WeChat_TIMELINE);
    }

    private void shareToWeibo() {
        shareHelper.shareByType(optionsBean.shareLink,
                PFShare.ShareType.Type_WeiBo);
    }

    private void loadGroupInfo() {
        // The "freshRequestTag" tag is what onRequestSuccess checks before parsing the group, and
        // putNetworkTask hands the request to BaseActivity.
        String url = PFInterface.weikeTradeCheckGroupPayUrl(String.valueOf(tradeId));
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this,
                url, 72, "freshRequestTag", 0, this);
        putNetworkTask(instance);
    }

    /**
     * 显示进入班级按钮,替换返回按钮
     */
    private void showEnterClassButton() {
        // Reuses the back button and replaces the finish listener set in initViews, so this only
        // runs once groupInfo has been assigned.
        backButton.setText("进入班级");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PFParticpationSuccessActivity.this, PFGroupChatActivity.class);
                intent.putExtra("groupId", groupInfo.group_id_ronglian);
                intent.putExtra("groupName", groupInfo.name);
                // classBean.group_id is parsed with Integer.valueOf, so it must be a numeric
                // string, for example "12" becomes 12.
                intent.putExtra("userdata", PFChatActivity.buildGroupInfoPayload(Integer.valueOf(classBean.group_id), groupInfo.portrait, groupInfo.name, groupInfo.group_id_ronglian));
                startActivity(intent);
                finish();
            }
        });
    }
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance ,String response,String urlStr) {
        try {
            JSONObject json = new JSONObject(response);
            // optInt gives 0 when "errorCode" is absent, so a reply without that key is handled as
            // success.
            if (json.optInt("errorCode") == 0) {
                if(instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // isNull is true both for a missing key and a JSON null, and in that case the
                    // back button keeps closing the screen.
                    if(!json.isNull("group")) {
                        groupInfo = gson.fromJson(json.optJSONObject("group").toString(), PFGroupInfoActivity.InfoBean.class);
                        showEnterClassButton();
                    }
                }
            } else {
                onRequestFailed(instance,urlStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance,String urlStr) {

    }
}
