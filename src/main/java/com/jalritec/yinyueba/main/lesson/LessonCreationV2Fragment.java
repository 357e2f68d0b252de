/*
 * Shows one lesson album: it parses the album JSON passed in its arguments and drives a player
 * header plus a three-page pager (introduce, catalog, discuss), writing directly into the child
 * fragments' views. refreshViews is the central redraw path: updateIntroduce fills the text,
 * refreshPrice works out prices, bottom buttons, the selected slice and whether content may play,
 * and updatePlayer either binds media or shows a locked cover. Buying goes from an order request
 * to a pay-channel dialog, and on success to reloadAlbum, which fetches the album again and
 * redraws through parseAlbumResponse. Practice packages are queued by prepareTrainFiles and
 * fetched one at a time through DownloadManager, with the receiver advancing the shared
 * trainIndex. A one-second Handler tick counts play time, which reportPlayAction sends along with
 * BEGIN, END or BREAK.
 */
package com.jalritec.yinyueba.main.lesson;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPayer;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.model.AlbumActivityEntity;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.model.StaveEntity;
import com.jalritec.model.TrainEntity;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.util.PrepayUtils;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.JsBridge;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.util.banner.StaveBannerHolder;
import com.jalritec.view.TimeTextView;
import com.jalritec.widget.AppMediaPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.LessonActivityActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.lessons.PracticeWebActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.yinyueba.common.entity.LessonSectionEntity;
import com.jalritec.yinyueba.common.utils.JsonUtils;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.sina.weibo.sdk.utils.MD5;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.yixia.camera.demo.utils.ZipUtils;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Fragment 课程创建 v2
 */
