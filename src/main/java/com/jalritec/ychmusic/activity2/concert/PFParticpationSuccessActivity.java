/*
 * Shows the result page after a concert order. It reads the concert, options and trade id from its
 * launch intent, shows a sign-up message with the concert title and wires its buttons. The
 * trade-details button opens PFConcertTradeDetailsActivity for the trade id and closes this page.
 * The three share buttons pass the concert's share_link to PFShare with a WeChat chat, WeChat
 * timeline or Weibo type, and the back button just finishes.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

/**
 * 演出交易订单提交结果页Activity
 */
public class PFParticpationSuccessActivity extends BaseActivity {

    //演出对象
    private PFConcertDetailActivity.Bean concertBean = null;
    private PFGoodsBuyActivity.Options options = null;
    //界面控件
    private TextView tradeDetailsButton = null;
    private TextView concertDesView = null;
    private ImageButton shareFriendsButton = null;
    private ImageButton shareTimelineButton = null;
    private ImageButton shareWeiboButton = null;
    private Button backButton = null;
    //交易Id
    private int tradeId = 0;
    //分享类对象
    private PFShare share = null;

    /**
     * 创建演出交易结果页Activity实例的意图
     *
     * @param context
     * @param concertBean
     * @return
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean concertBean, PFGoodsBuyActivity.Options options, int tradeId) {
        // Concert and options go in as Parcelable extras and the trade id as an int, under the
        // keys that onCreate reads back.
        Intent intent = new Intent(context, PFParticpationSuccessActivity.class);
        intent.putExtra("data", concertBean);
        intent.putExtra("options", options);
        intent.putExtra("trade_id", tradeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_success);
        Intent intent = getIntent();
        concertBean = intent.getParcelableExtra("data");
        options = intent.getParcelableExtra("options");
        // Falls back to 0 when the launch intent has no "trade_id" extra.
        tradeId = intent.getIntExtra("trade_id", 0);
        // Created once here and reused by all three share handlers.
        share = new PFShare(this);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        tradeDetailsButton = (TextView) findViewById(R.id.text_button);
        concertDesView = (TextView) findViewById(R.id.concert_des);
        shareFriendsButton = (ImageButton) findViewById(R.id.share_friends);
        shareTimelineButton = (ImageButton) findViewById(R.id.share_timeline);
        shareWeiboButton = (ImageButton) findViewById(R.id.share_weibo);
        backButton = (Button) findViewById(R.id.back_button);

        tradeDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page finishes after starting the details screen, so going back from the
                // details does not return here.
                startActivity(PFConcertTradeDetailsActivity.buildIntentByOrderId(PFParticpationSuccessActivity.this, tradeId));
                finish();
            }
        });

        // concertBean must be non-null, since its title is read without a check; the "data" extra
        // supplies it.
        concertDesView.setText("你已成功报名了《" + concertBean.title + "》，赶快分享给好友，越多人参加价格越优惠哦！");

        //微信好友分享
        shareFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeChatTalk();
            }
        });
        //微信朋友圈分享
        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeChatTimeline();
            }
        });
        //微博分享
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

    }

    /**
     * Does nothing when the concert has no share link; the timeline and Weibo shares use the same
     * guard.
     */
    private void shareToWeChatTalk() {
        if (!TextUtils.isEmpty(concertBean.share_link)) {
            share.shareByType(concertBean.share_link, PFShare.ShareType.TYPE_WeChat_TALK);
        }
    }

    private void shareToWeChatTimeline() {
        if (!TextUtils.isEmpty(concertBean.share_link)) {
            share.shareByType(concertBean.share_link, PFShare.ShareType.Type_WeChat_TIMELINE);
        }
    }

    private void shareToWeibo() {
        if (!TextUtils.isEmpty(concertBean.share_link)) {
            share.shareByType(concertBean.share_link, PFShare.ShareType.Type_WeiBo);
        }
    }
}
