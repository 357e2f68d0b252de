/*
 * Shows one lesson album and lets the user buy it and run its training packages. loadAlbum fetches
 * the album by the "albumId" extra. bindAlbum fills the player, the slice strip, the teacher row
 * and the bottom bar, and bindCommend fills the questions, dynamics and recommendations. The same
 * load runs again on pull-to-refresh, after any successful payment, and on the pay-success and
 * login broadcasts. Buying runs requestAlbumOrder, then showPayDialog, then either a PFPayer or
 * requestPay. Training runs onStartTrain and then downloadNextTrain, with LessonDetailReceiver
 * unpacking each DownloadManager result until openPractice starts. The download chain shares
 * trainTasks, trainIndex and the size counters.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFPayer;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.model.TrainEntity;
import com.jalritec.model.UserBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.view.ListViewCanNotScroll;
import com.jalritec.view.ScrollViewInterceptScrollEvent;
import com.jalritec.widget.AppMediaPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.PFAskQuestionActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.jalritec.ychmusic.adapter.LessonQuestionAdapter;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.DynamicTopicAdapter;
import com.jalritec.ychmusic.adapter.LessonSliceAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.sina.weibo.sdk.utils.MD5;
import com.yixia.camera.demo.utils.ZipUtils;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Fields are grouped by screen region: bottom bar, top player, slices, teacher, questions,
 * dynamics, recommendations, then data, download and payment state. The receiver is registered in
 * initViews and unregistered in onDestroy.
 */
@Deprecated
public class LessonDetailActivity extends BaseActivity {
    // 底部
    private RelativeLayout bottomLayout;
    private LinearLayout buyLayout;// 购买区
    private TextView becomeVipText;// 成为会员
    private TextView buyText;// 购买
    private LinearLayout downloadLayout;// 下载区
    private TextView downloadProgressText;// 下载进度
    private ProgressBar downloadProgressBar;// 下载进度条
    private TextView startTrainText;// 立即训练
    // 顶部
    private AutoSwipeRefreshLayout refreshLayout;
    private ScrollViewInterceptScrollEvent scrollView;
    private AppMediaPlayer mediaPlayer;
    // 片段
    private LinearLayout sliceLayout;// 整个片段区
    private TextView sliceTitleText;// 片段标题
    private RecyclerView sliceRecyclerView;
    // 老师
    private SimpleDraweeView avatarView;
    private SimpleDraweeView verifiedView;
    private TextView nameText;
    private ImageView followImage;// 关注按钮
    // 提问
    private ListViewCanNotScroll questionListView;
    private RelativeLayout askQuestionLayout;
    // 动态广场
    private RecyclerView dynamicRecyclerView;
    // 推荐
    private View recommendDivider;
    private RecyclerView recommendRecyclerView;
    // 数据
    private PFShare shareHelper;
    /**
     * Handles the pay-success, login and download-complete broadcasts for as long as the activity
     * lives.
     */
    private LessonDetailReceiver receiver;
    /**
     * Read once from the intent with 0 as the default, and sent with the album, question, dynamic,
     * order and practice requests.
     */
    private Long albumId;
    private AccountInfoManager accountManager;
    /**
     * Stays null until the first successful load. onStartTrain, onTeacherInfo and onAskQuestion
     * check for null before they use it.
     */
    private AlbumBean album;
    private CommendBean commend;// 提问+动态+推荐
    /**
     * This same list object is held by sliceAdapter, so bindAlbum clears and refills it in place
     * and never replaces it.
     */
    private ArrayList<LessonSliceEntity> slices;
    /**
     * The subset of slices whose getTraining() is non-null. It is rebuilt on every bind, decides
     * whether the bottom bar shows, and is passed to the practice screen.
     */
    private ArrayList<LessonSliceEntity> practiceSlices;// 有练习的片段列表
    private LessonSliceAdapter sliceAdapter;
    /**
     * Held by questionAdapter, so bindCommend refills it in place.
     */
    private List<QuestionBean> questions;
    private LessonQuestionAdapter questionAdapter;
    private DynamicTopicAdapter dynamicAdapter;
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;
    // 下载
    private File trainZipDir;
    /**
     * Unpacked packages live here, under the internal files "train" folder, one subfolder per MD5
     * of the resource URL.
     */
    private File trainDir;
    /**
     * Packages whose unpacked folder is missing on disk. collectTrainTasks fills it,
     * downloadNextTrain and the receiver walk it by trainIndex, and it is cleared once every entry
     * is unpacked.
     */
    private List<TrainEntity> trainTasks;
    // 支付
    private AlertDialog payDialog;
    /**
     * Set by showPayDialog before the dialog is built, because PayAdapter and the row click
     * handler read payOptions from it.
     */
    private PFGoodsBuyActivity.Options buyOptions;
    /**
     * The order id returned in albumTrade. It goes into each tradeBean and into the requestPay
     * body.
     */
    private String tradeId;
    private PFInsertCoinActivity.Bean tradeBean;