public class LessonCreationV2Fragment extends BaseFragment {
    // 播放时每秒累计播放时长
    private Handler timerHandler = new Handler() {

        // Message 233 is the only one handled. Each one adds a second only while the player
        // reports it is playing, so time spent paused or buffering is not counted. The handler
        // then posts the next 233 itself, which keeps the chain going until onDestroy removes
        // pending 233 messages.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // onPrepared removes any pending 233 before sending a new one, so at most one
                // chain of ticks runs and playSeconds grows by at most one per second.
                case 233:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        playSeconds++;
                    }
                    // The message is posted again whether or not anything is playing, so the tick
                    // keeps running between pieces of media and resumes counting as soon as
                    // playback starts.
                    timerHandler.sendEmptyMessageDelayed(233, 1000L);
                    break;
            }
        }
    };
    // 微课下载任务ID
    private long downloadId;
    /**
     * Sum of getRes_size over every package queued by prepareTrainFiles. The progress label
     * divides it by 1024 twice, so it is shown as if in bytes. For example 3,145,728 becomes 3072
     * after the integer division by 1024, then 3.00 after the float division, giving "3.00M".
     */
    private long totalDownloadSize;
    /**
     * Running total of getRes_size for the packages unzipped in the current download run.
     * onStartTrain resets it to 0, and downloadNextTrain and the receiver each add one package's
     * size after a successful unzip.
     */
    private long downloadedSize;
    /**
     * The app's external "train" files directory. downloadNextTrain asks DownloadManager to save
     * into the same directory under "<md5>.zip", so the zip paths set by prepareTrainFiles point
     * at the files DownloadManager writes.
     */
    private File trainDir;
    /**
     * Internal files/train directory that packages are unzipped into. prepareTrainFiles treats a
     * package as ready only when its "<md5>" folder already exists here.
     */
    private File internalTrainDir;
    /**
     * Queue of packages whose unzip folder was missing when prepareTrainFiles last ran. It is
     * walked in order using trainIndex and cleared once every entry has been unzipped.
     */
    private List<TrainEntity> pendingTrains;
    /**
     * Index into pendingTrains of the package being downloaded or unzipped. The receiver reads
     * pendingTrains.get(trainIndex) when a download finishes, so the index must still point at the
     * package whose request produced downloadId.
     */
    private int trainIndex;
    /**
     * Set to true by onComplete and back to false by onPrepared. onPause reports BREAK only while
     * it is false.
     */
    private boolean playCompleted;
    /**
     * Seconds of actual playback counted by timerHandler since the last onPrepared.
     * reportPlayAction sends it as "duration".
     */
    private int playSeconds;
    // 专辑数据字符串
    private String dataJson;
    // 附加请求参数
    private String attachQuery;
    // 帐号单例
    private AccountInfoManager accountManager;
    // 课程广播
    private LessonCreationReceiver receiver;
    // 专辑详情数据实体类
    private AlbumBean album;
    /**
     * Parsed from the response's "commend" object. Its vip package decides the bottom purchase
     * button when the album is locked, and its datas list fills the catalog page's
     * recommendations.
     */
    private CommendBean commendBean;
    /**
     * Parsed from the response's "activity" object. When it is non-null, updatePlayer shows the
     * activity button, and its description replaces the unlock tips text.
     */
    private AlbumActivityEntity activityEntity;
    /**
     * Working copy of album.sections, cleared and refilled by refreshPrice on every redraw.
     * album.section_selected indexes this list, and getSections exposes the same instance.
     */
    private ArrayList<LessonSectionEntity> sections;
    /**
     * Every slice that has a training entry, across all sections in section order. It is rebuilt
     * in refreshPrice, serialized to JSON and handed to the practice screen by startPracticeWeb.
     */
    private ArrayList<LessonSliceEntity> slices;
    // 专辑播放器
    private RelativeLayout playerLayout;
    /**
     * Visible only when refreshPrice reports that the content may be played; otherwise coverView
     * and unlockLayout take its place.
     */
    private AppMediaPlayer mediaPlayer;
    private SimpleDraweeView coverView;
    /**
     * Locked-state overlay that holds the unlock tips and the unlock and activity buttons.
     * updatePlayer shows it instead of the player.
     */
    private LinearLayout unlockLayout;
    /**
     * Written by two methods: refreshPrice sets a VIP hint that opens the VIP info page, then
     * updatePlayer may overwrite it with the activity description and drop the click listener.
     */
    private TextView unlockTipsView;
    private TextView unlockButton;
    private TextView activityButton;
    /**
     * Its background switches between the title gradient, set by refreshPrice, and transparent,
     * set by updatePlayer when a video source is chosen.
     */
    private RelativeLayout topBar;
    private ImageView closeButton;
    private ImageView shareButton;
    private TextView titleView;
    // 导航栏容器
    private RadioGroup navigationGroup;
    private RadioButton introduceButton;
    private View introduceLine;
    private RadioButton catalogButton;
    private View catalogLine;
    private RadioButton discussButton;
    private View discussLine;
    private TextView publishButton;
    // 页面容器
    private ViewPager contentPager;
    /**
     * Keeps the three child fragments in fields so this fragment can reach their views. Every
     * update first checks the fragment and its getBottomLayout for null, which is treated as the
     * sign that the page's views exist.
     */
    private LessonCreationPagerAdapter pagerAdapter;
    // 五线谱原图
    private RelativeLayout staveLayout;
    /**
     * Holds at most one ConvenientBanner of stave images. bindPlayerCallbacks empties it and adds
     * a new banner whenever the bound media has images.
     */
    private LinearLayout staveContainer;
    private ImageView closeStaveButton;

    // 课程讲解
    private RelativeLayout explainLayout;
    private ProgressBar explainProgress;
    /**
     * Loads the current slice's explanation page only when the explain panel is opened and the URL
     * differs from the page already loaded.
     */
    private WebView explainWebView;
    private ImageView closeExplainButton;

    // 分享
    private PFShare shareHelper;
    // 支付
    private AlertDialog payDialog;
    /**
     * Payment options from the last order response. PayAdapter and the list's click handler both
     * read payOptions from it, so showPayDialog assigns it before attaching the adapter.
     */
    private PFGoodsBuyActivity.Options goodsOptions;
    /**
     * Trade id taken from the order response's "albumTrade". It becomes the Bean id for the
     * "alipay" and "wxpay" payers and the "id" field of the cash payment request.
     */
    private String payId;
    private PFInsertCoinActivity.Bean payBean;
    /**
     * Created on the first pay-option click and then reused by later payers, so every channel
     * shares the same success and failure handling.
     */
    private PFPayer.PayerListener payListener;
    /**
     * Amount shown on the buy buttons and the unlock button. refreshPrice sets it to the current
     * price, or to the lower VIP price for VIP users, before updatePlayer reads it.
     */
    private float payPrice;

    /**
     * Stores the album JSON under "dataStr" and the extra query under "attach". init reads both
     * back with "" as the default, and an empty "dataStr" makes init finish the activity.
     */
    public static LessonCreationV2Fragment newInstance(String data, String attach) {
        Bundle bundle = new Bundle();
        bundle.putString("dataStr", data);
        bundle.putString("attach", attach);
        LessonCreationV2Fragment fragment = new LessonCreationV2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates only when both inflater and container are non-null and otherwise returns null. The
     * touch listener returns true for every event, so touches on this screen are consumed here and
     * do not reach views underneath.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (inflater != null && container != null) {
            view = inflater.inflate(R.layout.fragment_lesson_creation_v2, container, false);
            // 防止点击透传给后面
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    /**
     * Reads the arguments, prepares the train directories and then either closes the screen or
     * builds every view. initNavigation runs before initPager because the page-change listener
     * calls navigationGroup.check. The parse at the end passes refresh false, so it only fills
     * album, commendBean and activityEntity; the views are drawn later by refreshViews.
     */
    @Override
    protected void init() {
        Bundle args = getArguments();
        dataJson = args.getString("dataStr", "");
        attachQuery = args.getString("attach", "");
        accountManager = AccountInfoManager.sharedManager();
        slices = new ArrayList<>();
        pendingTrains = new ArrayList<>();
        // Both train directories are fixed here once, so prepareTrainFiles and downloadNextTrain
        // build paths against the same roots.
        trainDir = mContext.getExternalFilesDir("train");
        internalTrainDir = new File(String.format("%s/train", mContext.getFilesDir().getAbsoluteFile()));
        // With no album data nothing can be drawn: a toast is shown, the host activity finishes,
        // and no views, receivers or lists are set up.
        if (TextUtils.isEmpty(dataJson)) {
            showCustomToast("请求失败，请稍后再试");
            mActivity.finish();
        } else {
            // 课程容器
            initPlayerViews();
            // 导航栏
            initNavigation();
            // 发布按钮
            initPublishButton();
            // 分页栏
            initPager();
            // The receiver is registered only on this branch. This is why onDestroy checks
            // receiver for null before unregistering it.
            registerReceivers();
            initStaveViews();
            initExplainViews();
            // Must exist before any redraw, because refreshPrice clears and refills it.
            sections = new ArrayList<>();
            try {
                // Any exception thrown while parsing the initial JSON is printed and swallowed,
                // which leaves album null. refreshViews then shows its data-error toast.
                parseAlbumResponse(dataJson, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the explanation panel: a configured WebView, a progress bar driven by the page's
     * load progress, and a close button that also clears both toggles on the player.
     */
    private void initExplainViews() {
        explainLayout = (RelativeLayout) findViewById(R.id.rl_explain);
        explainProgress = (ProgressBar) findViewById(R.id.pb_explain);
        explainWebView = (WebView) findViewById(R.id.wv_explain);
        CommonUtils2.configureWebView(explainWebView, -1);

        // The three bridge objects are built only for their effect on explainWebView; no reference
        // to them is kept in this fragment.
        new PianoJsBridge(mActivity, explainWebView);
        new WebJsBridge(mActivity, explainWebView);
        new JsBridge(mActivity, explainWebView);
        // At 100 the bar is hidden. Any other value makes it visible again and shows that value;
        // for example, 40 leaves the bar visible at 40. A later page load therefore brings the bar
        // back.
        explainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    explainProgress.setVisibility(View.GONE);
                    return;
                }

                if (View.GONE == explainProgress.getVisibility()) {
                    explainProgress.setVisibility(View.VISIBLE);
                }
                explainProgress.setProgress(newProgress);
            }
        });
        explainWebView.setWebViewClient(new WebResourceViewClient(mActivity, explainWebView));

        // Clears both the stave and the explain selection on the player, not just explain, so the
        // player's toggles match the panels once this one closes.
        closeExplainButton = (ImageView) findViewById(R.id.iv_close_explain);
        closeExplainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mediaPlayer.setStaveSelected(false);
                mediaPlayer.setExplainSelected(false);
                explainLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The close button works like the explain one: it clears both player toggles and hides only
     * the stave panel.
     */
    private void initStaveViews() {
        staveLayout = (RelativeLayout) findViewById(R.id.rl_stave);
        staveContainer = (LinearLayout) findViewById(R.id.ll_stave);
        closeStaveButton = (ImageView) findViewById(R.id.iv_close_stave);
        closeStaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaPlayer.setStaveSelected(false);
                mediaPlayer.setExplainSelected(false);
                staveLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Every action listed here is handled in LessonCreationReceiver. The receiver is registered on
     * mContext and unregistered in onDestroy.
     */
    private void registerReceivers() {
        receiver = new LessonCreationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE); // 资源下载完成
        filter.addAction("wechat_pay_success");   // 微信支付成功
        // 用户登录广播
        filter.addAction("NOTIFICATION_USER_LOG_IN");
        // 问题
        filter.addAction("NOTIFICATION_MUSIC_QUESTION");
        // 讨论
        filter.addAction("NOTIFICATION_TALK_ADD");
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Page swipes are mirrored into the radio group: positions 0, 1 and 2 check introduce, catalog
     * and discuss, and any other position checks introduce.
     */
    private void initPager() {
        contentPager = (ViewPager) findViewById(R.id.vp_content);
        pagerAdapter = new LessonCreationPagerAdapter(getChildFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        navigationGroup.check(R.id.rb_introduce);
                        break;
                    case 1:
                        navigationGroup.check(R.id.rb_catalog);
                        break;
                    case 2:
                        navigationGroup.check(R.id.rb_discuss);
                        break;
                    default:
                        navigationGroup.check(R.id.rb_introduce);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The pager opens on the catalog page, position 1, rather than the first page.
        contentPager.setCurrentItem(1);
    }

    private void initPublishButton() {
        publishButton = (TextView) findViewById(R.id.tv_publish);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreation();
            }
        });
    }

    /**
     * Maps the checked id to a page and sets each button's checked state and underline by hand.
     * The catalog and discuss ids have their own branches, and every other id falls through to the
     * introduce page. Clicks go through navigationGroup.check, so taps and swipes end in the same
     * handler.
     */
    private void initNavigation() {
        navigationGroup = (RadioGroup) findViewById(R.id.rg_navigation);
        navigationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each branch sets all three buttons and all three underlines, so exactly one
                // underline is visible whichever page was selected before.
                if (i == R.id.rb_catalog) {
                    contentPager.setCurrentItem(1);
                    introduceButton.setChecked(false);
                    introduceLine.setVisibility(View.GONE);
                    catalogButton.setChecked(true);
                    catalogLine.setVisibility(View.VISIBLE);
                    discussButton.setChecked(false);
                    discussLine.setVisibility(View.GONE);
                } else if (i == R.id.rb_discuss) {
                    contentPager.setCurrentItem(2);
                    introduceButton.setChecked(false);
                    introduceLine.setVisibility(View.GONE);
                    catalogButton.setChecked(false);
                    catalogLine.setVisibility(View.GONE);
                    discussButton.setChecked(true);
                    discussLine.setVisibility(View.VISIBLE);
                } else {
                    contentPager.setCurrentItem(0);
                    introduceButton.setChecked(true);
                    introduceLine.setVisibility(View.VISIBLE);
                    catalogButton.setChecked(false);
                    catalogLine.setVisibility(View.GONE);
                    discussButton.setChecked(false);
                    discussLine.setVisibility(View.GONE);
                }
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the tapped view's own id, so the check handler decides the page by button
                // id.
                navigationGroup.check(view.getId());
            }
        };
        // The buttons are looked up after the check listener is attached. The listener only runs
        // on later check events, by which time these fields are set.
        introduceButton = (RadioButton) findViewById(R.id.rb_introduce);
        introduceButton.setOnClickListener(listener);
        introduceLine = findViewById(R.id.v_line_introduce);
        catalogButton = (RadioButton) findViewById(R.id.rb_catalog);
        catalogButton.setOnClickListener(listener);
        catalogLine = findViewById(R.id.v_line_catalog);
        discussButton = (RadioButton) findViewById(R.id.rb_discuss);
        discussButton.setOnClickListener(listener);
        discussLine = findViewById(R.id.v_line_discuss);
    }

    /**
     * Looks up the header views and sizes the player area to a 16:9 ratio of the screen width. It
     * also wires the player listener that starts the play timer and reports BEGIN and END.
     */
    private void initPlayerViews() {
        playerLayout = (RelativeLayout) findViewById(R.id.rl_player);
        mediaPlayer = (AppMediaPlayer) findViewById(R.id.mp_content);
        coverView = (SimpleDraweeView) findViewById(R.id.dv_cover);
        unlockLayout = (LinearLayout) findViewById(R.id.ll_unlock);
        unlockTipsView = (TextView) findViewById(R.id.tv_unlock_tips);
        unlockButton = (TextView) findViewById(R.id.tv_unlock);
        activityButton = (TextView) findViewById(R.id.tv_activity);
        topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        shareButton = (ImageView) findViewById(R.id.iv_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShare();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        // Height is width times 9 / 16 in integer arithmetic; for example a 1080-pixel-wide screen
        // gives 9720 / 16 = 607 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.getScreenWidth(mContext) * 9 / 16);
        playerLayout.setLayoutParams(params);
        // The three unlock callbacks are left empty. Locked content is handled by unlockLayout and
        // its buttons instead.
        mediaPlayer.setAppMediaPlayerListener(new AppMediaPlayer.AppMediaPlayerListener() {
            @Override
            public void onPrepared() {
                // Each new piece of media starts with a fresh count and the completion flag
                // cleared, so the BEGIN report and any later BREAK or END refer only to this
                // media.
                playCompleted = false;
                playSeconds = 0;
                timerHandler.removeMessages(233);
                timerHandler.sendEmptyMessage(233);
                reportPlayAction("BEGIN");
            }

            @Override
            public void onComplete() {
                // Setting the flag before reporting END keeps the next onPause from also reporting
                // BREAK for the same media.
                playCompleted = true;
                reportPlayAction("END");
            }

            @Override
            public void onUnlockAlbum() {

            }

            @Override
            public void onUnlockDescription() {

            }

            @Override
            public void onUnlockWork() {

            }

            @Override
            public void onLeft() {
                mActivity.onBackPressed();
            }

            @Override
            public void onRight() {
                onShare();
            }
        });
        // requestAlbumOrder sends logged-out users to the login screen first, so this button needs
        // no login check of its own.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAlbumOrder();
            }
        });
        activityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping does nothing when there is no activity or its link is empty. The button
                // may still be visible in that case, since updatePlayer shows it whenever
                // activityEntity is non-null.
                if (activityEntity != null && !TextUtils.isEmpty(activityEntity.getLink())) {
                    Intent intent = new Intent(mContext, LessonActivityActivity.class);
                    intent.putExtra("url", activityEntity.getLink());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 解析数据
     *
     * @param data    返回数据
     * @param refresh 是否刷新
     */
    private void parseAlbumResponse(String data, boolean refresh) throws JSONException {
        // Throws JSONException when data is not a JSON object. optInt returns 0 when "errorCode"
        // is missing, so a response without that key counts as success. With refresh true, the
        // parsed beans are redrawn through refreshViews right away.
        JSONObject response = new JSONObject(data);
        if (response.optInt("errorCode") == 0) {
            album = JsonUtils.fromJson(response.optString("album", ""), AlbumBean.class);
            commendBean = JsonUtils.fromJson(response.optString("commend", ""), CommendBean.class);
            activityEntity = JsonUtils.fromJson(response.optString("activity", ""), AlbumActivityEntity.class);
            // The first parse from init passes false, while reloadAlbum passes true so the fetched
            // data reaches the screen.
            if (refresh) {
                refreshViews();
            }
        } else {
            showCustomToast("请求失败，请稍后再试");
        }
    }

    /**
     * 刷新课程介绍页
     */
    private void updateIntroduce() {
        // Does nothing until the introduce page's views exist. Any positive subscribed value
        // selects the subscribe button; subscribe writes such a value and unsubscribe writes 0.
        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
            // 订阅
            pagerAdapter.lessonIntroduceFragment.getSubscribeButton().setSelected(album.subscribed > 0);
            // 难度
            if (TextUtils.isEmpty(album.difficulty_tag)) {
                pagerAdapter.lessonIntroduceFragment.getDifficultyView().setVisibility(View.GONE);
            } else {
                pagerAdapter.lessonIntroduceFragment.getDifficultyView().setVisibility(View.VISIBLE);
                pagerAdapter.lessonIntroduceFragment.getDifficultyView().setText(String.format("难度：%s", album.difficulty_tag));
            }
            // The progress bar gets album.progress times 10, truncated; for example 7.56 becomes
            // 75.
            pagerAdapter.lessonIntroduceFragment.getProgressView().setProgress((int) (album.progress * 10.0));
            if (TextUtils.isEmpty(album.description)) {
                pagerAdapter.lessonIntroduceFragment.getDescriptionView().setVisibility(View.GONE);
            } else {
                pagerAdapter.lessonIntroduceFragment.getDescriptionView().setVisibility(View.VISIBLE);
                pagerAdapter.lessonIntroduceFragment.getDescriptionView().setText(String.format("描述：%s", album.description));
            }
            pagerAdapter.lessonIntroduceFragment.getTitleView().setText(album.title);
        }
    }

    /**
     * 更新优惠时钟
     *
     * @param discount 优惠折扣
     */
    private boolean updateCountdown(float discount) {
        // Decides whether a discount is currently in force and sets the countdown view to match.
        // Only values strictly between 0 and 1 count as discounts, so 0, 1 and anything outside
        // that range hide the view. The return value, not the view's visibility, is what
        // refreshPrice uses to choose the discounted price.
        boolean visible = false;
        long interval = -1;
        String format = null;
        String finishedTips = null;
        TimeTextView.OnCountDownListener listener = null;
        // 更新优惠
        if (discount > 0 && discount < 1) {
            // The countdown view is made visible as soon as the discount is in range, before the
            // dates are checked.
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getCountdownView().setVisibility(View.VISIBLE);
            }
            visible = true;
            // A date that is missing, or that fails to parse with DateFormats.DEFAULT_FORMAT,
            // stays null and is treated the same as an absent date.
            Date beginDate = null;
            Date endDate = null;
            if (!TextUtils.isEmpty(album.disc_begin)) {
                try {
                    beginDate = DateFormats.DEFAULT_FORMAT.parse(album.disc_begin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Date now = new Date();
            if (!TextUtils.isEmpty(album.disc_end)) {
                try {
                    endDate = DateFormats.DEFAULT_FORMAT.parse(album.disc_end);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With no dates at all the discount applies without limit: it is reported visible and
            // the countdown gets interval -1 and no format.
            if (beginDate == null && endDate == null) {
                listener = null;
                interval = -1;
                format = null;
                finishedTips = null;
                visible = true;
            } else if (beginDate == null) {
                // 判断活动是否结束
                if (now.after(endDate)) {
                    // With only an end date, an end in the past means the discount is over, so
                    // false is returned and the discounted price is not used.
                    visible = false;
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                } else if (endDate.getTime() - now.getTime() > 24 * 60 * 60 * 1000) {
                    visible = true;
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                } else {
                    listener = new TimeTextView.OnCountDownListener() {
                        @Override
                        public void onComplete() {

                        }
                    };
                    // Within the last day a countdown runs for the remaining milliseconds; for
                    // example an end three hours away gives 10,800,000.
                    interval = endDate.getTime() - now.getTime();
                    // The discount times ten is written with one decimal, so 0.85 gives "8.5折
                    // {time}". The "{time}" part is left in the format for the countdown view.
                    format = String.format("%s折 {time}", NumberFormatUtil.formatOneDecimal(discount * 10.f));
                    finishedTips = "";
                }
            } else if (endDate == null) {
                // 判断活动是否开始
                if (now.before(beginDate)) {
                    // With only a begin date, the discount is hidden until that date and then
                    // applies without an end or a countdown.
                    visible = false;
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                } else {
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                }
            } else {
                // 判断活动是否开始
                if (now.before(beginDate)) {
                    // With both dates, the discount is off before the begin date and after the end
                    // date. Inside the window the same one-day rule as the end-only case decides
                    // between no timer and a countdown.
                    visible = false;
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                } else if (now.after(endDate)) {
                    // 判断活动是否结束
                    visible = false;
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                } else if (endDate.getTime() - now.getTime() > 24 * 60 * 60 * 1000) {
                    // 活动时间大于一天
                    visible = true;
                    listener = null;
                    interval = -1;
                    format = null;
                    finishedTips = null;
                } else {
                    listener = new TimeTextView.OnCountDownListener() {
                        @Override
                        public void onComplete() {

                        }
                    };
                    interval = endDate.getTime() - now.getTime();
                    format = String.format("%s折 {time}", NumberFormatUtil.formatOneDecimal(discount * 10.f));
                    finishedTips = "";
                }
            }
            // startCountDown is called in every in-range case, including the ones that set
            // interval -1 and a null format.
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getCountdownView().startCountDown(interval, format, finishedTips);
            }
        } else {
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getCountdownView().setVisibility(View.GONE);
            }
        }
        // The listener is replaced on every call, including with null, so no countdown listener
        // from an earlier redraw stays attached.
        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
            pagerAdapter.lessonIntroduceFragment.getCountdownView().setOnCountDownListener(listener);
        }
        return visible;
    }

    /**
     * 更新价格相关
     */
    private boolean refreshPrice() {
        // 原始价格
        float price = 0;
        // Works out the displayed and payable prices, the VIP tag, the author block, the catalog
        // selection, the title and the bottom buttons of all three pages. It returns the result of
        // CommonUtils2.canAccessContent, which receives the price, ownership, both VIP-free flags
        // and the album and slice purchase states, and updatePlayer uses that result to decide
        // between playing and locking. A price or discount string that is not numeric throws
        // NumberFormatException out of this method.
        if (!TextUtils.isEmpty(album.price)) {
            price = Float.parseFloat(album.price);
        }
        // 会员免费
        boolean vipFree = false;
        // Only the text "1", in any letter case, marks the album as free for VIPs; any other
        // value, or an empty one, leaves the flag false.
        if (!TextUtils.isEmpty(album.vip_free) && "1".equalsIgnoreCase(album.vip_free)) {
            vipFree = true;
        }
        // 尊享会员免费
        boolean superVipFree = false;
        if (!TextUtils.isEmpty(album.super_vip_free) && "1".equalsIgnoreCase(album.super_vip_free)) {
            superVipFree = true;
        }
        // 会员折扣
        float vipDiscount = 0;
        if (!TextUtils.isEmpty(album.vip_discount)) {
            vipDiscount = Float.parseFloat(album.vip_discount);
        }
        // 优惠折扣
        float discount = 0;
        if (!TextUtils.isEmpty(album.discount)) {
            discount = Float.parseFloat(album.discount);
        }
        // 更新优惠价，免费课程不显示优惠倒计时
        float currentPrice;
        // The && means updateCountdown runs only for paid albums, so a free album never shows a
        // discount countdown. Example: price "100" with discount "0.8" inside its window gives
        // currentPrice 80.0, shown as "￥" plus formatPrice("80.00"), with ¥100 shown as the
        // original price.
        if (price != 0 && updateCountdown(discount)) {
            currentPrice = discount * price;
            // 更新现价和原价
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getPriceView().setText(
                        String.format("￥%s", CommonUtils2.formatPrice(String.format("%.2f", currentPrice))));
                pagerAdapter.lessonIntroduceFragment.getOriginalPriceView().setVisibility(View.VISIBLE);
                pagerAdapter.lessonIntroduceFragment.getOriginalPriceView().setText(
                        String.format("￥%s", CommonUtils2.formatPrice(album.price)));
            }
        } else {
            // With no price, or no active discount, the full price is both shown and charged: 0 is
            // shown as the free label and any other value as its formatted price.
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getPriceView().setText(
                        price == 0 ? "免费" : String.format("￥%s", CommonUtils2.formatPrice(album.price)));
                pagerAdapter.lessonIntroduceFragment.getOriginalPriceView().setVisibility(View.GONE);
            }
            currentPrice = price;
        }
        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
            pagerAdapter.lessonIntroduceFragment.getVipTagView().setVisibility(View.VISIBLE);
        }
        // 更新会员提示段
        unlockTipsView.setVisibility(View.VISIBLE);
        // The tips view is made visible and clickable here first; the last branch of the VIP chain
        // below hides it again when there is no VIP benefit.
        unlockTipsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CommonUtils2.openVipInfo(mContext);
            }
        });
        // 会员价
        float vipPrice = price;
        // The VIP benefits are checked in a fixed order: free for premium VIPs, then free for
        // VIPs, then a VIP discount strictly between 0 and 1. Only the first matching one is
        // shown, and only the discount branch lowers vipPrice.
        if (superVipFree) {
            // 尊享会员免费
            unlockTipsView.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员></font>"));
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setText("尊享会员免费");
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setTextColor(
                        mContext.getResources().getColor(R.color.state_red));
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setBorderColor(
                        mContext.getResources().getColor(R.color.state_red));
            }
        } else if (vipFree) {
            // 会员免费
            unlockTipsView.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员></font>"));
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setText("会员免费");
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setTextColor(
                        mContext.getResources().getColor(R.color.state_red));
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setBorderColor(
                        mContext.getResources().getColor(R.color.state_red));
            }
        } else if (vipDiscount > 0 && vipDiscount < 1) {
            // 会员折扣
            unlockTipsView.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员></font>"));
            // Example: price 100 with vip_discount 0.75 gives vipPrice 75. The tag reads "会员7折"
            // because (int)(0.75 * 10) truncates 7.5 to 7.
            vipPrice = price * vipDiscount;
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setText(String.format("会员%s折", (int) (vipDiscount * 10)));
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setTextColor(
                        mContext.getResources().getColor(R.color.price_current));
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setBorderColor(
                        mContext.getResources().getColor(R.color.price_current));
            }
        } else {
            // With no VIP benefit, both the tips line and the VIP tag are hidden.
            unlockTipsView.setVisibility(View.GONE);
            // 会员折扣 隐藏
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getVipTagView().setVisibility(View.GONE);
            }
        }
        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
            // Shows join_num as it is, with no formatting.
            pagerAdapter.lessonIntroduceFragment.getJoinCountView().setText(String.format("%s人已学习", album.join_num));
        }
        // 更新作者头像 简介
        boolean isOwner = accountManager.isUserLogined() &&
                (album.user != null && !TextUtils.isEmpty(album.user.id)) &&
                (accountManager.loginUserId() == Integer.parseInt(album.user.id));
        // Ownership is true only for a logged-in user whose id equals the author id parsed as an
        // int; a non-numeric author id would throw here. The author block is hidden when there is
        // no author id.
        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
            if (album.user != null && !TextUtils.isEmpty(album.user.id)) {
                pagerAdapter.lessonIntroduceFragment.getAuthorLayout().setVisibility(View.VISIBLE);
                // "&size=100x" is appended to the avatar URL, and the image is also resized to 100
                // by 100 when loaded.
                DraweeLoader.loadImage(String.format("%s%s",
                                PFInterface.imageAttachmentUrl(album.user.portrait),
                                "&size=100x"), pagerAdapter.lessonIntroduceFragment.getAvatarView(),
                        new ResizeOptions(100, 100));
                // Only the first medal's icon is shown; the medal view is hidden when the author
                // has none.
                if (album.user.medals != null && album.user.medals.size() > 0) {
                    pagerAdapter.lessonIntroduceFragment.getMedalView().setVisibility(View.VISIBLE);
                    DraweeLoader.loadImage(String.format("%s%s",
                                    album.user.medals.get(0).getIcon_url(),
                                    "&size=100x"), pagerAdapter.lessonIntroduceFragment.getMedalView(),
                            new ResizeOptions(100, 100));
                } else {
                    pagerAdapter.lessonIntroduceFragment.getMedalView().setVisibility(View.GONE);
                }
                pagerAdapter.lessonIntroduceFragment.getNicknameView().setText(album.user.nickname);

                // Follow and block states default to 0 when the author has no friendship data, and
                // setViewVisibility decides the follow button from them together with isOwner.
                int followState = 0;
                int blackState = 0;
                if (album.user.friendship != null) {
                    followState = album.user.friendship.getFollowState();
                    blackState = album.user.friendship.getBlackState();
                }
                CommonUtils2.setViewVisibility(pagerAdapter.lessonIntroduceFragment.getFollowButton(), blackState, followState, isOwner);
            } else {
                pagerAdapter.lessonIntroduceFragment.getAuthorLayout().setVisibility(View.GONE);
            }
        }

        // Both working lists are rebuilt from album on every redraw, so they never hold entries
        // from an earlier response.
        sections.clear();
        slices.clear();
        // 更新目录文字
        if (album.sections != null && album.sections.size() > 0) {
            // Every slice is marked unselected first, so only the one chosen below ends up
            // selected. Only slices that have a training entry go into slices.
            sections.addAll(album.sections);
            for (LessonSectionEntity section : sections) {
                if (section.getSlices() != null && section.getSlices().size() > 0) {
                    for (LessonSliceEntity slice : section.getSlices()) {
                        slice.setSelected(false);
                        if (slice.getTraining() != null) {
                            slices.add(slice);
                        }
                    }
                } else {
                    // Sections without slices get an empty list, so the size checks and clamps
                    // below never meet a null list.
                    section.setSlices(new ArrayList<LessonSliceEntity>());
                }
            }
            // Clamps the selected section index into range: with 3 sections, 5 becomes 2 and -1
            // becomes 0.
            album.section_selected = album.section_selected < 0 ? 0 : album.section_selected;
            album.section_selected = album.section_selected > sections.size() - 1
                    ? sections.size() - 1 : album.section_selected;
            LessonSectionEntity selectedSection = sections.get(album.section_selected);
            // Clamps the slice index the same way. With no slices, 0 is then compared against size
            // - 1 = -1 and becomes -1, so no slice is marked, and the section index is set to -1
            // further down.
            selectedSection.setSelected(selectedSection.getSelected() < 0 ? 0 : selectedSection.getSelected());
            selectedSection.setSelected(selectedSection.getSelected() > selectedSection.getSlices().size() - 1
                    ? selectedSection.getSlices().size() - 1 : selectedSection.getSelected());
            // 选中
            if (selectedSection.getSlices().size() > 0) {
                selectedSection.getSlices().get(selectedSection.getSelected()).setSelected(true);
            }
            // The expand call runs before section_selected may be reset to -1, so it always gets a
            // valid group index.
            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                pagerAdapter.lessonCatalogV2Fragment.getCatalogAdapter().notifyDataSetChanged();
                // 只展开选中的章节
                for (int i = 0; i < pagerAdapter.lessonCatalogV2Fragment.getCatalogAdapter().getGroupCount(); i++) {
                    pagerAdapter.lessonCatalogV2Fragment.getCatalogListView().collapseGroup(i);
                }
                pagerAdapter.lessonCatalogV2Fragment.getCatalogListView().expandGroup(album.section_selected);
            }
            // A selected section with no slices sends the rest of the redraw, and updatePlayer, to
            // the album-level title and media.
            if (selectedSection.getSlices().size() == 0) {
                album.section_selected = -1;
            }
        }

        boolean sliceUnlocked = false;
        // 刷新标题
        titleView.setVisibility(View.VISIBLE);
        topBar.setBackgroundResource(R.drawable.jc_title_bg);
        // With no playable slice the album title is shown; otherwise the selected slice's title is
        // shown and its own purchase state is read.
        if (album.section_selected < 0 || sections.size() <= album.section_selected) {
            titleView.setText(album.title);
        } else {
            LessonSectionEntity avSection = sections.get(album.section_selected);
            LessonSliceEntity avSlice = avSection.getSlices().get(avSection.getSelected());
            // A slice counts as bought only when purchased is a number above 0; a non-numeric
            // value would throw here.
            sliceUnlocked = !TextUtils.isEmpty(avSlice.getPurchased()) && Integer.valueOf(avSlice.getPurchased()) > 0;
            titleView.setText(avSlice.getTitle());
        }
        // 刷新更新情况
        if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
            // Example: 3 of 10 pieces published gives "更新中（3/10）"; once music_num reaches
            // music_total it reads "全部（10）".
            pagerAdapter.lessonCatalogV2Fragment.getUpdateStateView().setText(
                    album.music_num < album.music_total ?
                            String.format("更新中（%s/%s）", album.music_num, album.music_total) :
                            String.format("全部（%s）", album.music_total));
        }
        // The album counts as bought only when purchased parses to a number above 0.
        boolean albumUnlocked = !TextUtils.isEmpty(album.purchased) && Integer.parseInt(album.purchased) > 0;
        // 购买课程
        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getPurchaseLayout() != null) {
            // This check uses getPurchaseLayout, not getBottomLayout, to decide whether the
            // introduce page's views exist.
            pagerAdapter.lessonIntroduceFragment.getPurchaseLayout().setVisibility(albumUnlocked ? View.GONE : View.VISIBLE);
        }
        // 支付金额
        payPrice = currentPrice;
        // Only VIP users may pay the VIP price, and they pay whichever is lower. Example: price
        // 100, active discount 0.8 and VIP discount 0.7 give min(80, 70) = 70.
        if (accountManager.isVip()) {
            payPrice = Math.min(payPrice, vipPrice);
        }
        // 课程底部按钮状态刷新
        if (!albumUnlocked) {
            // For a locked album all three bottom bars are shown with their icons cleared, and the
            // bottom button action is chosen below.
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getBottomLayout().setVisibility(View.VISIBLE);
                pagerAdapter.lessonIntroduceFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                pagerAdapter.lessonCatalogV2Fragment.getBottomLayout().setVisibility(View.VISIBLE);
                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                pagerAdapter.lessonDiscussFragment.getBottomLayout().setVisibility(View.VISIBLE);
                pagerAdapter.lessonDiscussFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // A package purchase is offered only when the recommend data has a vip entry whose
            // item id is above 0.
            boolean hasPackage = commendBean != null && commendBean.vip != null &&
                    commendBean.vip.getItem() != null && commendBean.vip.getItem().getId() > 0;
            if (hasPackage) {
                // An empty package description hides the HTML description view on all three pages;
                // otherwise each page loads the same HTML.
                if (TextUtils.isEmpty(commendBean.vip.getDescription())) {
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getPackageDescriptionView().setVisibility(View.GONE);
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getPackageDescriptionView().setVisibility(View.GONE);
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getPackageDescriptionView().setVisibility(View.GONE);
                    }
                } else {
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getPackageDescriptionView().setVisibility(View.VISIBLE);
                        // 课程包描述
                        pagerAdapter.lessonIntroduceFragment.getPackageDescriptionView().loadHtml(commendBean.vip.getDescription());
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getPackageDescriptionView().setVisibility(View.VISIBLE);
                        // 课程包描述
                        pagerAdapter.lessonCatalogV2Fragment.getPackageDescriptionView().loadHtml(commendBean.vip.getDescription());
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getPackageDescriptionView().setVisibility(View.VISIBLE);
                        // 课程包描述
                        pagerAdapter.lessonDiscussFragment.getPackageDescriptionView().loadHtml(commendBean.vip.getDescription());
                    }
                }
                if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonIntroduceFragment.getBottomButton().setText(commendBean.vip.getBtn());
                    pagerAdapter.lessonIntroduceFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A successful package purchase reloads the album so the new purchase
                            // state reaches every view. Failure, cancel and other results change
                            // nothing on this screen.
                            CommonUtils2.purchaseLesson(mActivity, commendBean.vip,
                                    new PrepayUtils.PayListener() {
                                        @Override
                                        public void onSuccess(String out_trade_no) {
                                            reloadAlbum();
                                        }

                                        @Override
                                        public void onFail(String out_trade_no) {

                                        }

                                        @Override
                                        public void onCancel(String out_trade_no) {

                                        }

                                        @Override
                                        public void onOther(String out_trade_no) {

                                        }
                                    });
                        }
                    });
                }
                if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                    pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText(commendBean.vip.getBtn());
                    pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils2.purchaseLesson(mActivity, commendBean.vip,
                                    new PrepayUtils.PayListener() {
                                        @Override
                                        public void onSuccess(String out_trade_no) {
                                            reloadAlbum();
                                        }

                                        @Override
                                        public void onFail(String out_trade_no) {

                                        }

                                        @Override
                                        public void onCancel(String out_trade_no) {

                                        }

                                        @Override
                                        public void onOther(String out_trade_no) {

                                        }
                                    });
                        }
                    });
                }
                if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonDiscussFragment.getBottomButton().setText(commendBean.vip.getBtn());
                    pagerAdapter.lessonDiscussFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils2.purchaseLesson(mActivity, commendBean.vip,
                                    new PrepayUtils.PayListener() {
                                        @Override
                                        public void onSuccess(String out_trade_no) {
                                            reloadAlbum();
                                        }

                                        @Override
                                        public void onFail(String out_trade_no) {

                                        }

                                        @Override
                                        public void onCancel(String out_trade_no) {

                                        }

                                        @Override
                                        public void onOther(String out_trade_no) {

                                        }
                                    });
                        }
                    });
                }
            } else {
                // Without a package the description views are hidden, and the button is chosen in
                // order: premium-VIP upgrade, then VIP upgrade, then a direct purchase at
                // payPrice.
                if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonIntroduceFragment.getPackageDescriptionView().setVisibility(View.GONE);
                }
                if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                    pagerAdapter.lessonCatalogV2Fragment.getPackageDescriptionView().setVisibility(View.GONE);
                }
                if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonDiscussFragment.getPackageDescriptionView().setVisibility(View.GONE);
                }
                // A premium-VIP-free album offers the upgrade only to users whose premium-VIP
                // property is not 1. Premium VIPs fall through to the next checks.
                if (superVipFree && accountManager.userPropertySuperVip() != 1) {
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setText("成为尊享会员");
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText("成为尊享会员");
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setText("成为尊享会员");
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    }
                } else if (vipFree && !accountManager.isVip()) {
                    // An album free for VIPs offers the VIP upgrade only to users who are not VIPs
                    // yet.
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setText("成为会员");
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText("成为会员");
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setText("成为会员");
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    }
                } else {
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        // The direct-purchase text uses payPrice, so VIP users see the lower of
                        // the two prices. Example: 70 is shown as "购买课程    ￥" plus
                        // formatPrice("70.00").
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setText(
                                String.format("购买课程    ￥%s", CommonUtils2.formatPrice(String.format("%.2f", payPrice))));
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestAlbumOrder();
                            }
                        });
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText(
                                String.format("购买课程    ￥%s", CommonUtils2.formatPrice(String.format("%.2f", payPrice))));
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestAlbumOrder();
                            }
                        });
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setText(
                                String.format("购买课程    ￥%s", CommonUtils2.formatPrice(String.format("%.2f", payPrice))));
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestAlbumOrder();
                            }
                        });
                    }
                }
            }
        } else {
            // For a bought album the bottom bar is kept only when there is a practice app and at
            // least one slice with training; otherwise all three bars are hidden.
            if (album.training_app != null && slices.size() > 0) {
                // 准备微课资源
                prepareTrainFiles();
                // prepareTrainFiles has just filled pendingTrains, so the download icon below
                // reflects what is missing right now.
                if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonIntroduceFragment.getBottomLayout().setVisibility(View.VISIBLE);
                    pagerAdapter.lessonIntroduceFragment.getPackageDescriptionView().setVisibility(View.GONE);
                }
                if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                    pagerAdapter.lessonCatalogV2Fragment.getBottomLayout().setVisibility(View.VISIBLE);
                    pagerAdapter.lessonCatalogV2Fragment.getPackageDescriptionView().setVisibility(View.GONE);
                }
                if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonDiscussFragment.getBottomLayout().setVisibility(View.VISIBLE);
                    pagerAdapter.lessonDiscussFragment.getPackageDescriptionView().setVisibility(View.GONE);
                }
                // The download icon appears only when at least one package still has to be fetched
                // or unzipped before practice can start.
                if (pendingTrains.size() > 0) {
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.icon_lesson_download, 0);
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.icon_lesson_download, 0);
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.icon_lesson_download, 0);
                    }
                } else {
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
                // The button always reads the same start-practice text; onStartTrain decides
                // whether to download first.
                if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonIntroduceFragment.getBottomButton().setText("开始练习 GO");
                    pagerAdapter.lessonIntroduceFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onStartTrain();
                        }
                    });
                }
                if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                    pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText("开始练习 GO");
                    pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onStartTrain();
                        }
                    });
                }
                if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonDiscussFragment.getBottomButton().setText("开始练习 GO");
                    pagerAdapter.lessonDiscussFragment.getBottomButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onStartTrain();
                        }
                    });
                }
            } else {
                // 刷新课程底部按钮状态
                if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonIntroduceFragment.getBottomLayout().setVisibility(View.GONE);
                }
                if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                    pagerAdapter.lessonCatalogV2Fragment.getBottomLayout().setVisibility(View.GONE);
                }
                if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                    pagerAdapter.lessonDiscussFragment.getBottomLayout().setVisibility(View.GONE);
                }
            }
        }

        // 是否可以播放
        return CommonUtils2.canAccessContent(price,
                isOwner, vipFree, superVipFree, albumUnlocked, sliceUnlocked);
    }

    /**
     * 刷新播放器
     *
     * @param unlocked 是否解锁播放
     */
    private void updatePlayer(boolean unlocked) {
        // Chooses between playing and a locked cover, using the flag returned by refreshPrice. It
        // must run after refreshPrice, which rebuilds sections, fixes section_selected and sets
        // payPrice. The activity button and tips are updated in both cases.
        if (unlocked) {
            mediaPlayer.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.GONE);
            coverView.setOnClickListener(null);
            unlockLayout.setVisibility(View.GONE);
            // 准备数据
            final MediaDataEntity data = new MediaDataEntity();
            // Media for the player is built in WORK mode and marked unlocked, with the album's
            // share link attached.
            data.setMode(MediaDataEntity.Mode.WORK);
            data.setUnLocked(true);
            data.setShareLink(album.share_link);
            // 课程
            if (album.section_selected >= 0 && sections.size() > album.section_selected) {
                // A non-negative section_selected means the section has at least one slice,
                // because refreshPrice sets -1 otherwise, so the slice index read here is valid.
                LessonSectionEntity avSection = sections.get(album.section_selected);
                LessonSliceEntity avSlice = avSection.getSlices().get(avSection.getSelected());
                // 课程封面
                data.setTitle(avSlice.getTitle());
                // Media sources are taken in order: m3u8 video, then normal video, then audio.
                // With none of them, both URLs are null.
                data.setCoverUrl(avSlice.getImg_url());
                // 播放地址
                // 优先使用M3U8地址
                if (!TextUtils.isEmpty(avSlice.getV_m3u8())) {
                    // A video source hides the title and makes the top bar transparent. Audio
                    // keeps the title and background set by refreshPrice.
                    data.setVideoUrl(avSlice.getV_m3u8());
                    data.setAudioUrl(null);
                    // 隐藏标题
                    titleView.setVisibility(View.GONE);
                    topBar.setBackgroundResource(R.color.transparent);
                } else if (!TextUtils.isEmpty(avSlice.getV_normal())) {
                    data.setVideoUrl(avSlice.getV_normal());
                    data.setAudioUrl(null);
                    // 隐藏标题
                    titleView.setVisibility(View.GONE);
                    topBar.setBackgroundResource(R.color.transparent);
                } else if (!TextUtils.isEmpty(avSlice.getA_normal())) {
                    data.setVideoUrl(null);
                    data.setAudioUrl(avSlice.getA_normal());
                } else {
                    data.setVideoUrl(null);
                    data.setAudioUrl(null);
                }
                // 文字讲解
                data.setExplainUrl(avSlice.getContent_url());
                // 五线谱
                data.setStaveImages(collectStaveImages(avSlice.getPus()));
            } else {
                // 专辑
                data.setTitle(album.title);
                // At album level there is no explanation page and no stave, so those player panels
                // get nothing to show.
                data.setCoverUrl(PFInterface.attachmentDownloadUrl(album.cover));
                data.setExplainUrl(null);
                data.setStaveImages(null);
                if (!TextUtils.isEmpty(album.v_m3u8)) {
                    data.setVideoUrl(album.v_m3u8);
                    data.setAudioUrl(null);
                    // 隐藏标题
                    titleView.setVisibility(View.GONE);
                    topBar.setBackgroundResource(R.color.transparent);
                } else if (!TextUtils.isEmpty(album.v_normal)) {
                    data.setVideoUrl(album.v_normal);
                    data.setAudioUrl(null);
                    // 隐藏标题
                    titleView.setVisibility(View.GONE);
                    topBar.setBackgroundResource(R.color.transparent);
                } else if (!TextUtils.isEmpty(album.a_normal)) {
                    data.setVideoUrl(null);
                    data.setAudioUrl(album.a_normal);
                } else {
                    data.setVideoUrl(null);
                    data.setAudioUrl(null);
                }
            }
            // The callbacks are bound first so the explain listener holds this media's URL before
            // the player receives the media.
            bindPlayerCallbacks(data);
            mediaPlayer.bindMedia(data);
        } else {
            // Locked: the player is hidden and the album cover is shown instead, requested with
            // "&size=600x" and resized to 600 by 600.
            mediaPlayer.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
            DraweeLoader.loadImage(String.format("%s%s",
                            PFInterface.attachmentDownloadUrl(album.cover),
                            "&size=600x"), coverView,
                    new ResizeOptions(600, 600));
            // An empty click listener makes the cover consume taps without doing anything.
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            unlockLayout.setVisibility(View.VISIBLE);
            // The unlock button shows the same payPrice as the bottom buttons, formatted to two
            // decimals.
            unlockButton.setText(Html.fromHtml(String.format("购买课程<br /><font color=\"#ff800f\" >￥%s</font>",
                    CommonUtils2.formatPrice(String.format("%.2f", payPrice)))));
        }
        // 处理活动按钮
        if (activityEntity == null) {
            // With no activity the button is hidden and the tips keep whatever refreshPrice set.
            activityButton.setVisibility(View.GONE);
        } else {
            activityButton.setVisibility(View.VISIBLE);
            activityButton.setText(activityEntity.getBtn());
            // An activity description replaces the VIP hint and removes its click, so tapping the
            // tips no longer opens the VIP page.
            if (!TextUtils.isEmpty(activityEntity.getDescription())) {
                unlockTipsView.setVisibility(View.VISIBLE);
                unlockTipsView.setText(Html.fromHtml(activityEntity.getDescription()));
                unlockTipsView.setOnClickListener(null);
            }
        }
    }

    /**
     * Wires the player's stave and explain toggles to their panels, which exclude each other:
     * showing one always hides the other. The listeners capture this data, so each call replaces
     * them with ones for the newly bound media.
     */
    private void bindPlayerCallbacks(final MediaDataEntity data) {
        // 五线谱
        mediaPlayer.setOnMediaStaveSelectedListener(new AppMediaPlayer.OnMediaStaveSelectedListener() {
            // Opening or closing the stave panel always hides the explanation panel first.
            @Override
            public void onMediaStaveSelected(boolean selected) {
                // 隐藏文字讲解
                explainLayout.setVisibility(View.GONE);
                // 弹出五线谱
                staveLayout.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        });
        // 文字讲解
        mediaPlayer.setOnMediaExplainSelectedListener(new AppMediaPlayer.OnMediaExplainSelectedListener() {
            // The explanation page is loaded only when the panel is opened, the URL is not empty,
            // and it differs from the WebView's current URL, so reopening the panel keeps the
            // loaded page.
            @Override
            public void onMediaExplainSelected(boolean selected) {
                // 隐藏五线谱
                staveLayout.setVisibility(View.GONE);
                // 弹出文字讲解
                explainLayout.setVisibility(selected ? View.VISIBLE : View.GONE);
                // 如果选择显示文字讲解且讲解URL有效且和之前URL不一致时重新定向数据
                if (selected && !TextUtils.isEmpty(data.getExplainUrl()) &&
                        !data.getExplainUrl().equals(explainWebView.getUrl())) {
                    // The request headers for the explanation URL are built by
                    // WebViewActivity.buildRequestHeaders.
                    Map<String, String> headerMap = WebViewActivity.buildRequestHeaders(
                            mActivity, data.getExplainUrl()
                    );
                    explainWebView.loadUrl(data.getExplainUrl(), headerMap);
                }
            }
        });
        // A banner is built only when the media has stave images.
        if (data.getStaveImages() != null && data.getStaveImages().size() > 0) {
            ConvenientBanner banner = new ConvenientBanner(mActivity);
            banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            // The banner and the popup both use this copy, so a click opens the popup at the same
            // index as the tapped page.
            final ArrayList<String> staveImgsArray = new ArrayList<>(data.getStaveImages());
            if (staveImgsArray.size() <= 0) {
                banner.setCanLoop(false);
                banner.setPageIndicator(new int[]{
                        R.drawable.shape_indicator_transparent, R.drawable.shape_indicator_transparent
                });
            } else {
                banner.setCanLoop(true);
                banner.setPageIndicator(new int[]{
                        R.drawable.shape_indicator_normal, R.drawable.shape_indicator_focus
                });
            }
            banner.setPages(new CBViewHolderCreator<StaveBannerHolder>() {
                @Override
                public StaveBannerHolder createHolder() {
                    return new StaveBannerHolder();
                }
            }, staveImgsArray);
            // Tapping a stave page opens a full-screen picture popup on the tapped index over the
            // same image list.
            banner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int i) {
                    PictureDetailPopupWindow popupWindow = new PictureDetailPopupWindow(mActivity, staveImgsArray);
                    popupWindow.showPage(i);
                    popupWindow.show();
                }
            });
            // The banner starts on its first page, and any banner from earlier media is removed
            // before this one is added.
            banner.setcurrentitem(0);
            staveContainer.removeAllViews();
            staveContainer.addView(banner);
        }
    }

    /**
     * Redraws everything from album and commendBean: updateIntroduce, then refreshPrice, whose
     * result decides updatePlayer. The recommend list on the catalog page is updated even when
     * album is null.
     */
    public void refreshViews() {
        if (album != null) {
            // 介绍页
            updateIntroduce();
            // refreshPrice must run before updatePlayer, because it rebuilds sections and sets
            // payPrice.
            updatePlayer(refreshPrice());
        } else {
            showCustomToast("数据出错，请稍后再试");
        }
        if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
            // The recommend section is hidden when commendBean is null or its datas list is empty.
            // Otherwise datas is copied into a new list and converted with
            // SectionListHelper.buildSections.
            if (commendBean != null && commendBean.datas != null && commendBean.datas.size() > 0) {
                pagerAdapter.lessonCatalogV2Fragment.getRecommendLayout().setVisibility(View.VISIBLE);
                ArrayList<SectionBean> list = new ArrayList<>();
                list.addAll(commendBean.datas);
                pagerAdapter.lessonCatalogV2Fragment.getRecommendView().setData(SectionListHelper.buildSections(mContext, list, true));
            } else {
                pagerAdapter.lessonCatalogV2Fragment.getRecommendLayout().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // JCVideoPlayer.releaseAllVideos runs on every pause, not only when this fragment's media
        // is playing.
        JCVideoPlayer.releaseAllVideos();
        // Since playCompleted starts false, a pause before anything was prepared also sends BREAK
        // with duration 0, provided album is set.
        if (!playCompleted) {
            reportPlayAction("BREAK");
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the one-second tick before releasing the player, so no queued 233 message runs
        // after teardown.
        timerHandler.removeMessages(233);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The receiver exists only when init found album data, so this check avoids unregistering
        // one that was never registered.
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * 收集五线谱
     *
     * @param list 原始数据
     * @return 图片数组
     */
    private ArrayList<String> collectStaveImages(List<StaveEntity> list) {
        // Returns the image list of the first stave entry only. The result is never null: it is
        // empty when the list is null or empty, or when the first entry has no images.
        ArrayList<String> images = new ArrayList<>();
        if (list != null && list.size() > 0) {
            StaveEntity stave = list.get(0);
            if (stave != null && stave.getImgs() != null && stave.getImgs().size() > 0) {
                images.addAll(stave.getImgs());
            }
        }
        return images;
    }

    /**
     * 分享
     */
    private void onShare() {
        // Does nothing when there is no album or no share link. The PFShare helper is created on
        // the first share and reused, and it needs the host activity to be a BaseActivity.
        if (album != null && !TextUtils.isEmpty(album.share_link)) {
            if (shareHelper == null) {
                shareHelper = new PFShare((BaseActivity) mActivity);
            }
            shareHelper.share(album.share_link);
        }
    }


    /**
     * 购买课程
     */
    public void requestAlbumOrder() {
        // Users who are not logged in are sent to the phone login screen and no request is made.
        // Otherwise the user id and album id are posted to albumOrderUrl, and a successful
        // response opens the pay dialog.
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
        } else {
            showLoadingDialog("请稍后...");
            JSONObject json = new JSONObject();
            try {
                json.put("userId", AccountInfoManager.sharedManager().loginUserId());
                json.put("albumId", album.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = PFInterface.albumOrderUrl();
            // The loading dialog stays up until the response arrives; both the success and failure
            // paths dismiss it.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mActivity, url, json.toString(), "",
                    new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String cancel) {
                            dismissLoadingDialog();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // getInt throws when "errorCode" is missing, and that is caught
                                // below as a failure, unlike optInt in parseAlbumResponse.
                                if (jsonObject.getInt("errorCode") == 0) {
                                    Gson gson = new Gson();
                                    PFGoodsBuyActivity.Options options = gson
                                            .fromJson(jsonObject.optString("options", ""), PFGoodsBuyActivity.Options.class);
                                    QuestionTradeBean tarde = gson.fromJson(jsonObject.optString("albumTrade", ""),
                                            QuestionTradeBean.class);
                                    // Both options and albumTrade are needed. If either is
                                    // missing, showPayDialog gets null options and shows its error
                                    // dialog instead.
                                    if (options != null && tarde != null) {
                                        showPayDialog(options, tarde.id);
                                    } else {
                                        showPayDialog((PFGoodsBuyActivity.Options) null, (String) null);
                                    }
                                    dismissLoadingDialog();
                                } else {
                                    onRequestFailed(spiceInstance, cancel);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Bad JSON in a successful response ends in the same unlock-failed
                                // toast as a network failure.
                                onRequestFailed(spiceInstance, cancel);
                            }
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance spiceInstance, String arg) {
                            dismissLoadingDialog();
                            showCustomToast("解锁失败");
                        }
                    })
            );
        }
    }

    /**
     * Null options show an error alert and no dialog. Otherwise the options and trade id are
     * stored in fields, because the list's click handler reads them later.
     */
    private void showPayDialog(PFGoodsBuyActivity.Options bean, String payId) {
        if (bean == null) {
            dismissLoadingDialog();
            showAlertDialog("错误", "支付方式获取失败");
        } else {
            goodsOptions = bean;
            this.payId = payId;
            payDialog = new AlertDialog.Builder(mActivity).create();
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_question_pay, null);
            payDialog.setView(contentView);
            HtmlView payTipsView = (HtmlView) contentView.findViewById(R.id.pay_tips);
            // payTips has its HTML4 entities unescaped and is wrapped in a div before loadHtml; an
            // empty value hides the view.
            if (!TextUtils.isEmpty(goodsOptions.payTips)) {
                payTipsView.loadHtml("<div>" + StringEscapeUtils.unescapeHtml4(goodsOptions.payTips) + "</div>");
                payTipsView.setVisibility(View.VISIBLE);
            } else {
                payTipsView.setVisibility(View.GONE);
            }
            PayAdapter adpater = new PayAdapter();
            ListView lv_pay = (ListView) contentView.findViewById(R.id.pay_list);
            lv_pay.setAdapter(adpater);
            lv_pay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The adapter's getItem returns null, so the option is looked up by position
                    // in goodsOptions.
                    PFGoodsBuyActivity.PayOptions tag = goodsOptions.payOptions.get(i);
                    // A new Bean is made on each tap, carrying the trade id stored when the dialog
                    // opened.
                    payBean = new PFInsertCoinActivity.Bean();
                    payBean.id = LessonCreationV2Fragment.this.payId;
                    if (payListener == null) {
                        // On success the user's properties are reloaded, the pay dialog is
                        // dismissed, a confirmation is shown, and the album reloads 1000 ms later.
                        // On failure the error's message is shown, or "失败！" when there is none.
                        payListener = new PFPayer.PayerListener() {
                            @Override
                            public void onPayFailed(PFPayer payer, Error e) {
                                showAlertDialog("支付结果", (e != null) ? e.getMessage() : "失败！");
                            }

                            @Override
                            public void onPaySeccuss(PFPayer pf) {
                                AccountInfoManager.sharedManager().reloadUserProperty();
                                if (payDialog != null && payDialog.isShowing()) {
                                    payDialog.dismiss();
                                }
                                ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                                // 延迟1000毫秒后刷新
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadAlbum();
                                    }
                                }, 1000);
                            }
                        };
                    }
                    // Pay channels are matched as exact strings. Any value other than "alipay",
                    // "wxpay" or "CASH_RMB" does nothing on tap.
                    if (tag.pay_channel.equals("alipay")) {
                        // 支付宝移动支付RMB
                        String url = PFInterface.albumPayAlipayUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeAlipay((BaseActivity) mActivity, payBean, url);
                        payer.setListener(payListener);
                        payer.startPay();
                    } else if (tag.pay_channel.equals("wxpay")) {
                        // 微信支付
                        String url = PFInterface.albumPayWechatUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeWeichat((BaseActivity) mActivity, payBean, url);
                        payer.setListener(payListener);
                        payer.startPay();
                    } else if (tag.pay_channel.equals("CASH_RMB")) {
                        // 余额支付
                        try {
                            // Errors from the cash request are printed and swallowed, leaving the
                            // dialog open.
                            requestCashPay();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            payDialog.show();
            // The list height is fitted only after the dialog is shown.
            CommonUtils2.fitListViewHeight(lv_pay);
        }
    }

    /**
     * Lists goodsOptions.payOptions, so goodsOptions must be set before this adapter is attached.
     * getItem and getItemId return placeholders, and callers use the position instead.
     */
    private class PayAdapter extends BaseAdapter {
        LayoutInflater mInflater = LayoutInflater.from(mContext);

        @Override
        public int getCount() {
            return goodsOptions.payOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Row views are reused when offered, so every field below is set again on each call.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_question_pay, null);
            }
            InstrumentedDraweeView dv_icon = (InstrumentedDraweeView) view.findViewById(R.id.pay_icon);
            TextView tv_name = (TextView) view.findViewById(R.id.pay_name);
            PFGoodsBuyActivity.PayOptions option = goodsOptions.payOptions.get(i);
            // The icon is requested at the pixel size of dimen dp_20 in both width and height.
            int size = (int) getResources().getDimension(R.dimen.dp_20);
            // option.icon is parsed as an integer attachment id, so a non-numeric icon value
            // throws here.
            ImageRequest req = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse(
                            PFInterface.imageAttachmentUrl(
                                    Integer.valueOf(option.icon), new PFInterface.Size(size, size)))).build();
            // Passing the view's old controller lets Fresco reuse it for recycled rows. The view's
            // own listener is attached and animations play automatically.
            DraweeController ctrl = ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder)
                    Fresco.newDraweeControllerBuilder().setImageRequest(req)).setOldController(dv_icon.getController())).setControllerListener(
                    dv_icon.getListener())).setAutoPlayAnimations(true)).build();
            dv_icon.setController(ctrl);
            tv_name.setText(option.title);
            // 余额支付未设置标题时显示余额
            if (option.pay_channel.equals("CASH_RMB") && option.title.length() <= 0) {
                // A cash option without a title shows the user's current balance instead.
                tv_name.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
            }
            return view;
        }
    }

    /**
     * 刷新专辑
     */
    public void reloadAlbum() {
        // Fetches the album again and redraws it through parseAlbumResponse with refresh true.
        // Without an album or a positive id it only shows the network toast. Every outcome stops
        // the pull-to-refresh spinners on the introduce and catalog pages.
        if (album != null && album.id > 0) {
            // The player is reset before the request, so the old media stops even if the reload
            // fails.
            mediaPlayer.resetPlayer(true);
            // The selected slice's music id is sent so the same slice can stay selected; -1 is
            // sent when there is none. It is narrowed to int for albumVX.
            long musicId = -1;
            if (album.section_selected >= 0 && sections.size() > album.section_selected) {
                LessonSectionEntity avSection = sections.get(album.section_selected);
                LessonSliceEntity avSlice = avSection.getSlices().get(avSection.getSelected());
                musicId = avSlice.getMusic_id();
            }
            String url = PFInterface.albumVX(album.id, (int) musicId);
            // The extra query from the arguments is appended with "&"; for example "a=1" turns
            // "<url>" into "<url>&a=1".
            if (!TextUtils.isEmpty(attachQuery)) {
                url = String.format("%s&%s", url, attachQuery);
            }
            String tag = "freshRequestTag";
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, url, 72, tag, 0,
                    new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String urlStr) {
                            try {
                                // A parse error, or any exception while redrawing, is sent to
                                // onRequestFailed, which shows the toast and stops the spinners
                                // just as a network failure does.
                                parseAlbumResponse(result, true);
                                // 刷新课程介绍页
                                if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                    pagerAdapter.lessonIntroduceFragment.getRefreshLayout().setRefreshing(false);
                                }
                                // 刷新课程目录页
                                if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                                    pagerAdapter.lessonCatalogV2Fragment.getRefreshLayout().setRefreshing(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                onRequestFailed(spiceInstance, urlStr);
                            }
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance spiceInstance, String urlStr) {
                            showCustomToast("请求失败，请检查网络");
                            // 刷新课程介绍页
                            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                pagerAdapter.lessonIntroduceFragment.getRefreshLayout().setRefreshing(false);
                            }
                            // 刷新课程目录页
                            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                                pagerAdapter.lessonCatalogV2Fragment.getRefreshLayout().setRefreshing(false);
                            }
                        }
                    }));
        } else {
            showCustomToast("请求失败，请检查网络");
            // 刷新课程介绍页
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getRefreshLayout().setRefreshing(false);
            }
            // 刷新课程目录页
            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                pagerAdapter.lessonCatalogV2Fragment.getRefreshLayout().setRefreshing(false);
            }
        }
    }

    private void requestCashPay() throws JSONException {
        // Posts only the stored trade id to albumPayUrl. errorCode 0 follows the same steps as a
        // successful channel payment; any other outcome only dismisses the loading dialog, with no
        // message.
        showLoadingDialog("提交中，请稍后...");
        String url = PFInterface.albumPayUrl();
        JSONObject json = new JSONObject();
        json.put("id", payId);
        // The loading dialog is dismissed on both paths; the success path dismisses it after
        // scheduling the reload.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mActivity, url, json.toString(), "",
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String cancel) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("errorCode") == 0) {
                                AccountInfoManager.sharedManager().reloadUserProperty();
                                if (payDialog != null && payDialog.isShowing()) {
                                    payDialog.dismiss();
                                }
                                ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                });
                                // 延迟1000毫秒后刷新
                                new Handler().postDelayed(new Runnable() {
                                    // The album reloads 1000 ms after success, matching the
                                    // channel payment listener.
                                    @Override
                                    public void run() {
                                        reloadAlbum();
                                    }
                                }, 1000);
                                dismissLoadingDialog();
                            } else {
                                onRequestFailed(spiceInstance, cancel);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onRequestFailed(spiceInstance, cancel);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance spiceInstance, String arg) {
                        dismissLoadingDialog();
                    }
                })
        );
    }

    /**
     * Creates each page fragment once and keeps it in a field, because the parent writes into
     * these fragments' views directly. Positions 0, 1 and 2 map to introduce, catalog and discuss,
     * and any other position gets the introduce fragment.
     */
    private class LessonCreationPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        // 课程介绍
        private LessonIntroduceFragment lessonIntroduceFragment;
        // 课程目录
        private LessonCatalogV2Fragment lessonCatalogV2Fragment;
        // 课程讨论
        private LessonDiscussFragment lessonDiscussFragment;

        private LessonCreationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
                case 0:
                    if (lessonIntroduceFragment == null) {
                        lessonIntroduceFragment = LessonIntroduceFragment.newInstance();
                    }
                    fragment = lessonIntroduceFragment;
                    break;
                case 1:
                    if (lessonCatalogV2Fragment == null) {
                        lessonCatalogV2Fragment = LessonCatalogV2Fragment.newInstance();
                    }
                    fragment = lessonCatalogV2Fragment;
                    break;
                case 2:
                    if (lessonDiscussFragment == null) {
                        lessonDiscussFragment = LessonDiscussFragment.newInstance();
                    }
                    fragment = lessonDiscussFragment;
                    break;
                default:
                    if (lessonIntroduceFragment == null) {
                        lessonIntroduceFragment = LessonIntroduceFragment.newInstance();
                    }
                    fragment = lessonIntroduceFragment;
                    break;
            }
            return fragment;
        }

        /**
         * Fixed at three pages, matching the three navigation buttons.
         */
        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * 开始练习，需要时先下载微课
     */
    private void onStartTrain() {
        // With packages missing, every bottom button is made unclickable, the label starts at 0M
        // of the total, the counters reset, and the first download begins. Otherwise practice
        // opens directly, provided album is set.
        if (pendingTrains.size() > 0) {
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getBottomButton().setClickable(false);
                // Example: a total of 5,242,880 shows as 5,242,880 / 1024 = 5120 (integer
                // division), then 5120 / 1024.0 = "5.00M".
                pagerAdapter.lessonIntroduceFragment.getBottomButton().setText(String.format("下载中 0M/%.2fM", totalDownloadSize / 1024 / 1024.f));
            }
            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setClickable(false);
                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText(String.format("下载中 0M/%.2fM", totalDownloadSize / 1024 / 1024.f));
            }
            if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                pagerAdapter.lessonDiscussFragment.getBottomButton().setClickable(false);
                pagerAdapter.lessonDiscussFragment.getBottomButton().setText(String.format("下载中 0M/%.2fM", totalDownloadSize / 1024 / 1024.f));
            }
            // Both counters are reset here, so a new run starts from the first queued package even
            // after an earlier run failed part way.
            trainIndex = 0;
            downloadedSize = 0;
            // 下载并解压
            downloadNextTrain();
        } else {
            if (album != null) {
                // 启动弹琴
                startPracticeWeb();
            }
        }
    }

    /**
     * 下载微课
     */
    private void downloadNextTrain() {
        // Handles pendingTrains[trainIndex]: a zip already present is unzipped at once, and the
        // method calls itself for the next package, otherwise a download is queued. Once the index
        // passes the end, the buttons are restored, the queue is cleared and practice opens.
        if (trainIndex >= pendingTrains.size()) {
            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                pagerAdapter.lessonIntroduceFragment.getBottomButton().setClickable(true);
                pagerAdapter.lessonIntroduceFragment.getBottomButton().setText("开始练习 GO");
                pagerAdapter.lessonIntroduceFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setClickable(true);
                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText("开始练习 GO");
                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                pagerAdapter.lessonDiscussFragment.getBottomButton().setClickable(true);
                pagerAdapter.lessonDiscussFragment.getBottomButton().setText("开始练习 GO");
                pagerAdapter.lessonDiscussFragment.getBottomButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Clearing the queue here means a later tap on the start button goes straight to
            // practice until prepareTrainFiles runs again.
            pendingTrains.clear();
            // 启动弹琴
            startPracticeWeb();
        } else {
            final TrainEntity train = pendingTrains.get(trainIndex);
            // A zip left from an earlier download is used without downloading again. If unzipping
            // it fails, both files are deleted and the method falls through to download a fresh
            // copy.
            if (train.getZipFile().exists()) {
                try {
                    // 移除无用文件
                    FileUtils2.deleteFile(train.getUnzipFile(), true);
                    // The old unzip folder is deleted first, so the folder only ever holds one
                    // complete extraction. The zip is deleted after a successful unzip.
                    ZipUtils.UnZipFolder(train.getZipFile().getAbsolutePath(), train.getUnzipFile().getAbsolutePath());
                    FileUtils2.deleteFile(train.getZipFile(), false);
                    trainIndex++;
                    downloadedSize += train.getRes_size();
                    if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonIntroduceFragment.getBottomButton().setText(String.format("下载中 %.2fM/%.2fM", downloadedSize / 1024 / 1024.f, totalDownloadSize / 1024 / 1024.f));
                    }
                    if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                        pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText(String.format("下载中 %.2fM/%.2fM", downloadedSize / 1024 / 1024.f, totalDownloadSize / 1024 / 1024.f));
                    }
                    if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                        pagerAdapter.lessonDiscussFragment.getBottomButton().setText(String.format("下载中 %.2fM/%.2fM", downloadedSize / 1024 / 1024.f, totalDownloadSize / 1024 / 1024.f));
                    }
                    // The recursion goes only as deep as the run of packages whose zips are
                    // already present; the first missing zip ends it by queuing a download.
                    downloadNextTrain();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    FileUtils2.deleteFile(train.getZipFile(), false);
                    FileUtils2.deleteFile(train.getUnzipFile(), true);
                }
            }
            // The file is saved as "train/<md5 of URL>.zip" under the external files directory,
            // which is the same path prepareTrainFiles gave getZipFile. The system notification is
            // hidden.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(train.getRes_url()))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setDestinationInExternalFilesDir(
                            mContext, "train", String.format("%s.zip", MD5.hexdigest(train.getRes_url()))
                    )
                    .setMimeType("application/zip");
            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // The id is kept so the receiver reacts only to this download's completion broadcast.
            downloadId = manager.enqueue(request);
        }
    }

    /**
     * 开启创作
     */
    public void startCreation() {
        // Opens the creation screen for this album. Without album data it only shows a wait toast.
        if (album == null) {
            showCustomToast("正在请求数据，请耐心等待。");
        } else {
            int toUserId = 0;
            String toUserName = "";
            int albumId = album.id > 0 ? album.id : 0;
            // A target user is passed only when the author has a positive numeric id, is a teacher
            // whose q_enable is "1", and is not the logged-in user. Otherwise id 0 and an empty
            // name are passed.
            if (album.user != null &&
                    !TextUtils.isEmpty(album.user.id) &&
                    Integer.parseInt(album.user.id) > 0 &&
                    album.user.teacher != null &&
                    "1".equals(album.user.teacher.q_enable) &&
                    accountManager.loginUserId() != Integer.parseInt(album.user.id)) {
                toUserId = Integer.valueOf(album.user.id);
                toUserName = album.user.nickname;
            }

            // The images come from the album's own stave list, using only its first entry, not
            // from the selected slice.
            startActivity(CreationGenerateActivity.createIntent(mActivity, 0, "",
                    toUserId, toUserName, albumId, collectStaveImages(album.pus)));
        }
    }

    /**
     * 跳转到弹琴界面
     */
    public void startPracticeWeb() {
        // Needs album.training_app with its unzip folder already set. The start-practice button is
        // wired only when training_app exists, and prepareTrainFiles sets that folder first.
        String json = new Gson().toJson(this.slices, new TypeToken<List<LessonSliceEntity>>() {
        }.getType());
        // The practice screen is pointed at "<unzip folder>/index.html" inside the extracted
        // practice app.
        String entry = String.format("%s/index.html", album.training_app.getUnzipFile().getAbsolutePath());
        startActivity(PracticeWebActivity.createIntent(mContext, (long) album.id, album.title, this.slices, entry, json, 0));
    }

    /**
     * 准备微课资源
     */
    private void prepareTrainFiles() {
        // Rebuilds the download queue from scratch: the practice app first, then each entry of
        // album.slices that has a training resource. Each package is named by the MD5 of its
        // resource URL, used both for the zip and the folder, and only packages without an unzip
        // folder are queued and added to the total.
        pendingTrains.clear();
        totalDownloadSize = 0;
        // A practice app without a resource URL gets no paths and is never queued.
        if (album.training_app != null && !TextUtils.isEmpty(album.training_app.getRes_url())) {
            String md5 = MD5.hexdigest(album.training_app.getRes_url());
            // 微课文件夹
            album.training_app.setUnzipFile(new File(String.format("%s/%s", internalTrainDir, md5)));
            album.training_app.setZipFile(new File(String.format("%s/%s.zip", trainDir, md5)));
            // Only folders that already exist count as done; an existing zip alone still queues
            // the package, and downloadNextTrain then reuses that zip.
            if (!album.training_app.getUnzipFile().exists()) {
                // 没有下载微课
                pendingTrains.add(album.training_app);
                totalDownloadSize += album.training_app.getRes_size();
            }
        }
        if (album.slices != null && album.slices.size() > 0) {
            for (LessonSliceEntity slice : album.slices) {
                if (slice.getTraining() != null && !TextUtils.isEmpty(slice.getTraining().getRes_url())) {
                    String md5 = MD5.hexdigest(slice.getTraining().getRes_url());
                    // 微课文件夹
                    slice.getTraining().setUnzipFile(new File(String.format("%s/%s", internalTrainDir, md5)));
                    // The slice is given its unzip folder path, whether or not that folder exists
                    // yet.
                    slice.setDir(slice.getTraining().getUnzipFile().getAbsolutePath());
                    slice.getTraining().setZipFile(new File(String.format("%s/%s.zip", trainDir, md5)));
                    if (!slice.getTraining().getUnzipFile().exists()) {
                        // 没有下载微课
                        pendingTrains.add(slice.getTraining());
                        totalDownloadSize += slice.getTraining().getRes_size();
                    }
                }
            }
        }
    }

    /**
     * 课程订阅
     */
    public void subscribe() {
        // Logged-out users are sent to login. Otherwise, when album has a positive id, a subscribe
        // request is posted; without one nothing happens.
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
        } else {
            if (album != null && album.id > 0) {
                showLoadingDialog("订阅中，请稍后");
                String url = PFInterface.albumSubscribe();
                // 请求参数
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", accountManager.loginUserId());
                    json.put("albumId", album.id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mActivity, url, json.toString(), "",
                        new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String urlStr) {
                                dismissLoadingDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // Only the "errorCode" value 0 counts as success; anything
                                    // else, or bad JSON, shows the subscribe failure toast.
                                    if (jsonObject.optInt("errorCode") == 0) {
                                        showCustomToast("订阅成功");
                                        // Any positive value reads as subscribed in
                                        // updateIntroduce, so the button stays selected across
                                        // later redraws.
                                        album.subscribed = 233;
                                        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                            pagerAdapter.lessonIntroduceFragment.getSubscribeButton().setSelected(true);
                                        }
                                    } else {
                                        onRequestFailed(spiceInstance, urlStr);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onRequestFailed(spiceInstance, urlStr);
                                }
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance spiceInstance, String urlStr) {
                                dismissLoadingDialog();
                                showCustomToast("订阅失败，请检查网络");
                            }
                        })
                );
            }
        }
    }

    /**
     * 课程取消订阅
     */
    public void unsubscribe() {
        // Mirrors subscribe with the unsubscribe URL. On success subscribed becomes 0, so
        // updateIntroduce shows the button unselected.
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
        } else {
            if (album != null && album.id > 0) {
                showLoadingDialog("取消中，请稍后");
                String url = PFInterface.albumUnSubscribe();
                // 请求参数
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", accountManager.loginUserId());
                    json.put("albumId", album.id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mActivity, url, json.toString(), "",
                        new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String urlStr) {
                                dismissLoadingDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.optInt("errorCode") == 0) {
                                        showCustomToast("取消成功");
                                        album.subscribed = 0;
                                        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                            pagerAdapter.lessonIntroduceFragment.getSubscribeButton().setSelected(false);
                                        }
                                    } else {
                                        onRequestFailed(spiceInstance, urlStr);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onRequestFailed(spiceInstance, urlStr);
                                }
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance spiceInstance, String urlStr) {
                                dismissLoadingDialog();
                                showCustomToast("取消失败，请检查网络");
                            }
                        })
                );
            }
        }
    }

    /**
     * 关注用户
     */
    public void followUser() {
        // Logged-out users are sent to login. Otherwise, when the album has an author id, a follow
        // request is posted for that author.
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
        } else {
            if (album != null && album.user != null && !TextUtils.isEmpty(album.user.id)) {
                showLoadingDialog("关注中，请稍后");
                String url = PFInterface.friendshipFollowUrl();
                // 请求参数
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", accountManager.loginUserId());
                    json.put("toUserId", album.user.id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(mActivity, url, json.toString(), "",
                        new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String urlStr) {
                                dismissLoadingDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.optInt("errorCode") == 0) {
                                        showCustomToast("关注成功");
                                        Gson gson = new Gson();
                                        // The friendship in the response replaces the author's old
                                        // one, so later redraws use the new follow state.
                                        album.user.friendship = gson.fromJson(
                                                jsonObject.optString("friendship"),
                                                UserBean.Friendship.class);
                                        int followState = 0;
                                        int blackState = 0;
                                        if (album.user.friendship != null) {
                                            followState = album.user.friendship.getFollowState();
                                            blackState = album.user.friendship.getBlackState();
                                        }
                                        // Ownership is worked out with the same rule refreshPrice
                                        // uses, so the follow button agrees with the introduce
                                        // page.
                                        boolean isOwner = accountManager.isUserLogined() &&
                                                (album.user != null && !TextUtils.isEmpty(album.user.id)) &&
                                                (accountManager.loginUserId() == Integer.parseInt(album.user.id));
                                        if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                            CommonUtils2.setViewVisibility(
                                                    pagerAdapter.lessonIntroduceFragment.getFollowButton(), blackState, followState, isOwner);
                                        }
                                    } else {
                                        onRequestFailed(spiceInstance, urlStr);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onRequestFailed(spiceInstance, urlStr);
                                }
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance spiceInstance, String urlStr) {
                                dismissLoadingDialog();
                                showCustomToast("关注失败，请检查网络");
                            }
                        })
                );
            }
        }
    }

    /**
     * 获取专辑选中的musicid
     *
     * @return 选中课程的musicid，没有时为0
     */
    public int getCurrentMusicId() {
        // Returns 0 when there is no album or no selected slice; otherwise the selected slice's
        // music id, narrowed from long to int.
        int musicId = 0;
        // The index checks match the ones used by updatePlayer and reloadAlbum.
        if (album != null && album.section_selected >= 0 && sections.size() > album.section_selected) {
            LessonSectionEntity avSection = sections.get(album.section_selected);
            musicId = (int) avSection.getSlices().get(avSection.getSelected()).getMusic_id().longValue();
        }
        return musicId;
    }

    /**
     * Does nothing without an album. Sends the album id, user id, selected music id, action, the
     * time in whole seconds and playSeconds through CommonUtils2.reportAlbumProgress.
     */
    public void reportPlayAction(String action) {
        if (album != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("albumId", album.id);
                json.put("userId", accountManager.loginUserId());
                json.put("musicId", getCurrentMusicId());
                json.put("action", action);
                // Milliseconds are divided by 1000 with integer division, so 1,700,000,000,999 ms
                // becomes 1,700,000,000 s.
                json.put("actionTime", System.currentTimeMillis() / 1000L);
                json.put("duration", playSeconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CommonUtils2.reportAlbumProgress(json.toString());
        }
    }

    public AlbumBean getAlbum() {
        return album;
    }

    /**
     * Returns the live list that refreshPrice clears and refills, not a copy.
     */
    public ArrayList<LessonSectionEntity> getSections() {
        return sections;
    }

    public AppMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlayCompleted() {
        return playCompleted;
    }

    /**
     * Handles the actions registered in registerReceivers: a finished practice download continues
     * the queue, while a payment success, login, new question or new talk reloads the album.
     */
    private class LessonCreationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Completion broadcasts for any other download id are ignored, so only the
                    // request queued by downloadNextTrain moves the queue forward.
                    if (downloadId == id) {
                        // trainIndex still points at the package of downloadId, because it only
                        // advances after a successful unzip.
                        final TrainEntity train = pendingTrains.get(trainIndex);
                        try {
                            // Same steps as unzipping an existing zip in downloadNextTrain: remove
                            // the old folder, extract, delete the zip, then add this package's
                            // size to the progress total.
                            FileUtils2.deleteFile(train.getUnzipFile(), true);
                            ZipUtils.UnZipFolder(train.getZipFile().getAbsolutePath(), train.getUnzipFile().getAbsolutePath());
                            FileUtils2.deleteFile(train.getZipFile(), false);
                            trainIndex++;
                            downloadedSize += train.getRes_size();
                            // 刷新按钮状态
                            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                pagerAdapter.lessonIntroduceFragment.getBottomButton().setText(String.format("下载中 %.2fM/%.2fM", downloadedSize / 1024 / 1024.f, totalDownloadSize / 1024 / 1024.f));
                            }
                            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText(String.format("下载中 %.2fM/%.2fM", downloadedSize / 1024 / 1024.f, totalDownloadSize / 1024 / 1024.f));
                            }
                            if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                                pagerAdapter.lessonDiscussFragment.getBottomButton().setText(String.format("下载中 %.2fM/%.2fM", downloadedSize / 1024 / 1024.f, totalDownloadSize / 1024 / 1024.f));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileUtils2.deleteFile(train.getZipFile(), false);
                            FileUtils2.deleteFile(train.getUnzipFile(), true);
                            // A failed download leaves nothing to unzip; queuing it again would
                            // repeat forever, so the user is told and may start again.
                            showCustomToast("下载失败，请稍后再试");
                            if (pagerAdapter.lessonIntroduceFragment != null && pagerAdapter.lessonIntroduceFragment.getBottomLayout() != null) {
                                pagerAdapter.lessonIntroduceFragment.getBottomButton().setClickable(true);
                                pagerAdapter.lessonIntroduceFragment.getBottomButton().setText("开始练习 GO");
                            }
                            if (pagerAdapter.lessonCatalogV2Fragment != null && pagerAdapter.lessonCatalogV2Fragment.getBottomLayout() != null) {
                                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setClickable(true);
                                pagerAdapter.lessonCatalogV2Fragment.getBottomButton().setText("开始练习 GO");
                            }
                            if (pagerAdapter.lessonDiscussFragment != null && pagerAdapter.lessonDiscussFragment.getBottomLayout() != null) {
                                pagerAdapter.lessonDiscussFragment.getBottomButton().setClickable(true);
                                pagerAdapter.lessonDiscussFragment.getBottomButton().setText("开始练习 GO");
                            }
                            // Leaves the switch before downloadNextTrain, so the queue stops at
                            // the failed package. A later tap restarts from the first package,
                            // because onStartTrain resets trainIndex.
                            break;
                        }
                        // Continues with the next package, or finishes the run and opens practice
                        // once the queue is done.
                        downloadNextTrain();
                    }
                    break;
                // The pay dialog closes and the album reloads so the new purchase state is shown.
                case "wechat_pay_success":
                    if (payDialog != null && payDialog.isShowing()) {
                        payDialog.dismiss();
                    }
                    // 刷新课程
                    reloadAlbum();
                    break;
                // 用户登录成功
                case "NOTIFICATION_USER_LOG_IN":
                    // 刷新课程
                    reloadAlbum();
                    // Reloads so the purchase, VIP and ownership state reflect the newly logged-in
                    // user.
                    break;
                // A new question or talk only reloads the album; neither action has handling of
                // its own.
                case "NOTIFICATION_MUSIC_QUESTION":
                case "NOTIFICATION_TALK_ADD":
                    reloadAlbum();
                    break;
                default:
                    break;
            }
        }
    }
}
