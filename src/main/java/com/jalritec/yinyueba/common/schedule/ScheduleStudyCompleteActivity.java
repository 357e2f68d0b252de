/*
 * Shows a finished study session's statistics for one record and day, and lets the user share it
 * to WeChat chat, WeChat moments or Weibo. onCreate reads the ids, prepares the share helper and
 * the Weibo API, registers the WeChat result receiver and calls findViews. findViews starts the
 * first load, and loadShareData fills the statistic and share fields that the share buttons read.
 * TaskShare fetches the share image off the main thread before sharing. Results return through
 * onResponse for Weibo and through the receiver for WeChat, and both post a reward request on
 * success.
 */
package com.jalritec.yinyueba.common.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.yinyueba.common.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class ScheduleStudyCompleteActivity extends BaseActivity implements IWeiboHandler.Response {
    /**
     * Read from the launching intent, with 0 when the extra is missing; both the statistics
     * request and the reward post send these.
     */
    private long recordId;
    private int day;

    private AutoSwipeRefreshLayout refreshLayout;
    private ImageView closeButton;
    private TextView todayTimeView;
    private TextView dayTimeView;
    private TextView totalTimeView;
    private TextView weChatView;
    private TextView friendsView;
    private TextView sinaView;
    private HtmlView tipsView;

    private ScheduleStudyCompleteReceiver receiver;

    /**
     * Set from each successful load and turned into text by updateTimeViews.
     */
    private int duration;
    private int totalDuration;
    private int days;
    private String reward;

    /**
     * Share payload, null until a response carries a "share" object; while link is empty, the
     * share buttons do nothing.
     */
    private String link;
    private String title;
    private String imgUrl;
    private String description;

    /**
     * Kept across TaskShare runs so the same image URL is not fetched twice; bitmap is written in
     * the background and read in onPostExecute.
     */
    private String lastImgUrl;
    private Bitmap bitmap;

    private PFShare shareHelper;

    /**
     * Builds the intent whose extra keys onCreate reads back, so the keys in both places must
     * match.
     */
    public static Intent newIntent(Context context, long recordId, int day) {
        Intent intent = new Intent(context, ScheduleStudyCompleteActivity.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("day", day);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_study_complete);

        Intent intent = getIntent();
        recordId = intent.getLongExtra("recordId", 0);
        day = intent.getIntExtra("day", 0);

        shareHelper = new PFShare(this);

        // The Weibo API is created only when the helper does not already hold one.
        if (shareHelper.getWeiboApi() == null) {
            shareHelper.setWeiboApi(WeiboShareSDK.createWeiboAPI(context,
                    "YOUR_WEIBO_APP_KEY"));
        }
        // On re-creation, the intent is passed to the Weibo API with this activity as handler, so
        // a pending share result can reach onResponse.
        if (savedInstanceState != null) {
            shareHelper.getWeiboApi().handleWeiboResponse(getIntent(), this);
        }

        // WeChat share results come in as this app's own broadcasts with these four actions.
        // onDestroy unregisters this receiver, so the two calls must stay paired.
        receiver = new ScheduleStudyCompleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_WX_SHARE_SUCCESS");
        filter.addAction("NOTIFICATION_WX_SHARE_FAIL");
        filter.addAction("NOTIFICATION_WX_SHARE_CANCEL");
        filter.addAction("NOTIFICATION_WX_SHARE_OTHER");
        registerAppReceiver(receiver, filter);

        findViews();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    private void findViews() {
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        // Pull-to-refresh reloads the data, and autoRefresh below starts the first load as soon as
        // the views exist.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadShareData();
            }
        });
        refreshLayout.autoRefresh();

        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        todayTimeView = (TextView) findViewById(R.id.tv_time_today);
        dayTimeView = (TextView) findViewById(R.id.tv_time_day);
        totalTimeView = (TextView) findViewById(R.id.tv_time_total);

        weChatView = (TextView) findViewById(R.id.tv_we_chat);
        weChatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no link the click is ignored. With no title the bare link is shared;
                // otherwise TaskShare loads the image, and onPostExecute matches the "WeChat" tag.
                if (!TextUtils.isEmpty(link)) {
                    if (TextUtils.isEmpty(title)) {
                        shareHelper.shareByType(link,
                                PFShare.ShareType.TYPE_WeChat_TALK);
                    } else {
                        new TaskShare().execute("WeChat");
                    }
                }
            }
        });

        friendsView = (TextView) findViewById(R.id.tv_friends);
        friendsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as the WeChat button, but aimed at the WeChat timeline under the
                // "Friends" tag.
                if (TextUtils.isEmpty(link)) {
                    return;
                }
                if (TextUtils.isEmpty(title)) {
                    shareHelper.shareByType(link, PFShare.ShareType.Type_WeChat_TIMELINE);
                } else {
                    new TaskShare().execute("Friends");
                }
            }
        });

        sinaView = (TextView) findViewById(R.id.tv_sina);
        sinaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules again for Weibo, under the "Sina" tag.
                if (TextUtils.isEmpty(link)) {
                    return;
                }
                if (TextUtils.isEmpty(title)) {
                    shareHelper.shareByType(link, PFShare.ShareType.Type_WeiBo);
                } else {
                    new TaskShare().execute("Sina");
                }
            }
        });

        tipsView = (HtmlView) findViewById(R.id.hv_share_tips);
    }

    private void loadShareData() {
        // GET request whose URL is built from recordId and day; the callback below handles both
        // the parsed result and failures.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(context,
                PFInterface.apiScheduleShare(recordId, day),
                72, "freshRequestTag",
                0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // optInt gives 0 when errorCode is absent, so a response without that
                            // key is treated as success.
                            int errorCode = json.optInt("errorCode");

                            if (errorCode == 0) {
                                duration = json.optInt("duration");
                                totalDuration = json.optInt("total_duration");
                                days = json.optInt("days");
                                // The key is read as "reword"; optString gives "" when it is
                                // absent, and updateTimeViews then leaves the tips view alone.
                                reward = json.optString("reword");
                                updateTimeViews();

                                // The share object is optional, but once present all four keys are
                                // required; getString throws JSONException if one is missing. The
                                // catch below then reports failure, although the statistics are
                                // already shown and some share fields may already be set.
                                JSONObject shareJson = json.optJSONObject("share");
                                if (shareJson != null) {
                                    link = shareJson.getString("link");
                                    title = shareJson.getString("title");
                                    imgUrl = shareJson.getString("img_url");
                                    description = shareJson.getString("description");
                                }
                                // On success the spinner stops here; every failure path stops it
                                // in onRequestFailed instead.
                                refreshLayout.setRefreshing(false);
                            } else {
                                // A non-zero error code goes through the same failure path: a
                                // toast, then the spinner stops.
                                onRequestFailed(instance, urlStr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onRequestFailed(instance, urlStr);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance what, String urlStr) {
                        showCustomToast("请求失败，请稍后再试");
                        refreshLayout.setRefreshing(false);
                    }
                }));
    }

    private void updateTimeViews() {
        todayTimeView.setText("");
        // Integer division by 60 and then plus one, so 125 gives 2 + 1 = 3 and 0 gives 1.
        todayTimeView.append(String.format("%s", duration / 60 + 1));
        // The unit suffix is appended as a smaller, lighter span after the plain number.
        SpannableString ss = new SpannableString("分钟");
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_light)), 0,
                ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        todayTimeView.append(ss);

        dayTimeView.setText("");
        dayTimeView.append(String.format("%s", days));
        ss = new SpannableString("天");
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_light)), 0,
                ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dayTimeView.append(ss);

        totalTimeView.setText("");
        totalTimeView.append(String.format("%s", totalDuration / 60 + 1));
        ss = new SpannableString("分钟");
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_light)), 0,
                ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalTimeView.append(ss);

        // The wrapped HTML is stored back into reward; each load takes reward from the response
        // again before this method runs.
        if (!TextUtils.isEmpty(reward)) {
            reward = String.format("<p style=\"text-align:center\">%s</p>", reward);
            tipsView.loadHtml(reward);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerAppReceiver in onCreate. Without it, the receiver stays registered after
        // the activity is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Weibo result codes: 0 means success and also posts the reward, 1 cancel, 2 failure, and
        // any other code shows the generic error toast.
        switch (baseResponse.errCode) {
            case 0:
                ToastUtils.showToast(context, "分享成功");
                postShareReward();
                break;
            case 1:
                ToastUtils.showToast(context, "分享取消");
                break;
            case 2:
                ToastUtils.showToast(context, "分享失败");
                break;
            default:
                ToastUtils.showToast(context, "分享错误");
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity receives a new intent, it is passed to the Weibo API so the result
        // can reach onResponse.
        shareHelper.getWeiboApi().handleWeiboResponse(intent, this);
    }

    /**
     * Sends recordId and day as a JSON body; the null context and null callback mean nothing here
     * reacts to the reply.
     */
    private void postShareReward() {
        JSONObject json = new JSONObject();
        try {
            json.put("recordId", recordId);
            json.put("day", day);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RoboSpiceManager.getInstance().startPostRequest(null,
                PFInterface.apiScheduleShareReward(), json.toString(),
                "musicCommentTag", null);
    }

    /**
     * Maps the four WeChat result actions to toasts the same way onResponse does for Weibo; only
     * success posts the reward, and other actions are ignored.
     */
    private class ScheduleStudyCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "NOTIFICATION_WX_SHARE_SUCCESS":
                    ToastUtils.showToast(context, "分享成功");
                    postShareReward();
                    break;
                case "NOTIFICATION_WX_SHARE_FAIL":
                    ToastUtils.showToast(context, "分享失败");
                    break;
                case "NOTIFICATION_WX_SHARE_CANCEL":
                    ToastUtils.showToast(context, "分享取消");
                    break;
                case "NOTIFICATION_WX_SHARE_OTHER":
                    ToastUtils.showToast(context, "分享错误");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a loading dialog on the main thread, fetches the image in the background, then shares
     * on the main thread; the single argument is the target tag and is passed through as the
     * result.
     */
    private class TaskShare extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog("请稍后...");
        }

        @Override
        protected String doInBackground(String... strings) {
            // Reload the share image only when its URL changed since the last load
            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equalsIgnoreCase("null") && !imgUrl.equals(lastImgUrl)) {
                lastImgUrl = imgUrl;

                // The old bitmap is recycled before it is replaced, so only one share image is
                // held at a time.
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.pic_load_hd)
                        .showImageOnFail(R.drawable.icon)
                        .resetViewBeforeLoading()
                        .cacheOnDisc()
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                // loadImageSync blocks until the image is loaded, which is why it runs in
                // doInBackground.
                bitmap = imageLoader.loadImageSync(lastImgUrl, options);
            }

            return strings[0];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dismissLoadingDialog();

            // The WeChat tags differ only in the first argument: false for chat and true for
            // timeline. If no image was loaded, bitmap keeps its earlier value, which can be null.
            switch (s) {
                case "WeChat":
                    shareHelper.shareToWeChat(false, link, description, title, bitmap);
                    break;
                case "Friends":
                    shareHelper.shareToWeChat(true, link, description, title, bitmap);
                    break;
                case "Sina":
                    shareHelper.shareToWeibo(link, description, title, bitmap);
                    break;
            }
        }
    }
}