    /**
     * Index of the next package to fetch. Every entry before it has already been unpacked.
     */
    private int trainIndex;
    /**
     * Sum of getRes_size over all pending packages, used for the megabyte text and the percentage
     * on the progress bar.
     */
    private long totalTrainSize;
    private long downloadedTrainSize;
    /**
     * The id returned by the last enqueue. The receiver compares against it so that other apps' or
     * older downloads are ignored.
     */
    private long downloadId;
    /**
     * Computed in bindAlbum. It picks between the buy buttons and the training button, and picks
     * the slice-detail mode.
     */
    private boolean unlocked;// 是否有购买权
    /**
     * A 16:9 box across the screen width. A 1080 px wide screen gives 1080 * 9 / 16 = 607 px,
     * because integer division drops the half.
     */
    private int playerHeight;

    /**
     * One listener serves both external payer kinds. Its success path does the same as the
     * balance-payment success in requestPay.
     */
    private PFPayer.PayerListener payerListener = new PFPayer.PayerListener() {
        @Override
        public void onPayFailed(PFPayer payer, Error error) {
            showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
        }

        @Override
        public void onPaySeccuss(PFPayer payer) {
            // Refreshes the cached VIP and balance properties, which the unlock check and the
            // balance row read.
            AccountInfoManager.sharedManager().reloadUserProperty();

            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
            }
            showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                @Override
                public void onClick(View v) {
                    // Reloading rebinds the album so the new purchased flag switches the bottom
                    // bar from buying to training.
                    loadAlbum();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_lesson_detail);

        initViews();
        // initEvents runs after initViews because it attaches listeners to sliceAdapter and
        // mediaPlayer, which initViews creates or looks up.
        initEvents();
    }

    @Override
    protected void initViews() {
        // 底部
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        buyLayout = (LinearLayout) findViewById(R.id.ll_buy);
        becomeVipText = (TextView) findViewById(R.id.tv_become_vip);
        buyText = (TextView) findViewById(R.id.tv_buy);
        downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        downloadProgressText = (TextView) findViewById(R.id.tv_download_progress);
        downloadProgressBar = (ProgressBar) findViewById(R.id.pb_download);
        startTrainText = (TextView) findViewById(R.id.tv_start_train);
        // 顶部
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        scrollView = (ScrollViewInterceptScrollEvent) findViewById(R.id.sv_content);
        mediaPlayer = (AppMediaPlayer) findViewById(R.id.mp_content);
        // 片段
        sliceLayout = (LinearLayout) findViewById(R.id.ll_slice);
        sliceTitleText = (TextView) findViewById(R.id.tv_slice);
        sliceRecyclerView = (RecyclerView) findViewById(R.id.rv_slice);
        // 老师
        avatarView = (SimpleDraweeView) findViewById(R.id.dv_avatar);
        verifiedView = (SimpleDraweeView) findViewById(R.id.dv_verified);
        nameText = (TextView) findViewById(R.id.tv_name);
        followImage = (ImageView) findViewById(R.id.iv_follow);
        // 提问
        questionListView = (ListViewCanNotScroll) findViewById(R.id.lv_question);
        askQuestionLayout = (RelativeLayout) findViewById(R.id.rl_ask_question);
        // 动态广场
        dynamicRecyclerView = (RecyclerView) findViewById(R.id.rv_dynamic);
        // 推荐
        recommendDivider = findViewById(R.id.v_recommend_divide);
        recommendRecyclerView = (RecyclerView) findViewById(R.id.rv_recommend_content);
        // 数据
        shareHelper = new PFShare(this);
        // The filter takes three actions: the system download-complete broadcast plus two
        // app-defined action strings for pay success and login.
        receiver = new LessonDetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction("wechat_pay_success");
        filter.addAction("NOTIFICATION_USER_LOG_IN");
        registerReceiver(receiver, filter);
        trainTasks = new ArrayList<>();

        accountManager = AccountInfoManager.sharedManager();
        // With no extra, albumId is 0 and the album URL is built with that value.
        albumId = getIntent().getLongExtra("albumId", 0L);

        trainZipDir = getExternalFilesDir("train");
        trainDir = new File(String.format("%s/%s", context.getFilesDir().getAbsoluteFile(),
                "train"));

        // Fixes the player's height before any media is bound, so the page layout below it does
        // not jump on load.
        playerHeight = DensityUtils.getScreenWidth(context) * 9 / 16;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, playerHeight);
        mediaPlayer.setLayoutParams(layoutParams);

        slices = new ArrayList<>();
        practiceSlices = new ArrayList<>();
        // The adapter is handed the list that bindAlbum refills later, so notifyDataSetChanged
        // alone refreshes the strip.
        sliceAdapter = new LessonSliceAdapter(context, slices);
        // Slices scroll sideways in one row.
        sliceRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        sliceRecyclerView.setHasFixedSize(true);
        sliceRecyclerView.setAdapter(sliceAdapter);

        questions = new ArrayList<>();
        questionAdapter = new LessonQuestionAdapter(context, questions);
        questionListView.setAdapter(questionAdapter);

        // Starts with no data. bindCommend supplies the actions later through setData.
        dynamicAdapter = new DynamicTopicAdapter(context, null, false);
        dynamicRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        dynamicRecyclerView.setHasFixedSize(true);
        dynamicRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.rgb_240_240_240)
                .build());
        dynamicRecyclerView.setAdapter(dynamicAdapter);

        // SectionListHelper builds the adapter, its click listener and a grid layout manager. The
        // listener and the manager both need the adapter, so it is created first.
        recommendAdapter = SectionListHelper.createSectionAdapter(context);
        recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(context, recommendAdapter));
        recommendRecyclerView.setLayoutManager(SectionListHelper.createGridLayoutManager(context, recommendAdapter));
        recommendRecyclerView.setHasFixedSize(true);
        recommendRecyclerView.setAdapter(recommendAdapter);

        // The first load runs here, after all adapters exist, because its callbacks bind into
        // them.
        loadAlbum();
    }

    @Override
    protected void initEvents() {
        // loadAlbum stops the spinner in both its success and failure callbacks, so nothing here
        // needs to reset it.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAlbum();
            }
        });
        sliceAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View v, int position) {
                // Ignores positions outside the current list, such as a tap arriving while the
                // list is being refilled.
                if (position >= 0 && position < slices.size()) {
                    LessonSliceEntity track = slices.get(position);

                    // An empty or non-positive purchased value sends the user into the purchase
                    // flow instead of opening the slice.
                    if (TextUtils.isEmpty(track.getPurchased())
                            || Integer.valueOf(track.getPurchased()) <= 0) {
                        onBuy(null);
                    }
                    else {
                        Intent intent = new Intent(context, LessonSliceDetailActivity.class);
                        // The whole list and the tapped position are both passed to the slice
                        // detail screen.
                        intent.putExtra("datas", slices);
                        intent.putExtra("position", position);

                        if (unlocked) {
                            // TRAIN_INIT is chosen only when the album is unlocked, no package is
                            // pending, and collectTrainTasks has set the album package's unpack
                            // folder. That folder is set only on the unlocked path. Every other
                            // case opens the slice in SCAN mode.
                            if (trainTasks.size() == 0 && album.training_app != null && album.training_app.getUnzipFile() != null) {
                                intent.putExtra("type", LessonSliceDetailActivity.Type.TRAIN_INIT);
                                intent.putExtra(
                                        "htmlPath",
                                        String.format("%s/index.html",
                                                album.training_app.getUnzipFile().getAbsolutePath()));
                                intent.putExtra("albumId", albumId);
                                intent.putExtra("albumTitle", album.title);
                            }
                            else {
                                intent.putExtra("type", LessonSliceDetailActivity.Type.SCAN);
                                intent.putExtra("albumId", albumId);
                            }
                        }
                        else {
                            intent.putExtra("type", LessonSliceDetailActivity.Type.SCAN);
                            intent.putExtra("albumId", albumId);
                        }

                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {}
        });
        questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against positions that do not map to a loaded question.
                if(position >= 0 && position < questions.size()) {
                    startActivity(QuestionAnswerActivity.createIntent(context, questions.get(position).id));
                }
            }
        });
        mediaPlayer.setAppMediaPlayerListener(new AppMediaPlayer.AppMediaPlayerListener() {
            @Override
            public void onLeft() {
                onBackPressed();
            }

            @Override
            public void onRight() {
                // Shares the album's share_link through PFShare when the player's right button is
                // pressed.
                shareHelper.share(album.share_link);
            }

            @Override public void onPrepared() {}
            @Override public void onComplete() {}
            @Override public void onUnlockDescription() {}
            @Override public void onUnlockWork() {}
            @Override public void onUnlockAlbum() {}
        });
    }

    @Override
    public void onBackPressed() {
        // Only when the video library does not handle back itself is our player paused and the
        // activity closed.
        if (!JCVideoPlayer.backPress()) {
            mediaPlayer.pause();
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Releases every library video player whenever the screen leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initViews.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void onBecomeVip(View v) {
        CommonUtils2.openVipInfo(context);
    }

    /** 报名 **/
    public void onBuy(View v) {
        // Guests are sent to phone login, and only logged-in users reach the order request.
        if(accountManager.isUserLogined()) {
            requestAlbumOrder();
        }
        else {
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
        }
    }

    public void onDownload(View v) {
    }

    public void onStartTrain(View v) {// 有待下载的训练包时先下载，否则打开训练
        // Pending packages start the download chain. With nothing pending and the album loaded,
        // practice opens directly.
        if (trainTasks.size() > 0) {
            startTrainText.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
            // The long byte count is divided by 1024 as an integer first, then by 1024f. For
            // example, 5,000,000 bytes becomes 4882, then 4.7676, shown as "4.77M".
            downloadProgressText.setText(String.format("下载中 0M/%.2fM", totalTrainSize / 1024 / 1024f));
            // The counters are reset so that the progress shown counts only this run.
            trainIndex = 0;
            downloadedTrainSize = 0L;

            downloadNextTrain();
        }
        else if (album != null) {
            openPractice();
        }
    }

    public void openPractice() {
        // Skips starting practice if the activity is closing, or if no album package has been
        // given an unpack folder.
        if (!isFinishing() && album.training_app != null && album.training_app.getUnzipFile() != null) {
            Gson gson = new Gson();
            // Gson needs the TypeToken to serialize the generic list of slices as a JSON array.
            String trackData = gson.toJson(practiceSlices, new TypeToken<List<LessonSliceEntity>>() {}.getType());
            // The practice page is the index.html inside the album package's unpacked folder.
            String trainUrl = String.format("%s/index.html",
                    album.training_app.getUnzipFile().getAbsolutePath());

            Intent intent = PracticeWebActivity.createIntent(context, albumId, album.title, practiceSlices, trainUrl,
                    trackData, 0);
            startActivity(intent);
        }
    }

    public void onTeacherInfo(View v) {
        if (album != null) {
            // user_id is stored as a string and converted to an int for the profile intent.
            startActivity(PersonalInfoActivity.buildIntent(context, Integer.valueOf(album.user_id),
                    album.user.nickname));
        }
    }

    /** 关注 **/
    public void onFollow(View v) {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
            // Returns early, so no follow request is sent for a guest.
            return;
        }

        // Follows only when the album names a teacher id. The loading dialog is shown inside this
        // check so that it is always paired with a request.
        if (!TextUtils.isEmpty(album.user_id)) {
            showLoadingDialog("关注中，请稍后");

            String url = PFInterface.friendshipFollowUrl();
            JSONObject object = new JSONObject();

            try {
                object.put("userId", accountManager.loginUserId());
                object.put("toUserId", album.user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url,
                    object.toString(), "acceptRequestTag", new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance instance, String responseStr,
                                String urlStr) {
                            dismissLoadingDialog();

                            try {
                                JSONObject object = new JSONObject(responseStr);

                                // The response must carry errorCode 0, and the instance tag must
                                // match the tag this request was sent with.
                                if (object.optInt("errorCode") == 0
                                        && instance.getTag()
                                        .equalsIgnoreCase("acceptRequestTag")) {
                                    showCustomToast("关注成功");

                                    Gson gson = new Gson();
                                    // The friendship returned by the follow call replaces the one
                                    // loaded with the album, so the button reflects the new state.
                                    album.user.friendship = gson.fromJson(object.optString("friendship"),
                                                    UserBean.Friendship.class);
                                    int followState = 0, blackState = 0;

                                    if (album.user.friendship != null) {
                                        followState = album.user.friendship.getFollowState();
                                        blackState = album.user.friendship.getBlackState();
                                    }

                                    // Same self test as in bindAlbum: the logged-in id equals the
                                    // album's user_id, so the follow button logic can treat one's
                                    // own album differently.
                                    boolean isSelf = accountManager.isUserLogined() && !TextUtils.isEmpty(album.user_id) && accountManager.loginUserId() == Integer.parseInt(album.user_id);

                                    CommonUtils2.setViewVisibility(followImage, blackState, followState, isSelf);

                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A non-zero error code and a parse error both end here, so the user
                            // sees a single failure toast for either.
                            onRequestFailed(instance, urlStr);
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                            dismissLoadingDialog();
                            showCustomToast("关注失败，请检查网络");
                        }
                    }));
        }
    }

    /** 跳转到题目列表 **/
    public void onQuestionTitle(View v) {
        Intent intent = new Intent(context, LessonQuestionActivity.class);
        intent.putExtra("albumId", albumId);
        startActivity(intent);
    }

    /** 提问 **/
    public void onAskQuestion(View v) {
        if (accountManager.isUserLogined()) {
            if (album != null) {
                startActivity(PFAskQuestionActivity.createIntentWithAlbum(context, Integer.valueOf(album.user_id), albumId));
            }
        }
        else {
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
        }
    }

    /** 跳转到动态列表 **/
    public void onDynamicTitle(View v) {
        startActivity(LessonDynamicActivity.newIntent(context, albumId));
    }

    private void loadAlbum() {
        // Puts the player into its loading state before the request starts.
        mediaPlayer.showLoading(false);// 开始载入
        String url = PFInterface.albumV2Url(albumId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,
                72, "freshRequestTag", 0,
                new RoboSpiceInterface() {

                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr,
                            String urlStr) {
                        try {
                            JSONObject object = new JSONObject(responseStr);

                            // Binds only on errorCode 0 with the matching tag. Otherwise the
                            // response is dropped and only the spinner stops.
                            if (object.optInt("errorCode") == 0
                                    && instance.getTag().equalsIgnoreCase(
                                            "freshRequestTag")) {
                                Gson gson = new Gson();

                                // album is assigned inside the condition, so bindAlbum runs only
                                // when the key exists and parses to an object. commend is handled
                                // separately, so either part can update without the other.
                                if (!object.isNull("album")
                                        && (album = gson.fromJson(object.optString("album"),
                                                AlbumBean.class)) != null) {
                                    bindAlbum();
                                }

                                if (!object.isNull("commend")
                                        && (commend = gson.fromJson(object.optString("commend"),
                                                CommendBean.class)) != null) {
                                    bindCommend();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        showCustomToast("刷新失败，请检查网络");
                        refreshLayout.setRefreshing(false);
                    }
                }));
    }

    private void bindAlbum() {
        // 播放器，必须处于解锁状态
        MediaDataEntity entity = new MediaDataEntity();
        // Media is picked in priority order: m3u8 video, then normal video, then normal audio,
        // else none. An album with only a_normal set binds the audio URL with a null video URL.
        entity.setMode(MediaDataEntity.Mode.LESSON);
        entity.setUnLocked(true);
        entity.setShareLink(album.share_link);
        entity.setTitle(album.title);
        entity.setDifficulty(album.difficulty);
        entity.setJoinNum(album.join_num);
        entity.setCoverUrl(PFInterface.attachmentDownloadUrl(album.cover));
        if (!TextUtils.isEmpty(album.v_m3u8)) {
            entity.setVideoUrl(album.v_m3u8);
            entity.setAudioUrl(null);
        }
        else if (!TextUtils.isEmpty(album.v_normal)) {
            entity.setVideoUrl(album.v_normal);
            entity.setAudioUrl(null);
        }
        else if (!TextUtils.isEmpty(album.a_normal)) {
            entity.setVideoUrl(null);
            entity.setAudioUrl(album.a_normal);
        }
        else {
            entity.setVideoUrl(null);
            entity.setAudioUrl(null);
        }
        mediaPlayer.bindMedia(entity);

        // 片段
        if (album.slices != null && album.slices.size() > 0) {
            sliceLayout.setVisibility(View.VISIBLE);
            slices.clear();
            practiceSlices.clear();
            slices.addAll(album.slices);
            for (LessonSliceEntity track : slices) {
                if (track.getTraining() != null) {
                    practiceSlices.add(track);
                }
            }
            // The bottom bar, which holds the buy and train controls, shows only when at least one
            // slice has training. The buy and train settings below still apply inside it either
            // way.
            bottomLayout.setVisibility(practiceSlices.size() > 0 ? View.VISIBLE : View.GONE);
            sliceAdapter.notifyDataSetChanged();
            // The title shows the total slice count, not the count of slices with practice.
            sliceTitleText.setText(String.format("片段练习（共%s个）", slices.size()));
        }
        else {
            sliceLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }

        // 老师
        DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(album.user.portrait), "&size=100x"), avatarView, new ResizeOptions(100, 100));
        // Only the first medal's icon is shown as the verified badge.
        if (album.user.medals != null && album.user.medals.size() > 0) {
            verifiedView.setVisibility(View.VISIBLE);
            DraweeLoader.loadImage(String.format("%s%s", album.user.medals.get(0).getIcon_url(), "&size=100x"), verifiedView, new ResizeOptions(100, 100));
        }
        else {
            verifiedView.setVisibility(View.GONE);
        }
        nameText.setText(album.user.nickname);
        // Missing friendship data counts as state 0 for both follow and black. CommonUtils2 then
        // decides the follow button from the two states and the self flag.
        int followState = 0, blackState = 0;
        if (album.user.friendship != null) {
            followState = album.user.friendship.getFollowState();
            blackState = album.user.friendship.getBlackState();
        }
        boolean isSelf = accountManager.isUserLogined() && !TextUtils.isEmpty(album.user_id) && accountManager.loginUserId() == Integer.parseInt(album.user_id);
        CommonUtils2.setViewVisibility(followImage, blackState, followState, isSelf);

        // 提问
        if (album.user.teacher != null && !isSelf && !TextUtils.isEmpty(album.user.teacher.q_enable) && Integer.parseInt(album.user.teacher.q_enable) > 0) {
            askQuestionLayout.setVisibility(View.VISIBLE);
        }
        else {
            askQuestionLayout.setVisibility(View.GONE);
        }

        // 底部购买按钮区
        float price = 0;
        // An empty price stays 0, and a price of 0 or less makes the album unlocked on its own.
        if (!TextUtils.isEmpty(album.price)) {
            price = Float.parseFloat(album.price);
        }

        // Only the value "1", in any letter case, marks an album as free for members.
        boolean vipFree = !TextUtils.isEmpty(album.vip_free) && album.vip_free.equalsIgnoreCase("1");

        // 是否购买
        boolean purchased = !TextUtils.isEmpty(album.purchased) && Integer.valueOf(album.purchased) > 0;

        // Any one condition unlocks the album. For example, with price "12", vip_free "1", no
        // purchase and a VIP viewer, the last condition makes unlocked true.
        unlocked = purchased
                || price <= 0
                || Integer.parseInt(album.user_id) == accountManager.loginUserId()
                || (vipFree && (accountManager.isVip() || accountManager.userPropertySuperVip() == 1));

        if (unlocked) {// 如果有购买权，则没有购买按钮，显示应用训练按钮；如果没有购买权，则显示购买按钮，不显示立即训练按钮
            buyLayout.setVisibility(View.GONE);
            startTrainText.setVisibility(View.VISIBLE);
            // Packages are gathered only for unlocked albums, so the unpack paths used by
            // openPractice and the slice click exist only on this path.
            collectTrainTasks();
            if (trainTasks.size() > 0) {
                // The download icon on the train button shows that at least one package still has
                // to be fetched.
                startTrainText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_lesson_download, 0);
            }
            else {
                startTrainText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        else {
            buyLayout.setVisibility(View.VISIBLE);
            startTrainText.setVisibility(View.GONE);

            // 折扣
            float discount = -1;
            // The default of -1 means no discount. The discount is used only when it lies strictly
            // between 0 and 1.
            if (!TextUtils.isEmpty(album.vip_discount)) {
                discount = Float.parseFloat(album.vip_discount);
            }

            // Member-free albums always offer the become-member link next to the price.
            if (vipFree) {// 会员免费
                becomeVipText.setVisibility(View.VISIBLE);
                buyText.setText(String.format("解锁 ¥%.2f/会员免费", price));
            }
            else if (discount > 0 && discount < 1) {// 折扣
                if (accountManager.isVip()) {
                    becomeVipText.setVisibility(View.GONE);
                }
                else {
                    becomeVipText.setVisibility(View.VISIBLE);
                }
                buyText.setText(String.format("解锁 ¥%.2f/会员¥%.2f", price, price * discount));
            }
            else {
                becomeVipText.setVisibility(View.GONE);
                buyText.setText(String.format("解锁 ¥%.2f", price));
            }
        }
    }

    /** 收集本地尚未解压的训练包，作为待下载任务 **/
    private void collectTrainTasks() {
        // The list and all counters are cleared first, so each bind rebuilds the pending set from
        // what is actually on disk.
        trainTasks.clear();
        totalTrainSize = 0L;
        trainIndex = 0;
        downloadedTrainSize = 0L;

        if (album.training_app != null && !TextUtils.isEmpty(album.training_app.getRes_url())) {
            // Naming both paths by the MD5 of the URL maps the same URL to the same folder and zip
            // on every run, so packages already unpacked are skipped.
            String hash = MD5.hexdigest(album.training_app.getRes_url());
            album.training_app.setUnzipFile(new File(String.format("%s/%s", trainDir, hash)));
            album.training_app.setZipFile(new File(String.format("%s/%s.zip", trainZipDir, hash)));
            // Only a missing unpack folder makes a task. A leftover zip is not checked here,
            // because downloadNextTrain unpacks it without downloading again.
            if (!album.training_app.getUnzipFile().exists()) {
                trainTasks.add(album.training_app);
                totalTrainSize += album.training_app.getRes_size();
            }
        }

        if (album.slices != null && album.slices.size() > 0) {
            for (LessonSliceEntity track : album.slices) {
                if (track.getTraining() != null
                        && !TextUtils.isEmpty(track.getTraining().getRes_url())) {
                    String hash = MD5.hexdigest(track.getTraining().getRes_url());
                    track.getTraining().setUnzipFile(new File(String.format("%s/%s", trainDir, hash)));
                    // Every slice with training gets its directory set to the unpack path, whether
                    // or not its package is still pending.
                    track.setDir(track.getTraining().getUnzipFile().getAbsolutePath());
                    track.getTraining().setZipFile(
                            new File(String.format("%s/%s.zip", trainZipDir, hash)));
                    // Each pending slice package adds its own size to the total used for progress.
                    if (!track.getTraining().getUnzipFile().exists()) {
                        trainTasks.add(track.getTraining());
                        totalTrainSize += track.getTraining().getRes_size();
                    }
                }
            }
        }
    }

    /**
     * Each of the three sections is shown and filled when its list is non-empty and hidden
     * otherwise, independently of the others.
     */
    private void bindCommend() {
        // 提问
        if (commend.questions != null && commend.questions.size() > 0) {
            questionListView.setVisibility(View.VISIBLE);
            questions.clear();
            // The list is refilled in place because questionAdapter holds this same list.
            questions.addAll(commend.questions);
            questionAdapter.notifyDataSetChanged();
        }
        else {
            questionListView.setVisibility(View.GONE);
        }

        // 动态广场
        if (commend.actions != null && commend.actions.size() > 0) {
            // The dynamics title view is looked up by id on each bind and toggled together with
            // its list.
            findViewById(R.id.rl_dynamic_title).setVisibility(View.VISIBLE);
            dynamicRecyclerView.setVisibility(View.VISIBLE);
            dynamicAdapter.setData(commend.actions);
        }
        else {
            findViewById(R.id.rl_dynamic_title).setVisibility(View.GONE);
            dynamicRecyclerView.setVisibility(View.GONE);
        }

        // 推荐
        if (commend.datas != null && commend.datas.size() > 0) {
            recommendDivider.setVisibility(View.VISIBLE);
            recommendRecyclerView.setVisibility(View.VISIBLE);
            // The recommendation data is copied into a fresh ArrayList, then turned into section
            // rows by SectionListHelper.
            ArrayList<SectionBean> sections = new ArrayList<>();
            sections.addAll(commend.datas);

            recommendAdapter.setData(SectionListHelper.buildSections(context, sections, true));
        }
        else {
            recommendRecyclerView.setVisibility(View.GONE);
            recommendDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Processes trainTasks one at a time from trainIndex. A zip already on disk is unpacked and
     * the method calls itself for the next task. Otherwise a download is queued, and the receiver
     * continues the chain when it finishes. After the last task, practice opens.
     */
    private void downloadNextTrain() {
        if (trainIndex >= trainTasks.size()) {
            // Clearing the tasks resets the train button to the no-download state, and a later tap
            // opens practice directly.
            trainTasks.clear();
            downloadLayout.setVisibility(View.GONE);
            startTrainText.setVisibility(View.VISIBLE);
            startTrainText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            openPractice();
        }
        else {
            TrainEntity task = trainTasks.get(trainIndex);
            // A zip left over from an earlier run is unpacked straight away instead of being
            // downloaded again.
            if (task.getZipFile().exists()) {
                try {
                    // The old unpack folder is removed first so that files from an earlier partial
                    // unpack do not mix with the new contents.
                    FileUtils2.deleteFile(task.getUnzipFile(), true);
                    ZipUtils.UnZipFolder(task.getZipFile().getAbsolutePath(), task.getUnzipFile().getAbsolutePath());
                    // The zip is deleted once unpacked. The unpack folder alone now marks the
                    // package as done.
                    FileUtils2.deleteFile(task.getZipFile(), false);

                    ++trainIndex;
                    downloadedTrainSize += task.getRes_size();
                    downloadProgressText.setText(String.format("下载中 %.2fM/%.2fM", downloadedTrainSize / 1024 / 1024f, totalTrainSize / 1024 / 1024f));
                    // The zero check avoids division by zero when every size is 0. For example,
                    // 2,621,440 of 10,485,760 bytes gives 25 percent.
                    downloadProgressBar.setProgress(totalTrainSize == 0 ? 0 : (int) (downloadedTrainSize * 100 / totalTrainSize));
                    downloadNextTrain();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a failed unpack, both the zip and the folder are removed, and control
                    // falls through to a fresh download.
                    FileUtils2.deleteFile(task.getZipFile(), false);
                    FileUtils2.deleteFile(task.getUnzipFile(), true);
                }
            }

            DownloadManager downloadMgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.getRes_url()));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // This destination is trainZipDir with the same MD5 name, so the finished file is
            // exactly task.getZipFile().
            request.setDestinationInExternalFilesDir(context, "train", String.format("%s.zip", MD5.hexdigest(task.getRes_url())));
            request.setMimeType("application/zip");

            // The download runs in the system service. Completion comes back through
            // LessonDetailReceiver, matched by this id.
            downloadId = downloadMgr.enqueue(request);

        }
    }

    /**
     * Asks the server for an album order. A success with options opens the payment dialog, and
     * every other outcome shows an unlock-failed toast.
     */
    public void requestAlbumOrder() {

        showLoadingDialog("请稍后...");

        // 构造请求体
        JSONObject param = new JSONObject();
        try {
            param.put("userId", AccountInfoManager.sharedManager().loginUserId());
            param.put("albumId", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = PFInterface.albumOrderUrl();
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, param.toString(), "albumTradeTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String tag, String content) {
                dismissLoadingDialog();
                try {
                    JSONObject object = new JSONObject(tag);
                    // getInt throws when errorCode is absent. That lands in the catch and ends in
                    // the failure toast.
                    if (object.getInt("errorCode") == 0) {
                        Gson gson = new Gson();

                        if (!object.isNull("options")) {
                            PFGoodsBuyActivity.Options option = gson.fromJson(object.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                            }.getType());

                            // Without albumTrade, showPayDialog receives null options and shows
                            // its "payment methods unavailable" error.
                            if (!object.isNull("albumTrade")) {
                                String id = ((QuestionTradeBean) gson.fromJson(object.optJSONObject("albumTrade").toString(), new TypeToken<QuestionTradeBean>() {
                                }.getType())).id;

                                showPayDialog(option, id);

                            } else {
                                showPayDialog(null, null);
                            }
                            return;


                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a non-zero error code, missing options or any parse error.
                showCustomToast("解锁失败");
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String content) {
                dismissLoadingDialog();
                showCustomToast("解锁失败");
            }
        }));
    }

    /**
     * Stores the options and order id in fields, then builds a new dialog that lists the payment
     * channels. Tapping a channel starts the matching payer, or pays from the balance through
     * requestPay.
     */
    public void showPayDialog(PFGoodsBuyActivity.Options options, String orderId) {

        // Null options mean there is no channel to offer, so an error dialog replaces the payment
        // dialog.
        if (options == null) {
            dismissLoadingDialog();
            showAlertDialog("错误", "支付方式获取失败");
            return;
        }

        // These must be set before PayAdapter is created, because its count and rows read
        // buyOptions.
        buyOptions = options;
        tradeId = orderId;
        payDialog = new AlertDialog.Builder(context).create();
        View dialogContent = LayoutInflater.from(this).inflate(R.layout.layout_question_pay, null);
        payDialog.setView(dialogContent);

        HtmlView payTips = (HtmlView) dialogContent.findViewById(R.id.pay_tips);
        if (!TextUtils.isEmpty(buyOptions.payTips)) {
            // payTips arrives HTML-escaped. It is unescaped and wrapped in a div before HtmlView
            // renders it.
            final String injectHTML = "<div>" + StringEscapeUtils.unescapeHtml4(buyOptions.payTips) + "</div>";
            payTips.loadHtml(injectHTML);
            payTips.setVisibility(View.VISIBLE);
        } else {
            payTips.setVisibility(View.GONE);
        }

        PayAdapter adapter = new PayAdapter();
        ListView listView = (ListView) dialogContent.findViewById(R.id.pay_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes buyOptions.payOptions directly, matching the order in
                // which PayAdapter draws the rows.
                PFGoodsBuyActivity.PayOptions payOptions = buyOptions.payOptions.get(position);
                // A new bean is made on each tap and carries only the order id to the payer.
                tradeBean = new PFInsertCoinActivity.Bean();
                tradeBean.id = tradeId;

                // The "alipay" and "wxpay" channels hand off to their PFPayer classes with the
                // shared payerListener. "CASH_RMB" pays from the account balance through
                // requestPay.
                if (payOptions.pay_channel.equals("alipay")) {
                    String aliPayUrl = PFInterface.albumPayAlipayUrl();
                    PFPayer payer = new PFPayer.PFPayerTradeAlipay(LessonDetailActivity.this, tradeBean, aliPayUrl);
                    payer.setListener(payerListener);
                    payer.startPay();
                } else if (payOptions.pay_channel.equals("wxpay")) {
                    String wxPayUrl = PFInterface.albumPayWechatUrl();
                    PFPayer payer = new PFPayer.PFPayerTradeWeichat(LessonDetailActivity.this, tradeBean, wxPayUrl);
                    payer.setListener(payerListener);
                    payer.startPay();
                } else if (payOptions.pay_channel.equals("CASH_RMB")) {
                    try {
                        requestPay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        payDialog.show();
        // The list height is fitted after the dialog is shown, so the height is set on a list that
        // is already in a showing dialog.
        CommonUtils2.fitListViewHeight(listView);
    }

    /**
     * Pays the stored order from the account balance. Success refreshes the user properties,
     * closes the payment dialog and reloads the album once the confirmation is dismissed.
     */
    private void requestPay() throws JSONException {
        showLoadingDialog("提交中，请稍后...");
        String url = PFInterface.albumPayUrl();

        JSONObject object = new JSONObject();
        // The order id comes from the tradeId saved by showPayDialog.
        object.put("id", tradeId);

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "albumPayTag", new RoboSpiceInterface() {

            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String tag, String content) {
                dismissLoadingDialog();
                AccountInfoManager.sharedManager().reloadUserProperty();

                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                }
                showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                    @Override
                    public void onClick(View v) {
                        loadAlbum();
                    }
                });
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String errorMessage) {
                dismissLoadingDialog();
                showCustomToast("支付失败");
            }
        }));
    }

    /**
     * Draws one row per entry of buyOptions.payOptions, showing an icon and a title. getItem and
     * getItemId are placeholders, because the click handler reads the options by position itself.
     */
    private class PayAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return buyOptions.payOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Only a missing row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_question_pay,  null);
            }

            InstrumentedDraweeView icon = (InstrumentedDraweeView) convertView.findViewById(R.id.pay_icon);
            TextView title = (TextView) convertView.findViewById(R.id.pay_name);

            PFGoodsBuyActivity.PayOptions options = buyOptions.payOptions.get(position);
            int iconSize = (int) getResources().getDimension(R.dimen.dp_20);
            // The option's icon is treated as a numeric attachment id and requested as a square of
            // the dp_20 dimension.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(options.icon), new PFInterface.Size(iconSize, iconSize)))).build();
            // Passing the old controller lets Fresco reuse it when the row is recycled.
            icon.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(icon.getController()).setControllerListener(icon.getListener()).setAutoPlayAnimations(true).build());
            title.setText(options.title);

            // A balance option with an empty title shows the current balance instead.
            if (options.pay_channel.equals("CASH_RMB") && options.title.length() <= 0) {
                title.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
            }

            return convertView;
        }
    }

    /**
     * Reacts to the three registered actions: pay success closes the dialog and reloads, login
     * reloads, and download completion unpacks the current package and continues the chain.
     */
    private class LessonDetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "wechat_pay_success":
                    if (payDialog != null && payDialog.isShowing()) {
                        payDialog.dismiss();
                    }

                    loadAlbum();
                    break;
                // A login can change the purchase, VIP and follow state, so the album is loaded
                // again.
                case "NOTIFICATION_USER_LOG_IN":
                    loadAlbum();
                    break;
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // The default of -1 is used when the broadcast carries no download id.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Acts only on our latest download, and only while a task remains at
                    // trainIndex.
                    if (downloadId == id && trainIndex < trainTasks.size()) {
                        TrainEntity task = trainTasks.get(trainIndex);
                        try {
                            // Same unpack steps as the leftover-zip branch in downloadNextTrain:
                            // clear the folder, unpack, delete the zip, then advance the progress.
                            FileUtils2.deleteFile(task.getUnzipFile(), true);
                            ZipUtils.UnZipFolder(task.getZipFile().getAbsolutePath(), task.getUnzipFile().getAbsolutePath());
                            FileUtils2.deleteFile(task.getZipFile(), false);
                            ++trainIndex;
                            downloadedTrainSize += task.getRes_size();
                            downloadProgressText.setText(String.format("下载中 %.2fM/%.2fM", downloadedTrainSize / 1024 / 1024f,
                                    totalTrainSize / 1024 / 1024f));
                            downloadProgressBar.setProgress(totalTrainSize == 0 ? 0 : (int) (downloadedTrainSize * 100 / totalTrainSize));
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileUtils2.deleteFile(task.getZipFile(), false);
                            FileUtils2.deleteFile(task.getUnzipFile(), true);
                            // A failed download leaves nothing to unzip; queuing it again would
                            // repeat forever, so the user is told and may start again.
                            downloadLayout.setVisibility(View.GONE);
                            startTrainText.setVisibility(View.VISIBLE);
                            showCustomToast("下载失败");
                            break;
                        }

                        // Continues with the next package, or opens practice when this was the
                        // last one.
                        downloadNextTrain();
                    }
                    break;
            }
        }
    }

}
