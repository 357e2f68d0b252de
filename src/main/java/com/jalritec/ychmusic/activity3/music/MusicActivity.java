/*
 * Shows the detail page for one musical work as a fragment: a video through the embedded
 * JCMediaPlayerSimple, or an audio track through the shared MusicApplication.player, with
 * alternate "tones" played through PFMusicXmlPlayer. Around the player it shows the author, an
 * album strip, recommended sections, praise avatars, a paged comment list, and a lock panel with
 * purchase dialogs. initViews builds every view and then the MusicDetailPresenter, which reports
 * back through the MusicView callbacks (showMusic, showComments, showTones, showBuyOptions and the
 * rest). Playback state is shared through selectedButton, userPaused, isPlayerPrepared and
 * listenSeconds, which reportAction sends as listening statistics. Two broadcast receivers are
 * registered during setup and unregistered in onDestroy.
 */
package com.jalritec.ychmusic.activity3.music;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.CenterButton;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFPayer;
import com.jalritec.common.PagedList;
import com.jalritec.cycleviewpager.model.CycleImageItem;
import com.jalritec.cycleviewpager.util.CycleImageFactory;
import com.jalritec.cycleviewpager.lib.CycleViewPager;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.MusicBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.model.RewardsBean;
import com.jalritec.model.SectionBean;
import com.jalritec.model.UserBean;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.jcplayer.JCMediaPlayerSimple;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFViewRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.UserListActivity;
import com.jalritec.ychmusic.activity3.lessons.PublishLessonsActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.AvatarAdapter;
import com.jalritec.ychmusic.adapter.CommentAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.ychmusic.presenter.MusicDetailPresenter;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Fragment that also acts as the listener for its own parts: tone buttons (CDStateLisener),
 * single-work payments (PayerListener), the shared audio player (onPrepared, onEnded, onUpdate),
 * the tone player (onProgress), presenter callbacks (MusicView), comment row clicks, and image
 * loading for the cycle pager.
 */
public class MusicActivity extends BaseFragment<MusicDetailPresenter> implements PFCDStyleButton.CDStateLisener,
        PFPayer.PayerListener, Player.OnPlayListener,PFMusicXmlPlayer.XmlPlayerListener,
        MusicView, OnItemClickListener2,ImageLoadingListener {
    /**
     * Set from music.id in initViews and again in showMusic, which also copies it into
     * presenter.musicId. Reward, delete and statistics calls all use it.
     */
    public int musicId;
    public CycleViewPager cycleViewPager;

    public View userInfoView;
    public View tonesHeaderView;
    public RecyclerView sectionList;

    /**
     * Static handle to the live instance, so static code such as incrementCommentCount can reach
     * the views. It is set in initViews and cleared in onDestroy.
     */
    public static MusicActivity activeInstance = null;
    public RecyclerHeaderFooterAdapter<CommentBean> commentAdapter;
    /**
     * Static list of the works in the current album. showMusic reads its items to build the
     * horizontal album strip, and nothing in this class adds to it.
     */
    public static PagedList<MusicBean> musicHolder = new PagedList<>();
    /**
     * Both albumIndex and albumLessonCount use -1 to mean "no album navigation". showMusic draws
     * the album strip only when both are above -1, and initViews resets both to -1.
     */
    public int albumIndex = -1;
    public int albumLessonCount = -1;
    public int albumId;

    public LinearLayout headerContainer;
    /**
     * Set by openReward just before the reward screen starts, so the onPause that follows leaves
     * the audio playing. onPause clears it again at its end.
     */
    public boolean rewardPending = false;

    /**
     * Reads the comment count from the comment_num label and writes it back plus one, so "12"
     * becomes "13". It needs activeInstance to be non-null and the label to hold a plain integer,
     * because Integer.valueOf throws NumberFormatException otherwise.
     */
    public static void incrementCommentCount() {
        TextView commentTextView=(TextView)activeInstance.findViewById(R.id.comment_num);
        commentTextView.setText(String.valueOf(Integer.valueOf(commentTextView.getText().toString())+1));
    }

    /**
     * Loads a bundled drawable into any DraweeView through Fresco. Passing the view's current
     * controller as the old controller lets Fresco reuse it instead of building a new one.
     */
    public static void showAudioIcon(DraweeView draweeView) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.icon_neirong_yuanyin).setAutoRotateEnabled(true).setLocalThumbnailPreviewsEnabled(true).setProgressiveRenderingEnabled(true).build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(draweeView.getController()).setImageRequest(request).setTapToRetryEnabled(true).setAutoPlayAnimations(true).build();
        draweeView.setController(controller);
    }

    protected JCMediaPlayerSimple mediaPlayer;
    NoteLoader noteLoader;
    private AccountInfoManager accountManager;
    private boolean isAudio;
    private EmojiTextView nicknameView;
    private InstrumentedDraweeView userPortraitView;
    private TextView timeView;
    private TextView playNumView;
    private TextView followButton;
    private ArrayList<RewardCoinBean> rewardCoins;

    private EmojiTextView musicTitleView;
    private SimpleDraweeView verifiedIconView;
    private TextView questionTagView;
    private RelativeLayout questionLayout;
    private TextView questionTipsView;
    private AlbumBean album;
    private LinearLayout eventLayout;
    private SimpleDraweeView eventIconView;
    private TextView eventContentView;
    private TextView locationView;
    private RelativeLayout musicVideoLayout;

    private MusicBean music;
    private LinearLayout lockLayout;

    /**
     * Field initializers run before initViews, so musicId still holds its default 0 here.
     * playVideo overwrites this URL with the work's m3u8 or normal stream before using it.
     */
    protected String mediaUrl = PFInterface.attachmentDownloadUrl(musicId);


    /**
     * Holds every tone button, originalButton included. addToneButton skips duplicates, and
     * showTones removes everything except originalButton before adding a new set.
     */
    ArrayList<PFCDStyleButton> toneButtons = new ArrayList<PFCDStyleButton>();
    private RelativeLayout loadingLayout;
    private RelativeLayout loadingErrorLayout;

    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> sectionAdapter;

    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView commentList;

    private EmojiEditText commentInput;
    private CenterButton commentSendButton;
    private InputMethodManager inputMethodManager;
    /**
     * Captured in beforeTextChanged, so afterTextChanged can tell whether the text was already
     * empty before the edit or has just been emptied.
     */
    private boolean isInputEmpty;
    /**
     * Id of the comment being replied to, with 0 meaning a top-level comment. onItemClick sets it,
     * and emptying the input resets it.
     */
    private int replyToId;
    private ImageButton summaryCloseButton;

    ArrayList<PFWorkDetailActivity.ToneBean> tones = null;

    /**
     * Login state captured at creation. onResume compares it with the current state and reloads
     * the work when the two differ, for example after the user logs in from the lock panel.
     */
    private boolean wasLoggedIn = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private PagedList<CommentBean> commentHolder = new PagedList<CommentBean>();
    private View albumHeaderView = null;
    private String attachment = null;
    private PFMusicXmlPlayer xmlPlayer = new PFMusicXmlPlayer();
    /**
     * Becomes true only in onPrepared from the shared audio player. Tap-to-toggle, seek-bar
     * seeking and showing the tones header all wait for it.
     */
    private boolean isPlayerPrepared = false;
    /**
     * Marks playback as deliberately stopped. While it is true, onUpdate ignores progress and
     * onEnded leaves the seek bar and the original button unchanged.
     */
    private boolean userPaused = false;
    private boolean hasStartedPlaying = false;

    private List<ImageView> cycleViews = new ArrayList<ImageView>();
    private List<CycleImageItem> cycleImages = new ArrayList<CycleImageItem>();

    private VisualizerView visualizerView;

    private Button moreButton;

    private ImageView staveView;
    private LinearLayout toneContainer;
    private PFCDStyleButton originalButton;
    /**
     * The button whose sound source is currently active. It starts as originalButton, and
     * tone-button callbacks switch it.
     */
    private PFCDStyleButton selectedButton = null;
    private Button closeButton;
    private ImageView resumeButton;
    private ImageView replayButton;
    private SeekBar progressBar;
    private boolean hasTones = false;
    /**
     * True between onPause and onResume. onEnded starts auto-share or auto-reward only when the
     * fragment is not paused.
     */
    private boolean isPaused = false;
    private Button sendButton;
    /**
     * Together with rewardTriggered, makes sure auto-share and auto-reward each fire at most once
     * for the life of the fragment.
     */
    private boolean shareTriggered = false;
    private boolean rewardTriggered = false;
    private CoinReceiver coinReceiver;
    /**
     * Set by each onUpdate and cleared in onPrepared. onEnded shows the end layout only when at
     * least one progress update has arrived since the last prepare.
     */
    private boolean endLayoutPending = false;
    private InstrumentedDraweeView coverView;

    private TextView coinCountView;

    /**
     * Receives the "MUSIC_FRESH_REWARD_COIN" broadcast registered in initEvents and shows its
     * "rewardCoin" extra, or 0 when the extra is missing, in the coin counter.
     */
    public class CoinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(coinCountView !=null){
                int count = intent.getIntExtra("rewardCoin", 0);
                coinCountView.setText(String.valueOf(count));
            }


        }

    }

    @Override
    public Activity getHostActivity(){
        return super.getActivity();
    }

    // 支付逻辑
    PFPayer.PayerListener albumPayListener = new PFPayer.PayerListener() {
        // Payment listener used only by showBuyDialog, for buying a whole album. On failure it
        // shows the error message, or a generic failure text when no error is given.
        @Override
        public void onPayFailed(PFPayer payer, Error e) {
            showAlertDialog("支付结果", e != null ? e.getMessage() : "失败！");
        }

        // Unlike the fragment's own onPaySeccuss, this reloads the whole work from the server
        // through refreshMusic once the success dialog is confirmed, so the album's purchase state
        // comes from the server.
        @Override
        public void onPaySeccuss(PFPayer payer) {

            accountManager.reloadUserProperty();

            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
            }

            ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                @Override
                public void onClick(View v) {
                    // 刷新数据
                    presenter.refreshMusic(attachment);
                }
            });

        }
    };

    /**
     * One payment dialog at a time. showBuyOptions and showBuyDialog replace it, and it is
     * dismissed on payment success, on the WeChat broadcast and in showMusicInfo.
     */
    private AlertDialog payDialog;
    private PFGoodsBuyActivity.Options payOptions;
    /**
     * Order id handed over by the presenter. It is copied into insertCoinBean.id for Alipay and
     * WeChat payments and passed as-is to the balance payments.
     */
    private String paymentId = "";
    private PFInsertCoinActivity.Bean insertCoinBean = null;
    private WechatReceiver wechatReceiver = null;
    private boolean playCompleted;
    /**
     * Seconds counted by timerHandler while media is playing. It is reset on every prepare and
     * reported as "amt" by reportAction.
     */
    private int listenSeconds;
    private RecyclerView praiseUsersView;
    private AvatarAdapter praiseAdapter;
    private List<UserBean> praiseUsers;

    /**
     * Looks the pager up in the host activity's fragment manager, not in a child manager, so the
     * activity's layout must contain fragment_cycle_viewpager_content.
     */
    public void initCyclePager() {
        cycleViewPager = (CycleViewPager) getActivity().getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content);
        cycleViewPager.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passes attachToRoot as false, so the container is used only for layout parameters and
        // the fragment machinery attaches the view itself.
        return inflater.inflate(R.layout.activity_music, container, false);
    }


    @Override
    protected void initViews() {
        activeInstance = this;

        accountManager = AccountInfoManager.sharedManager();

        wasLoggedIn = accountManager.isUserLogined();

        // The arguments bundle must carry "attach" (used to fetch the work when "music" is
        // absent), an optional serialized MusicBean under "music", and an optional "commend".
        Bundle b = getArguments();
        attachment = b.getString("attach");
        music = (MusicBean) b.getSerializable("music");
        // Starts as audio only when a work with a positive id has no video. showMusic later
        // recomputes this from the work's audio and video fields.
        isAudio = music != null && music.id > 0 && music.video <= 0;
        musicId = music == null ? 0 : music.id;
        albumId = 0;
        albumIndex = -1;
        albumLessonCount = -1;

        // Inflated before initPlayerControls because that method looks up the tone container
        // inside this header.
        tonesHeaderView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.header_music_tones, null);
        staveView = (ImageView) tonesHeaderView.findViewById(R.id.iv_stave);
        staveView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the stave viewer on the network file built from the work's digital_audio
                // attachment.
                String file = PFInterface.attachmentDownloadUrlWithNoSize(music.digital_audio);

                Intent intent = new Intent(mContext, PFViewRecordStaveActivity.class);
                intent.putExtra("filePath", file);
                intent.putExtra("isNet", true);
                startActivity(intent);
            }
        });
        // Must run here: it creates progressBar and originalButton, which playAudio, showTones and
        // the playback callbacks rely on.
        initPlayerControls();

        closeButton = (Button) findViewById(R.id.button_close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        moreButton = (Button) findViewById(R.id.btn_more);
        mediaPlayer = (JCMediaPlayerSimple) findViewById(R.id.mp_content);
        mediaPlayer.setType(233);

        // Video prepared: clears the completion flag and listened seconds, restarts the one-second
        // timer, and reports a "click". The existing timer message is removed first so only one
        // timer chain runs at a time.
        mediaPlayer.setOnPreparedListener(new JCMediaPlayerSimple.OnPreparedListener() {
            @Override
            public void onPrepared() {
                playCompleted = false;
                listenSeconds = 0;
                timerHandler.removeMessages(233);
                timerHandler.sendEmptyMessage(233);
                reportAction("click");
            }
        });

        // Video completion goes to the same onPlayComplete path that handles statistics and
        // auto-share.
        mediaPlayer.setOnCompleteListener(new JCMediaPlayerSimple.OnCompleteListener() {
            @Override
            public void onComplete() {
                onPlayComplete();
            }
        });

        coverView = (InstrumentedDraweeView) findViewById(R.id.cover);
        coinCountView=(TextView)findViewById(R.id.num_yuedou);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        // The loading overlay stays up until showMusic, showEmptyView or the image-loading
        // callbacks hide it.
        loadingLayout.setVisibility(View.VISIBLE);

        // 底部回复控件设置
        commentSendButton = (CenterButton) findViewById(R.id.comment_send_btn);
        // Shown only while the comment input is empty. Logged-in users open the reward screen from
        // it, and everyone else is sent to phone login.
        commentSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountManager.isUserLogined()) {
                    openReward(v);
                } else {
                    Intent idea = new Intent(mContext, PFPhoneLoginActivity.class);
                    startActivity(idea);
                }


            }
        });

        // Shown only while the comment input has text. It sends the comment and then hides the
        // keyboard.
        sendButton = (Button) findViewById(R.id.comment_send);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
                hideKeyboard();
            }
        });

        // Grid of recommended sections, built with SectionListHelper and placed in the comment
        // list header. showCommend fills it.
        sectionList = new RecyclerView(mContext);
        sectionAdapter = SectionListHelper.createSectionAdapter(mContext);
        sectionAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, sectionAdapter));
        sectionList.setLayoutManager(SectionListHelper.createGridLayoutManager(mContext, sectionAdapter));
        sectionList.setHasFixedSize(true);
        sectionList.setAdapter(sectionAdapter);

        // 添加头部的用户显示View
        userInfoView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.list_item_music_user, null);
        nicknameView = (EmojiTextView) userInfoView.findViewById(R.id.nickname);
        userPortraitView = (InstrumentedDraweeView) userInfoView.findViewById(R.id.user_portrait);
        verifiedIconView = (SimpleDraweeView) userInfoView.findViewById(R.id.dv_verified);

        followButton = (TextView) userInfoView.findViewById(R.id.follow_button);
        questionTagView = (TextView) userInfoView.findViewById(R.id.tv_question_tag);
        questionLayout = (RelativeLayout) userInfoView.findViewById(R.id.rl_question);
        questionTipsView = (TextView) userInfoView.findViewById(R.id.tv_question_tips);
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowClick(v);
            }
        });
        musicTitleView = (EmojiTextView) userInfoView.findViewById(R.id.music_title);
        eventLayout = (LinearLayout) userInfoView.findViewById(R.id.ll_event);
        eventIconView = (SimpleDraweeView) userInfoView.findViewById(R.id.dv_event_icon);
        eventContentView = (TextView) userInfoView.findViewById(R.id.tv_event_content);
        locationView = (TextView) userInfoView.findViewById(R.id.tv_location);
        playNumView = (TextView) userInfoView.findViewById(R.id.playnum);
        timeView = (TextView) userInfoView.findViewById(R.id.time);
        // Error panel inside the user header, shown by showEmptyView when the work cannot be
        // loaded.
        loadingErrorLayout = (RelativeLayout) userInfoView.findViewById(R.id.loading_error_layout);

        lockLayout = (LinearLayout) findViewById(R.id.lock_layout);
        // An empty click listener makes the lock panel consume taps, so views underneath cannot be
        // used while it is showing.
        lockLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        userPortraitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPortraitClick(v);
            }
        });

        ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
        // A linear interpolator makes the loading image turn at a steady speed instead of easing
        // in and out.
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        loadingImg.startAnimation(operatingAnim);

        musicVideoLayout = (RelativeLayout) findViewById(R.id.music_video_layout);
        // Forces a 16:9 video area from the screen width. For a width of 1080 the height is 1080 *
        // 9 / 16 = 607 after integer division.
        int width = mScreenWidth;
        int height = width * 9 / 16;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

        musicVideoLayout.setLayoutParams(params);

        commentList = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
        // A fresh holder for comment rows. showComments replaces its items, and onItemClick reads
        // them.
        commentHolder = new PagedList<CommentBean>();
        commentAdapter = new CommentAdapter(mContext, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);

        commentList.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(commentAdapter);
        commentAdapter.setOnItemClickListener(this);

        // Pull-to-refresh empties the presenter's paged comments, so the next load fetches the
        // first page again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.comments.clearAll();
                presenter.loadComments();
            }
        });

        // Load-more shows the footer spinner before asking for the next page. showComments hides
        // it again when the page arrives.
        commentList.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                commentAdapter.showFooter();
                presenter.loadComments();
            }
        });

        // Needs commentAdapter and the header views created above, and reads isAudio as computed
        // from the arguments.
        setupHeaderLayout();

        commentInput = (EmojiEditText) findViewById(R.id.comment_message);
        commentInput.clearFocus();
        commentInput.addTextChangedListener(new TextWatcher() {
            // Runs with the text as it was before the edit, recording whether it was empty and
            // swapping between the reward button and the send button.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() <= 0) {
                    isInputEmpty = true;
                    sendButton.setVisibility(View.GONE);
                    commentSendButton.setVisibility(View.VISIBLE);
                } else {
                    isInputEmpty = false;
                    sendButton.setVisibility(View.VISIBLE);
                    commentSendButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("commentInput", "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (commentInput.getText().toString().length() <= 0) {
                    if (isInputEmpty) {

                    } else {
                        replyToId = 0;
                        commentInput.setHint("评论");
                    }
                }
                // Shows the send button only while text is present and the reward/login button
                // otherwise, reflecting the text after the edit.
                if (commentInput.getText().toString().length() <= 0) {
                    sendButton.setVisibility(View.GONE);
                    commentSendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    commentSendButton.setVisibility(View.GONE);
                }
            }
        });

        commentInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on the keyboard's Send action and also on a hardware Enter key, whose
                // event may arrive with another action id.
                if ((actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    sendComment();
                    hideKeyboard();
                    return true;
                }

                return false;
            }
        });

        commentList.requestFocus();

        // Registered for "wechat_pay_success" and unregistered in onDestroy. On receipt it closes
        // the pay dialog and reloads the work.
        wechatReceiver = new WechatReceiver();
        mContext.registerReceiver(wechatReceiver, new IntentFilter("wechat_pay_success"));

        initCyclePager();

        resumeButton = (ImageView) findViewById(R.id.iv_resume);
        resumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeMusic();
            }
        });

        replayButton = (ImageView) findViewById(R.id.iv_replay);
        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                replayMusic();
            }
        });

        summaryCloseButton = (ImageButton) findViewById(R.id.ib_summary_close);
        summaryCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlbumDetail();
            }
        });

        // The presenter is created only after every view exists, because its callbacks touch them.
        // albumId is still 0 at this point, and showAlbum later stores the real id in the field.
        presenter = new MusicDetailPresenter(this, music, musicId);
        presenter.albumId = albumId;
        // Without a work in the arguments, the work is fetched by attachment and shown when the
        // presenter calls showMusic. Otherwise it is shown at once, together with any
        // recommendations passed in.
        if (music == null) {
            presenter.refreshMusic(attachment);
        } else {
            showMusic(music);
            CommendBean commend = (CommendBean) b.getSerializable("commend");
            if(commend!=null){
                showCommend(commend);
            }

        }
    }

    /**
     * Builds the single list header from top to bottom: the tones header (only when isAudio is
     * already true), the user info and the section grid. showMusic and showAlbum later insert the
     * album header at index 0, above all of these.
     */
    public void setupHeaderLayout() {
        headerContainer = new LinearLayout(mContext);
        headerContainer.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setFocusable(true);
        headerContainer.setFocusableInTouchMode(true);

        if (isAudio) {
            headerContainer.addView(tonesHeaderView);
        }

        headerContainer.addView(userInfoView);

        headerContainer.addView(sectionList);

        commentAdapter.showHeader(headerContainer);
    }

    /**
     * Logged-out users are sent to login. Otherwise the text must be 1 to 200 characters, so an
     * empty or 201-character message only shows a warning.
     */
    private void sendComment() {
        if (!accountManager.isUserLogined()) {
            Intent idea = new Intent(mContext, PFPhoneLoginActivity.class);
            startActivity(idea);
        } else {

            String content = commentInput.getText().toString();
            if (content.isEmpty() || content.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
                return;
            }
            presenter.sendComment(content, replyToId);
            // Clearing the text fires the TextWatcher, which resets replyToId and the hint because
            // the input held text just before.
            commentInput.setText("");
        }
    }

    @Override
    protected void initEvents() {
        inputMethodManager = (InputMethodManager) mActivity.getSystemService(mContext.INPUT_METHOD_SERVICE);
        coinReceiver = new CoinReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MUSIC_FRESH_REWARD_COIN");
        mContext.registerReceiver(coinReceiver, filter);


    }

    @Override
    protected void init() {
    }


    @Override
    public void onResume() {
        super.onResume();


        isPaused = false;
        // A login or logout since creation hides the lock and reloads the work, so price and
        // purchase checks run again for the new account.
        if (wasLoggedIn != accountManager.isUserLogined()) {
            lockLayout.setVisibility(View.GONE);
            presenter.refreshMusic(attachment);
        }

        // Follow and block states default to 0 when the presenter's static permission data has not
        // loaded or has no friendship part.
        int followState = 0;
        int blackState = 0;

        if (MusicDetailPresenter.permission != null && MusicDetailPresenter.permission.friendship != null) {
            followState = MusicDetailPresenter.permission.friendship.getFollowState();
            blackState = MusicDetailPresenter.permission.friendship.getBlackState();
        }
        boolean isSelf = (music != null && accountManager.isUserLogined()
                && accountManager.loginUserId() == music.user_id);

        CommonUtils2.setViewVisibility(followButton, blackState, followState, isSelf);
    }

    /**
     * Stops any video and pauses the shared audio player, unless the pause comes from opening the
     * reward screen. userPaused is set so a later onEnded or onUpdate does not treat the pause as
     * the track ending.
     */
    @Override
    public void onPause() {
        JCVideoPlayer.releaseAllVideos();
        isPaused = true;
        if (isAudio) {
            MusicApplication.getInstance();
            if (MusicApplication.player.isPlaying()) {
                if (!rewardPending) {
                    userPaused = true;
                    MusicApplication.getInstance();
                    MusicApplication.player.pausePlayback();
                }

            }
        }

        rewardPending = false;

        // Reports "use" on leaving, unless completion has already reported it.
        if (!playCompleted)
            reportAction("use");

        super.onPause();
    }

    /**
     * Stops the tone player, pauses the shared player and detaches this fragment as its listener,
     * because the static player outlives this fragment. It then stops the listening timer and
     * unregisters both receivers.
     */
    @Override
    public void onDestroy() {
        if (xmlPlayer.playing) {
            xmlPlayer.stop();
            xmlPlayer.destroy();
        }

        MusicApplication.getInstance();
        MusicApplication.player.pausePlayback();

        MusicApplication.getInstance();
        MusicApplication.player.setOnPlayListener((Player.OnPlayListener) null);

        MusicApplication.getInstance();
        MusicApplication.player.autoPlay = false;

        activeInstance = null;
        timerHandler.removeMessages(233);
        mContext.unregisterReceiver(coinReceiver);
        mContext.unregisterReceiver(wechatReceiver);
        super.onDestroy();
    }

    /**
     * The view argument is unused. Sharing needs only the work's share link and does nothing
     * before the work is loaded.
     */
    private void shareMusic(View view) {
        if (music != null) {
            presenter.share((BaseActivity) mActivity, music.share_link);
        }
    }

    /**
     * The "share_auto" statistic is sent only for logged-in users, but the share sheet opens
     * either way.
     */
    public void autoShare() {
        if (accountManager.isUserLogined())
            reportAction("share_auto");

        shareMusic(null);
    }

    public void autoReward() {
        if (accountManager.isUserLogined())
            reportAction("reward_auto");

        openReward(null);
    }

    /**
     * Sets rewardPending before starting the reward screen, so the onPause that follows keeps the
     * audio playing.
     */
    private void openReward(View view) {
        rewardPending = true;
        startActivity(MusicDashangActivity.createIntent(mContext, rewardCoins, musicId));
    }

    private void onPraiseClick(View view) {
        if (checkLoggedIn())
            presenter.likeMusic();
    }

    private void onFollowClick(View view) {
        if (checkLoggedIn())
            presenter.followUser();
    }

    private void onPortraitClick(View v) {
        if (music != null) {
            startActivity(PersonalInfoActivity.buildIntent(mContext, music.user_id, music.user.nickname));
        }
    }

    /**
     * Audio only. With the original track selected it seeks to 0 and restarts. With a tone
     * selected it puts that button back into the prepare state, which onStateChaged turns into
     * loading and playing the tone. Both paths hide the end layout.
     */
    private void replayMusic() {
        if (isAudio) {
            userPaused = false;
            if (selectedButton == originalButton) {
                userPaused = false;
                MusicApplication.player.mediaPlayer.seekTo(0);
                MusicApplication.player.startPlayback();

                hideEndLayout();
            } else if (selectedButton != originalButton) {
                userPaused = false;
                selectedButton.setState(PFCDStyleButton.CDState.STATE_PREPARE);

                hideEndLayout();
            } else {
                hideEndLayout();
            }
        }
    }

    /**
     * Same as replayMusic, except the original track continues from its current position instead
     * of seeking to 0.
     */
    private void resumeMusic() {
        if (isAudio) {
            userPaused = false;
            if (selectedButton == originalButton) {
                userPaused = false;
                MusicApplication.player.startPlayback();

                hideEndLayout();
            } else if (selectedButton != originalButton) {
                userPaused = false;
                selectedButton.setState(PFCDStyleButton.CDState.STATE_PREPARE);

                hideEndLayout();
            } else {
                hideEndLayout();
            }
        }
    }

    /**
     * For a video work that is not already playing, it sizes the player to 16:9, prefers the m3u8
     * stream over the normal one, and starts by simulating a tap on the start button. Works
     * without video go to playAudio. The URLs come from the stored work, not from the parameter.
     */
    void playVideo(MusicBean music) {
        if (music.video > 0) {
            if (mediaPlayer.currentState != JCVideoPlayer.CURRENT_STATE_PLAYING) {
                mediaPlayer.getLayoutParams().height = DensityUtils.getScreenWidth(mContext) * 9 / 16;
                mediaUrl = TextUtils.isEmpty(this.music.v_m3u8) ? this.music.v_normal : this.music.v_m3u8;
                if (!TextUtils.isEmpty(mediaUrl)) {
                    mediaPlayer.setUp(mediaUrl, 1, this.music.title);
                    mediaPlayer.startButton.performClick();
                }
            }
        } else {
            playAudio();
        }
    }

    /**
     * Registers this fragment with the shared player and starts the work's a_normal audio, then
     * fills the image pager with the cover followed by the extra images.
     */
    private void playAudio() {

        progressBar.setVisibility(View.VISIBLE);

        MusicApplication.getInstance();
        MusicApplication.player.setOnPlayListener(this);

        MusicApplication.getInstance();
        MusicApplication.player.play(music.a_normal, null,  false);


        if (music != null) {
            ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
            cycleImages.clear();
            cycleViews.clear();

            // The cover comes from img_url when present, otherwise from the img attachment id (0
            // included). "&size=400x" is appended with an ampersand, so both URL sources end in a
            // query string.
            if (!TextUtils.isEmpty(music.img_url)) {
                CycleImageItem coverItem = new CycleImageItem();
                coverItem.setUrl(String.format("%s%s", music.img_url, "&size=400x"));
                coverItem.setContent("封面");
                cycleImages.add(coverItem);
            } else {
                if (music.img >= 0) {
                    CycleImageItem coverItem = new CycleImageItem();
                    coverItem.setUrl(String.format("%s%s", PFInterface.imageAttachmentUrl(String.valueOf(music.img)),
                            "&size=400x"));
                    coverItem.setContent("封面");
                    cycleImages.add(coverItem);
                }
            }

            // imgs is a comma-separated list of attachment ids. "7,9" becomes two pages labelled
            // "配图0" and "配图1".
            if (music.imgs != null && music.imgs.length() > 0) {
                String[] imgs = music.imgs.split(",");

                for (int i = 0; i < imgs.length; i++) {
                    CycleImageItem info = new CycleImageItem();
                    info.setUrl(String.format("%s%s", PFInterface.imageAttachmentUrl(imgs[i]), "&size=400x"));
                    info.setContent("配图" + i);
                    cycleImages.add(info);
                }
            }

            // Views are added as last image, every image, then first image: the wrap-around
            // padding a looping pager uses. Images [cover, a, b] give views [b, cover, a, b,
            // cover].
            ImageView view = CycleImageFactory.getImageView(mContext, cycleImages.get(cycleImages.size() - 1).getUrl(), this,
                    scaleType);
            cycleViews.add(view);

            for (int index = 0; index < cycleImages.size(); index++) {
                ImageView view1 = CycleImageFactory.getImageView(mContext, cycleImages.get(index).getUrl(), this,
                        scaleType);
                cycleViews.add(view1);
            }

            ImageView view2 = CycleImageFactory.getImageView(mContext, cycleImages.get(0).getUrl(), this,
                    scaleType);
            cycleViews.add(view2);

            // Looping and automatic paging every 3000 ms are enabled only when there is more than
            // one image. Manual swiping is turned off.
            cycleViewPager.setCycle(cycleImages.size() > 1);

            cycleViewPager.setScrollable(false);
            cycleViewPager.setData(cycleViews, cycleImages, cycleListener);
            cycleViewPager.setWheel(cycleImages.size() > 1);
            cycleViewPager.setTime(3 * 1000);
            cycleViewPager.startCycle();
        }
    }

    /**
     * Binds the author's nickname, portrait, relative creation time and play count. The first
     * medal's icon, if any, is shown as the verified badge.
     */
    void bindUserInfo(MusicBean music) {

        nicknameView.setText(music.user.nickname);

        PFFrescoUtils.loadVectorFromAttachment("" + music.user.portrait, userPortraitView, mContext);

        timeView.setText(DateUtil.friendlyTime(music.create_time));
        playNumView.setText(NumberFormatUtil.formatCount(music.play_num) + "播放");

        if (music.user.medals != null && music.user.medals.size() > 0) {
            verifiedIconView.setVisibility(View.VISIBLE);
            String iconUrl = String.format("%s%s", music.user.medals.get(0).getIcon_url(), "&size=100x");
            DraweeLoader.loadImage(iconUrl, verifiedIconView, new ResizeOptions(100, 100));
        } else {
            verifiedIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Owner-only action sheet, since showMusic wires it only when the current user owns a work
     * that is not in an album. Index 0 shares. Index 1 deletes through a GET request tagged
     * "freshRequestTag" and closes the page on success.
     */
    private void showMoreActions() {
        mActivity.setTheme(R.style.ActionSheetStyleIOS7);

        ActionSheet.createBuilder(mContext, getFragmentManager()).setCancelButtonTitle("取消")
                .setOtherButtonTitles("分享", "删除").setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                                // 分享
                                if (music != null) {
                                    presenter.share((BaseActivity) mActivity,
                                            music.share_link);
                                }
                                break;

                            case 1:
                                // 删除
                                showCustomToast("正在删除，请稍后");
                                String deleteUrl = PFInterface.musicDestroyUrl(musicId);
                                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, deleteUrl,
                                        72, "freshRequestTag", 0,
                                        new RoboSpiceInterface() {
                                            @Override
                                            public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String content,
                                                                         String urlStr) {
                                                dismissLoadingDialog();
                                                try {
                                                    JSONObject retObj = new JSONObject(content);

                                                    // optInt returns 0 when "errorCode" is absent, so
                                                    // only a parseable reply without a non-zero code and
                                                    // with the matching tag counts as success. Every
                                                    // other path, parse errors included, falls through
                                                    // to onRequestFailed.
                                                    int errorCode = retObj.optInt("errorCode");
                                                    if (errorCode == 0) {
                                                        String requestTag = roboSpiceInstance.getTag();
                                                        if (requestTag.equalsIgnoreCase("freshRequestTag")) {
                                                            showCustomToast("删除成功");
                                                            mActivity.finish();
                                                            return;
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                onRequestFailed(roboSpiceInstance, urlStr);
                                            }

                                            @Override
                                            public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
                                                showCustomToast("删除失败，请检查网络");
                                                dismissLoadingDialog();
                                            }
                                        }));

                                break;
                        }
                    }
                }).show();
    }

    /**
     * Binds a loaded work to the whole page. In order: more/share button, question link,
     * audio/video mode, cover and author, album strip, praise data, title, event, location, then
     * the price check that either starts playback or shows the lock. It finishes by loading
     * comments and tones.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void showMusic(final MusicBean music) {

        // Owners of a work outside an album get the more-actions menu. Everyone else gets a share
        // button that reads this.music when tapped.
        if (album == null && music.user_id == accountManager.loginUserId()) {
            moreButton.setBackground(mContext.getResources().getDrawable(R.drawable
                    .selector_more));
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreActions();
                }
            });
        } else {
            moreButton.setBackground(mContext.getResources().getDrawable(R.drawable.selector_share_lesson));
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MusicActivity.this.music != null) {
                        presenter.share((BaseActivity) mActivity,
                                MusicActivity.this.music.share_link);
                    }
                }
            });
        }

        // A question with a positive id shows the tag and a link to the Q&A page. The asker sees
        // "向 X 发起求教", and others see "X 回答了求教".
        if (music.question != null && music.question.id > 0) {
            questionTagView.setVisibility(View.VISIBLE);

            if (accountManager.isUserLogined() && accountManager.loginUserId() == music.question.user_id) {
                questionTipsView.setText(Html.fromHtml(String.format("向<font color=\"#3b3b3b\" >%s</font>发起求教",
                        music.question.to_user.nickname)));
            } else {
                questionTipsView.setText(Html.fromHtml(String.format("<font color=\"#3b3b3b\" >%s</font>回答了求教",
                        music.question.to_user.nickname)));
            }

            questionLayout.setVisibility(View.VISIBLE);
            questionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = QuestionAnswerActivity.createIntent(mContext, music.question.id);
                    startActivity(intent);
                }
            });
        } else {
            questionTagView.setVisibility(View.GONE);
            questionLayout.setVisibility(View.GONE);
        }

        this.music = music;

        // audio is checked before video, so a work with both counts as audio. A work with neither
        // keeps the previous isAudio.
        if (music.audio > 0) {
            isAudio = true;
            mediaPlayer.setVisibility(View.GONE);
        } else if (music.video > 0) {
            isAudio = false;
            mediaPlayer.setVisibility(View.VISIBLE);
        }

        musicId = music.id;
        presenter.musicId = musicId;
        userInfoView.setVisibility(View.VISIBLE);

        bindCover(this.music);
        bindUserInfo(music);

        // The album strip is rebuilt each time from musicHolder. The header is inflated once, and
        // the parent check keeps it from being added twice, since a view that already has a parent
        // cannot be added again.
        if (albumIndex > -1 && albumLessonCount > -1) {
            if (albumHeaderView == null) {
                albumHeaderView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.list_header_album_navi, null);
            }

            if (albumHeaderView.getParent() == null) {
                headerContainer.addView(albumHeaderView, 0);
            }

            ((TextView) albumHeaderView.findViewById(R.id.album_detail)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlbumDetail(v);
                }
            });

            LinearLayout musicLayout = (LinearLayout) albumHeaderView.findViewById(R.id.album_music_layout);
            musicLayout.removeAllViews();

            for (int index = 0; index < musicHolder.items.size(); index++) {
                final MusicBean bean = musicHolder.items.get(index);

                RelativeLayout view = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout
                        .list_item_album_music, null);

                TextView titleView = (TextView) view.findViewById(R.id.music_title);
                TextView priceView = (TextView) view.findViewById(R.id.music_price);
                ImageView lockImageView = (ImageView) view.findViewById(R.id.music_lock);

                SimpleDraweeView coverView = (SimpleDraweeView) view.findViewById(R.id.cover);
                // The item being played is marked with the red colour, and every other item gets
                // the white colour.
                if (albumIndex == index) {
                    titleView.setTextColor(getResources().getColor(R.color.state_red));
                    view.setBackgroundColor(getResources().getColor(R.color.state_red));
                } else {
                    titleView.setTextColor(getResources().getColor(R.color.white));
                    view.setBackgroundColor(getResources().getColor(R.color.white));
                }

                // Cover fallback order: cover_url, cover attachment id, img_url, img attachment
                // id. An item with none of these keeps an empty image.
                if (!TextUtils.isEmpty(bean.cover_url)) {
                    String url = String.format("%s%s", bean.cover_url, "&size=400x");

                    DraweeLoader.loadImage(url, coverView);
                } else if (bean.cover > 0) {
                    String coverUrl = PFInterface.imageAttachmentUrl("" + bean.cover);
                    DraweeLoader.loadImage(String.format("%s%s", coverUrl, "&size=400x"), coverView);
                } else if (!TextUtils.isEmpty(bean.img_url)) {
                    DraweeLoader.loadImage(String.format("%s%s", bean.img_url, "&size=400x"), coverView);
                } else if (bean.img > 0) {
                    String imgUrl = PFInterface.imageAttachmentUrl("" + bean.img);
                    DraweeLoader.loadImage(String.format("%s%s", imgUrl, "&size=400x"), coverView);
                }

                // Numbering is 1-based with two digits, so index 0 titled "Intro" shows
                // "01.Intro".
                titleView.setText(String.format("%02d.%s", index + 1, bean.title));

                // Only a price that parses to 0 or less shows "免费". An empty price falls to the
                // else branch, where vip_free "1" shows "会员免费" and anything else shows the
                // formatted RMB price.
                if (!TextUtils.isEmpty(bean.price_rmb) && Double.valueOf(bean.price_rmb) <= 0) {
                    priceView.setTextColor(getResources().getColor(R.color.white));
                    priceView.setText("免费");
                } else {
                    priceView.setTextColor(getResources().getColor(R.color.orange_coin));
                    if(bean.vip_free !=null && bean.vip_free.equalsIgnoreCase("1")){
                        priceView.setText("会员免费");
                    }else{
                        priceView.setText(String.format("￥%s", CommonUtils2.formatPrice(bean.price_rmb)));
                    }

                }

                // A lock icon marks items whose purchased value is empty or not positive.
                // INVISIBLE keeps the layout spacing unchanged.
                boolean showLock = false;
                if (TextUtils.isEmpty(bean.purchased)
                        || Integer.valueOf(bean.purchased) <= 0) {
                    showLock = true;
                }
                lockImageView.setVisibility(showLock ? ImageView.VISIBLE : ImageView.INVISIBLE);

                // Items are 140dp by 70dp. The first item gets a 13dp left margin, the last gets
                // 8dp left and 13dp right, and the rest get 8dp left, all with 10dp top and
                // bottom.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources()
                        .getDimension(R.dimen.dp_140), (int) getResources().getDimension(R.dimen.dp_70));
                if (index == 0) {
                    layoutParams.setMargins(DensityUtils.dp2px(mContext, 13), DensityUtils.dp2px(mContext, 10),
                            0, DensityUtils.dp2px(mContext, 10));
                } else if (index == musicHolder.items.size() - 1) {
                    layoutParams.setMargins(DensityUtils.dp2px(mContext, 8), DensityUtils.dp2px(mContext, 10),
                            DensityUtils.dp2px(mContext, 13), DensityUtils.dp2px(mContext, 10));
                } else {
                    layoutParams.setMargins(DensityUtils.dp2px(mContext, 8), DensityUtils.dp2px(mContext, 10),
                            0, DensityUtils.dp2px(mContext, 10));
                }

                musicLayout.addView(view, layoutParams);

                final int position = index;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping any other item opens that work through the router with the
                        // current albumId. Tapping the item already playing does nothing.
                        if (albumIndex != position) {
                            Intent intent = new Intent(mContext, CreationRouterActivity.class);
                            intent.putExtra("musicId", bean.id);
                            intent.putExtra("albumId", albumId);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }

            int minWidth = (int) getResources().getDimension(R.dimen.dp_140);
            final HorizontalScrollView scrollView = (HorizontalScrollView) albumHeaderView.findViewById(R.id.album_scroll);

            // Scroll offset that lines the current item's right edge up with the screen's right
            // edge, margins ignored. With 420px items, albumIndex 4 and a 1080px screen: 420 * 5 -
            // 1080 = 1020. Posting defers the scroll until after layout, and offsets of 0 or less
            // are skipped.
            final int dest = minWidth * (albumIndex + 1) - mScreenWidth;

            if (dest > 0) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(dest, 0);
                    }
                });
            }
        }

        showMusicDetail(music);
        int loginUserId = accountManager.loginUserId();
        // Relationship permissions are requested only for a logged-in viewer (id above 0) who is
        // not the author.
        if (loginUserId > 0 && loginUserId != music.user_id) {
            presenter.loadPermission();
        }

        if (music.comment_num > 0) {
        }

        if (!TextUtils.isEmpty(music.title)) {
            musicTitleView.setText(music.title);
            musicTitleView.setVisibility(View.VISIBLE);
        } else {
            musicTitleView.setVisibility(View.GONE);
        }

        if (music.event != null) {
            eventLayout.setVisibility(View.VISIBLE);
            String iconUrl = String.format("%s%s", music.event.getIcon_url(), "&size=100x");
            DraweeLoader.loadImage(iconUrl, eventIconView, new ResizeOptions(100, 100));
            eventContentView.setText(music.event.getContent());
            eventLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(music.event.getLink())) {
                        HtmlViewHelper.openLink(music.event.getLink(), mContext, false);
                    }

                }
            });
        } else {
            eventLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(music.location)) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(music.location);
        } else {
            locationView.setVisibility(View.GONE);
        }

        // An empty price counts as 0, which makes the work free. A non-numeric price makes
        // Double.valueOf throw.
        double musicPrice = 0;
        if (!TextUtils.isEmpty(music.price_rmb)) {
            musicPrice = Double.valueOf(music.price_rmb);
        }

        boolean freeByVip = false;
        if (!TextUtils.isEmpty(music.vip_free) && music.vip_free.equalsIgnoreCase("1")) {
            freeByVip = true;
        }

        // Content is unlocked when purchased is positive, the price is 0 or less, the viewer is
        // the author, or the work is VIP-free and the viewer is VIP or super VIP. A price of
        // "9.9", purchased "0" and vip_free "1" for a non-VIP user ends locked.
        boolean showContent = false;
        if (!TextUtils.isEmpty(music.purchased)
                && Integer.valueOf(music.purchased) > 0) {
            showContent = true;
        } else if (musicPrice <= 0) {
            showContent = true;
        } else if (music.user_id == accountManager.loginUserId()) {
            showContent = true;
        } else if (freeByVip) {
            if (accountManager.isVip() || accountManager.userPropertySuperVip() == 1) {
                showContent = true;
            }
        }

        loadingLayout.setVisibility(View.GONE);
        if (showContent) {
            hideLockLayout();
            playVideo(music);
        } else {
            showLockLayout(music);
        }

        // Comments and tones are requested again every time a work is shown, including after a
        // purchase re-renders it.
        presenter.loadComments();

        if (music.user_id == accountManager.loginUserId()) {
            followButton.setVisibility(View.GONE);
        }

        presenter.loadTones();
    }

    /**
     * Stores the album and its id, and places the album header above the other headers if it is
     * not there yet. It binds title, lesson count and discounted price, shows an edit button to
     * the album's owner, and fills the album detail panel.
     */
    @Override
    public void showAlbum(final AlbumBean album) {
        this.album = album;
        albumId = this.album.id;

        if (albumHeaderView == null) {
            albumHeaderView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.list_header_album_navi, null);
        }

        if (albumHeaderView.getParent() == null) {
            headerContainer.addView(albumHeaderView, 0);
        }

        if (albumHeaderView != null) {
            TextView titleView = (TextView) albumHeaderView.findViewById(R.id.album_title);
            TextView numView = (TextView) albumHeaderView.findViewById(R.id.album_num);
            TextView disTagView = (TextView) albumHeaderView.findViewById(R.id.dis_tag);
            TextView originalPriceView = (TextView) albumHeaderView.findViewById(R.id.album_origin_price);
            TextView priceView = (TextView) albumHeaderView.findViewById(R.id.album_new_price);

            titleView.setText(album.title);

            if (musicHolder.items != null) {
                // The lesson count shows albumLessonCount whenever musicHolder has an item list.
                numView.setText(String.format("共%s课", albumLessonCount));
            }

            CommonUtils2.bindPriceViews(album.discount, priceView, originalPriceView, disTagView, album.price, album
                    .disc_begin, album.disc_end);
        }

        // The album owner's id is a string, so it is compared with the login id converted to a
        // string.
        if (album.user != null && album.user.id.equalsIgnoreCase(String.valueOf(accountManager.loginUserId()))) {
            ImageButton editBtn = (ImageButton) findViewById(R.id.album_edit);
            editBtn.setVisibility(View.VISIBLE);
            editBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int albumId = Integer.valueOf(album.id);
                    startActivity(PublishLessonsActivity.newIntentForAlbum(mContext, albumId));
                }
            });
        }

        TextView albumTitleView = (TextView) findViewById(R.id.detail_album_title);
        TextView difficultyTextView = (TextView) findViewById(R.id.difficulty);
        TextView joinNumTextView = (TextView) findViewById(R.id.join_num);
        ProgressBar joinProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        TextView albumDescriptionTextView = (TextView) findViewById(R.id.detail_album_des);

        if (!TextUtils.isEmpty(album.title)) {
            albumTitleView.setText(album.title);
        } else {
            albumTitleView.setVisibility(View.GONE);
        }

        if (album.difficulty_tag != null && album.difficulty_tag.length() > 0) {
            findViewById(R.id.difficulty_layout).setVisibility(View.VISIBLE);
            difficultyTextView.setText("难度: " + album.difficulty_tag);
            joinNumTextView.setText(album.join_num + "人参与学习");
        } else {
            findViewById(R.id.difficulty_layout).setVisibility(View.GONE);
        }

        // A negative progress hides the progress row. Otherwise the fraction is scaled to percent,
        // so 0.37 shows as 37.
        if (album.progress < 0) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            joinProgressBar.setProgress((int) (album.progress * 100));
        }

        if (!TextUtils.isEmpty(album.description)) {
            albumDescriptionTextView.setText(album.description);
        }

    }

    /**
     * Kept so openReward can pass the coin choices to the reward screen.
     */
    @Override
    public void showRewardCoins(ArrayList<RewardCoinBean> list) {
        rewardCoins = list;
    }

    @Override
    public void showComments(ArrayList<CommentBean> data) {

        if (data != null && data.size() > 0) {
            commentHolder.items = data;
            commentAdapter.setData(commentHolder.items);
            commentList.notifyMoreLoaded();
        } else {
            commentList.notifyAllLoaded();
        }

        refreshLayout.setRefreshing(false);

        if (commentAdapter.isShowFooter())
            commentAdapter.hideFooter();
    }

    @Override
    public void showCommend(CommendBean commend) {
        if (commend.datas != null && commend.datas.size() > 0) {
            sectionList.setVisibility(View.VISIBLE);

            ArrayList<SectionBean> sections = new ArrayList<>();
            sections.addAll(commend.datas);
            sectionAdapter.setData(SectionListHelper.buildSections(mContext, sections, true));
        } else {
            sectionList.setVisibility(View.GONE);
        }
    }


    @Override
    public void showMusicDetail(MusicBean music) {
        if (music != null) {
            TextView praiseView = (TextView) userInfoView.findViewById(R.id.tv_praise);
            praiseView.setText(String.format("%s", music.like_num));
            if (!TextUtils.isEmpty(music.visitor_like) && !music.visitor_like.equalsIgnoreCase("0")) {
                praiseView.setSelected(true);
                praiseView.setOnClickListener(null);
            } else {
                praiseView.setSelected(false);
                praiseView.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onPraiseClick(v);
                            }
                        }
                );
            }

            if (praiseUsersView == null) {
                praiseUsersView = (RecyclerView) userInfoView.findViewById(R.id.rv_praise_user);
                praiseUsers = new ArrayList<>();
                praiseAdapter = new AvatarAdapter(mContext, praiseUsers, 29);
                praiseAdapter.setOnItemClickListener(new OnItemClickListener2() {
                    @Override
                    public void onItemClick(View view, int position) {
                        UserBean user = praiseUsers.get(position);
                        startActivity(PersonalInfoActivity.buildIntent(mContext,
                                Integer.parseInt(user.id), user.nickname));
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                });
                praiseUsersView.setLayoutManager(new LinearLayoutManager(mContext, OrientationHelper.HORIZONTAL,
                        false));
                praiseUsersView.setHasFixedSize(true);
                praiseUsersView.setAdapter(praiseAdapter);

            }

            praiseUsers.clear();
            if (music.likeUsers != null && music.likeUsers.size() > 0) {
                praiseUsersView.setVisibility(View.VISIBLE);

                // More than 3 likers shows the first 3 avatars and a "more" footer that opens the
                // full liker list. 5 likers show 3 avatars plus the footer. The footer is added
                // only if none is showing yet.
                boolean showFooter = music.likeUsers.size() > 3;
                if (showFooter && !praiseAdapter.isShowFooter()) {
                    View footer = LayoutInflater.from(mContext).inflate(R.layout.footer_dynamic_user_avatar, null);
                    ImageView moreView = (ImageView) footer.findViewById(R.id.iv_more);
                    moreView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(UserListActivity.createIntent(mContext, UserListActivity.Mode.PRAISE_WORK, "赞过的用户", music.id, null));
                        }
                    });
                    praiseAdapter.showFooter(footer);
                }
                praiseUsers.addAll(showFooter ? music.likeUsers.subList(0, 3) : music.likeUsers);
            } else {
                praiseUsersView.setVisibility(View.GONE);
            }
            praiseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reward details are not shown on this page.
     */
    @Override
    public void showRewards(RewardsBean reward) {

    }

    /**
     * The cover edge is one eighth of the screen width, so a 1080px screen asks for 135x135.
     * Source priority is cover_url, cover id, img_url, then the img attachment used as the
     * default. Audio works show it in coverView, and video works show it as the player's
     * thumbnail.
     */
    private void bindCover(MusicBean music) {
        int coverSize = mActivity.getWindowManager().getDefaultDisplay().getWidth() / 8;

        String coverUrl = PFInterface.imageAttachmentUrl(music.img, new PFInterface.Size(coverSize, coverSize));
        if (music.cover_url != null) {
            coverUrl = music.cover_url + String.format("&size=%dx%d", coverSize, coverSize);
        } else if (music.cover > 0) {
            coverUrl = PFInterface.imageAttachmentUrl(music.cover, new PFInterface.Size(coverSize, coverSize));
        } else if (music.img_url != null) {
            coverUrl = music.img_url + String.format("&size=%dx%d", coverSize, coverSize);
        }

        if(isAudio){
            coverView.setVisibility(View.VISIBLE);
            DraweeLoader.loadImage(coverUrl, coverView);
        }else{
            coverView.setVisibility(View.GONE);

            imageLoader.displayImage(coverUrl, mediaPlayer.thumbImageView, MusicApplication.imageOptions);
        }

    }

    /**
     * Broadcasts NOTIFICATION_FOLLOW_ADD with the received count as "toUserId" and disables the
     * follow button.
     */
    @Override
    public void showPlayCount(int count) {
        Intent intent = new Intent("NOTIFICATION_FOLLOW_ADD");
        intent.putExtra("toUserId", count);
        mContext.sendBroadcast(intent);

        followButton.setEnabled(false);
    }

    /**
     * Broadcasts NOTIFICATION_FOLLOW_DELETE with the received value as "toUserId" and re-enables
     * the follow button.
     */
    @Override
    public void showLikeCount(int delta) {
        Intent intent = new Intent("NOTIFICATION_FOLLOW_DELETE");
        intent.putExtra("toUserId", delta);
        mContext.sendBroadcast(intent);

        followButton.setEnabled(true);
    }

    /**
     * Passes both counts to CommonUtils2.setViewVisibility in the same slots onResume uses for
     * block and follow state, together with the is-author flag.
     */
    @Override
    public void showCounts(int playCount, int likeCount) {
        boolean isSelf = (music != null && accountManager.isUserLogined()
                && accountManager.loginUserId() == music.user_id);

        CommonUtils2.setViewVisibility(followButton, playCount, likeCount, isSelf);
    }

    /**
     * Audio only. Old tone buttons are removed from the end backwards, so remove(i) never shifts
     * an index still to be visited, and originalButton is kept. New buttons are attached to the
     * fragment through addToneButton. The tones header becomes visible here only if the audio
     * player is already prepared.
     */
    @Override
    public void showTones(ArrayList<PFWorkDetailActivity.ToneBean> tones) {
        if (isAudio) {
            this.tones = tones;
            toneContainer.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.dp_4), 0);
            for (int i = toneButtons.size() - 1; i >= 0; i--) {
                if (toneButtons.get(i) != originalButton) {
                    toneContainer.removeView(toneButtons.remove(i));
                }
            }
            for (int i = 0; i < tones.size(); i++) {
                PFCDStyleButton button = new PFCDStyleButton(mContext);
                button.setCDName(tones.get(i).title);
                button.setFree(true);

                toneContainer.addView(button, layoutParams);
                addToneButton(button);
                button.attachmentId = tones.get(i).file;
                button.setCdDraweeViewUri(tones.get(i).icon);
            }

            if (tones.size() > 0) {
                hasTones = true;
                if (isPlayerPrepared) {
                    hasTones = false;
                    tonesHeaderView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The presenter gets the tone player only for audio works, and null for videos.
     */
    @Override
    public PFMusicXmlPlayer getMusicPlayer() {
        return isAudio ? xmlPlayer : null;
    }

    /**
     * Re-renders the work after a purchase: it closes the pay dialog, hides the lock and shows the
     * loading overlay until showMusic completes.
     */
    @Override
    public void showMusicInfo(MusicBean music) {

        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }

        lockLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        showMusic(music);
    }

    /**
     * Fills the lock panel with the work's title and a buy button. A VIP-free work labels the
     * price "/会员免费". A vip_discount strictly between 0 and 1 adds the VIP price: price "10" with
     * discount "0.8" shows "￥10/会员￥8.00". In both cases the description becomes a link to VIP
     * info.
     */
    public void showLockLayout(MusicBean music) {
        lockLayout.setVisibility(View.VISIBLE);
        TextView lockDesView = (TextView) lockLayout.findViewById(R.id.music_lock_des);
        if (music.title != null) {
            lockDesView.setText(music.title);
        }

        // 视频的处理
        TextView btnView = (TextView) lockLayout.findViewById(R.id.music_unlock_btn);
        btnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkLoggedIn()) {
                    unlockMusic(MusicActivity.this.music.id);
                }
            }
        });

        String price = music.price_rmb;
        String priceDesc = "<font color=\"#ff800f\" >￥" + price + "</font>";

        if (music.vip_free != null && music.vip_free.equalsIgnoreCase("1")) {
            priceDesc = "<font color=\"#ff800f\" >￥" + price + "/会员免费</font>";
            lockDesView.setText(Html.fromHtml("会员享受更多优惠, " + "<font color=\"#ff800f\" >成为会员</font>"));
            lockDesView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils2.openVipInfo(mContext);
                }
            });
            lockDesView.setVisibility(View.VISIBLE);
        } else if (music.vip_discount != null && Double.valueOf(music.vip_discount) > 0 && Double.valueOf(music
                .vip_discount) < 1) {
            float vipPrice = Double.valueOf(price).floatValue() * Double.valueOf(music.vip_discount).floatValue();
            if (vipPrice > 0) {
                priceDesc = "<font color=\"#ff800f\" >￥" + price + "/会员￥" + String.format("%.2f", vipPrice) + "</font>";
            }
            lockDesView.setText(Html.fromHtml("会员享受更多优惠, " + "<font color=\"#ff800f\" >成为会员</font>"));
            lockDesView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils2.openVipInfo(mContext);
                }
            });
            lockDesView.setVisibility(View.VISIBLE);
        }

        btnView.setText(Html.fromHtml(String.format("%s%s", "购买本视频<br>", priceDesc)));

        // A second button buys the whole album, shown only for a paid album. Its VIP price is
        // computed from album.price, while the displayed normal price comes from
        // CommonUtils2.calculatePrice with the discount window. The button is hidden once the
        // album is purchased.
        if (album != null && !TextUtils.isEmpty(album.price) && Float.valueOf(album.price) > 0) {
            btnView = (TextView) lockLayout.findViewById(R.id.album_unlock_btn);
            btnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkLoggedIn()) {
                        unlockAlbum(album.id);
                    }
                }
            });

            price = album.price;
            priceDesc = "<font color=\"#ff800f\" >￥" + price + "</font>";

            if (album.vip_free != null && album.vip_free.equalsIgnoreCase("1")) {
                priceDesc = "<font color=\"#ff800f\" >￥" + String.format("%.2f", CommonUtils2.calculatePrice(album
                        .discount, album.price, album.disc_begin, album.disc_end)) + "/会员免费</font>";
                lockDesView.setText(Html.fromHtml("会员享受更多优惠, " + "<font color=\"#ff800f\" >成为会员</font>"));
                lockDesView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils2.openVipInfo(mContext);
                    }
                });
                lockDesView.setVisibility(View.VISIBLE);
            } else if (album.vip_discount != null && Double.valueOf(album.vip_discount) > 0 && Double.valueOf(album
                    .vip_discount) < 1) {
                float albumPrice = CommonUtils2.calculatePrice(album.discount, album.price, album.disc_begin, album
                        .disc_end);
                float vipPrice = Double.valueOf(price).floatValue() * Double.valueOf(album.vip_discount)
                        .floatValue();
                if (vipPrice > 0) {
                    priceDesc = "<font color=\"#ff800f\" >￥" + String.format("%.2f", albumPrice) +
                            "/会员￥" + String.format("%.2f", vipPrice) + "</font>";
                }
                lockDesView.setText(Html.fromHtml("会员享受更多优惠, " + "<font color=\"#ff800f\" >成为会员</font>"));
                lockDesView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils2.openVipInfo(mContext);
                    }
                });
                lockDesView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(album.purchased)
                    || Integer.valueOf(album.purchased) <= 0) {
                btnView.setVisibility(View.VISIBLE);
            } else {
                btnView.setVisibility(View.GONE);
            }

            btnView.setText(Html.fromHtml(String.format("%s%s", "购买全部<br>", priceDesc)));
        }
    }


    public void hideLockLayout() {
        lockLayout.setVisibility(View.GONE);
    }

    /**
     * Video completion: records completion and reports "use". With both auto flags set, the first
     * completion opens sharing and a later one opens the reward screen, because each step fires
     * once and they are chained with else.
     */
    private void onPlayComplete() {
        playCompleted = true;
        reportAction("use");

        if (music.share_auto && !shareTriggered) {
            shareTriggered = true;
            autoShare();
        } else if (music.reward_auto && !rewardTriggered) {
            rewardTriggered = true;
            autoReward();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        int index = position + (commentAdapter.isShowHeader() ? -1 : 0);
        CommentBean bean = commentHolder.items.get(index);
        if (bean.type == 0) {
            replyToId = Integer.valueOf(bean.id);
            String hint = "回复 " + bean.user.getNickname() + ": ";
            commentInput.setHint(hint);
            commentInput.requestFocusFromTouch();
        }

        showKeyboard();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Null checks let this run even if the presenter reports failure before the views exist.
     */
    @Override
    public void showEmptyView() {
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);

        if (loadingErrorLayout != null)
            loadingErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard only when the window is not already in the hidden soft-input state and
     * some view has focus, since the hide call needs that view's window token.
     */
    private boolean hideKeyboard() {
        int softInputMode = mActivity.getWindow().getAttributes().softInputMode;
        if (softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && mActivity.getCurrentFocus
                () != null) {
            return inputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    private boolean showKeyboard() {
        int softInputMode = mActivity.getWindow().getAttributes().softInputMode;
        if (softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE &&
                mActivity.getCurrentFocus() != null) {
            return inputMethodManager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }

    /**
     * Logged-out users go to login with request code 10. Otherwise a loading dialog stays up while
     * the presenter creates the order for the given id.
     */
    private void unlockMusic(int questionId) {
        if (!accountManager.isUserLogined()) {
            startActivityForResult(new Intent(mContext, PFPhoneLoginActivity.class), 10);
        } else {
            showLoadingDialog("请稍后...");
            presenter.tradeQuestion(questionId);
        }
    }

    private void unlockAlbum(int albumId) {
        if (!accountManager.isUserLogined()) {
            startActivityForResult(new Intent(mContext, PFPhoneLoginActivity.class), 10);
        } else {
            showLoadingDialog("请稍后...");
            presenter.tradeAlbum(albumId);
        }
    }

    /**
     * Single-work purchase dialog. Missing options show an error. Otherwise the HTML pay tips are
     * unescaped and shown when present, and the channel list is built. Alipay and WeChat use the
     * music payment endpoints with this fragment as listener, "CASH_RMB" pays from the account
     * balance, and other channels do nothing.
     */
    @Override
    public void showBuyOptions(PFGoodsBuyActivity.Options options, String paymentId) {
        if (options == null) {
            dismissLoadingDialog();
            showAlertDialog("错误", "支付方式获取失败");
        } else {
            payOptions = options;
            this.paymentId = paymentId;

            final String outTradeid = this.paymentId;

            payDialog = new AlertDialog.Builder(mActivity).create();
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_question_pay, null);
            payDialog.setView(dialogView);

            HtmlView htmlView = (HtmlView) dialogView.findViewById(R.id.pay_tips);
            if (!TextUtils.isEmpty(payOptions.payTips)) {
                htmlView.loadHtml("<div>" + StringEscapeUtils.unescapeHtml4(payOptions.payTips) + "</div>");
                htmlView.setVisibility(View.VISIBLE);
            } else {
                htmlView.setVisibility(View.GONE);
            }

            PayAdapter payAdapter = new PayAdapter();
            ListView payListView = (ListView) dialogView.findViewById(R.id.pay_list);
            payListView.setAdapter(payAdapter);
            payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PFGoodsBuyActivity.PayOptions option = payOptions.payOptions.get(position);
                    insertCoinBean = new PFInsertCoinActivity.Bean();
                    insertCoinBean.id = MusicActivity.this.paymentId;
                    if (option.pay_channel.equals("alipay")) {
                        final String queryCreateAlipayUrl = PFInterface.musicAlipayUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeAlipay((BaseActivity) mActivity, insertCoinBean,
                                queryCreateAlipayUrl);
                        payer.setListener(MusicActivity.this);
                        payer.startPay();
                    } else if (option.pay_channel.equals("wxpay")) {
                        final String queryCreateWechatUrl = PFInterface.musicWechatUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeWeichat((BaseActivity) mActivity, insertCoinBean,
                                queryCreateWechatUrl);
                        payer.setListener(MusicActivity.this);
                        payer.startPay();
                    } else if (option.pay_channel.equals("CASH_RMB")) {
                        payMusicByCash();
                    }
                }
            });
            payDialog.show();
            // Runs after show() so the list has a window to be measured in when its height is
            // fitted to its rows.
            CommonUtils2.fitListViewHeight(payListView);
        }
    }

    @Override
    public void showBuyDialog(PFGoodsBuyActivity.Options options, String paymentId) {
        if (options == null) {
            dismissLoadingDialog();
            showAlertDialog("错误", "支付方式获取失败");
        } else {

            payOptions = options;
            this.paymentId = paymentId;

            final String outTradeid = this.paymentId;

            payDialog = new AlertDialog.Builder(mActivity).create();
            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_question_pay, null);
            payDialog.setView(dialogView);

            HtmlView htmlView = (HtmlView) dialogView.findViewById(R.id.pay_tips);
            if (!TextUtils.isEmpty(payOptions.payTips)) {
                htmlView.loadHtml("<div>" + StringEscapeUtils.unescapeHtml4(payOptions.payTips) + "</div>");
                htmlView.setVisibility(View.VISIBLE);
            } else {
                htmlView.setVisibility(View.GONE);
            }

            PayAdapter payAdapter = new PayAdapter();
            ListView payListView = (ListView) dialogView.findViewById(R.id.pay_list);
            payListView.setAdapter(payAdapter);
            payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PFGoodsBuyActivity.PayOptions option = payOptions.payOptions.get(position);

                    Log.i("onItemClick", "onItemClick -> " + position + " " + option.title);
                    insertCoinBean = new PFInsertCoinActivity.Bean();
                    insertCoinBean.id = MusicActivity.this.paymentId;
                    if (option.pay_channel.equals("alipay")) {
                        final String queryCreateAlipayUrl = PFInterface.albumPayAlipayUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeAlipay((BaseActivity) mActivity, insertCoinBean,
                                queryCreateAlipayUrl);
                        payer.setListener(albumPayListener);
                        payer.startPay();
                    } else if (option.pay_channel.equals("wxpay")) {
                        final String queryCreateWechatUrl = PFInterface.albumPayWechatUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeWeichat((BaseActivity) mActivity, insertCoinBean,
                                queryCreateWechatUrl);
                        payer.setListener(albumPayListener);
                        payer.startPay();
                    } else if (option.pay_channel.equals("CASH_RMB")) {
                        payAlbumByCash();
                    }
                }
            });
            payDialog.show();
            CommonUtils2.fitListViewHeight(payListView);
        }
    }

    /**
     * Balance payment for one work, sent with the current paymentId. The loading dialog stays
     * until the presenter replies.
     */
    public void payMusicByCash() {
        showLoadingDialog("提交中,请稍后...");
        presenter.payQuestion(paymentId);
    }

    public void payAlbumByCash() {
        showLoadingDialog("提交中,请稍后...");
        presenter.payAlbum(paymentId);
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
    }

    /**
     * Same steps as albumPayListener's success path: refresh account data, close the dialog, and
     * reload the work from the server once the user confirms.
     */
    public void refreshAfterPay() {
        accountManager.reloadUserProperty();

        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }

        ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
            @Override
            public void onClick(View v) {
                // 刷新数据
                presenter.refreshMusic(attachment);
            }
        });
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        accountManager.reloadUserProperty();


        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }

        ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
            @Override
            public void onClick(View v) {
                music.purchased = "1";
                showMusicInfo(music);
            }
        });

    }

    /**
     * Pay channel rows read payOptions on every call, so payOptions must be set before the adapter
     * is attached. getItem and getItemId are placeholders, and the click handlers index payOptions
     * directly.
     */
    class PayAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return payOptions.payOptions.size();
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
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.list_item_question_pay, null);
            }

            InstrumentedDraweeView iconView = (InstrumentedDraweeView) v.findViewById(R.id.pay_icon);
            TextView nameView = (TextView) v.findViewById(R.id.pay_name);

            PFGoodsBuyActivity.PayOptions option = payOptions.payOptions.get(position);


            int iconWidth = (int) getResources().getDimension(R.dimen.dp_20);

            // The channel icon is an attachment id parsed as an integer and requested at 20dp
            // square.
            String iconUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(option.icon), new PFInterface.Size(iconWidth,
                    iconWidth));

            Uri uri = Uri.parse(iconUrl);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(iconView
                    .getController()).setControllerListener(iconView.getListener()).setAutoPlayAnimations(true).build();
            iconView.setController(controller);

            nameView.setText(option.title);
            // A balance channel with an empty title shows the current RMB balance in its place.
            if (option.pay_channel.equals("CASH_RMB") && option.title.length() <= 0) {
                String rmb = String.valueOf(accountManager.userPropertyRMB());
                nameView.setText("余额: " + rmb);
            }

            return v;
        }
    }

    /**
     * Creates the "原音" button for the work's own recording, the seek bar and the tone container.
     * The button is first registered through addToneButton, which sets this fragment as its
     * listener, then setLisener replaces that with the handler below. That order lets it sit in
     * toneButtons while driving the shared player directly.
     */
    private void initPlayerControls() {
        visualizerView = (VisualizerView) findViewById(R.id.visualizerView);

        originalButton = new PFCDStyleButton(mContext);
        selectedButton = originalButton;

        originalButton.setSelected();
        originalButton.setCDName("原音");
        originalButton.setFree(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int param = (int) getResources().getDimension(R.dimen.dp_6);
        layoutParams.setMargins(param, param, param, param);

        addToneButton(originalButton);
        originalButton.setLisener(new PFCDStyleButton.CDStateLisener() {
            @Override
            public void onStateChaged(final PFCDStyleButton btn, PFCDStyleButton.CDState state) {
                // Any state other than stop makes the original track the selected source again.
                if(state != PFCDStyleButton.CDState.STATE_STOP){
                    resetToneButtons();
                    btn.setSelected();

                    selectedButton = originalButton;
                }

                // Prepare goes straight to playing if the player is ready. Otherwise onPrepared
                // moves the button to playing later.
                if(state == PFCDStyleButton.CDState.STATE_PREPARE){
                    if(isPlayerPrepared){
                        btn.setState(PFCDStyleButton.CDState.STATE_PLAYING);
                    }
                } else if(state == PFCDStyleButton.CDState.STATE_PLAYING){
                    hasStartedPlaying = true;

                    // Playing works as a toggle. If the original track is playing it pauses. If a
                    // tone is playing the tone stops and the original starts. If nothing is
                    // playing the original starts.
                    if(isPlayerPrepared){
                        if(MusicApplication.player.isPlaying() || xmlPlayer.playing){
                            userPaused = true;

                            if(xmlPlayer.playing){
                                xmlPlayer.stop();

                                userPaused = false;
                                MusicApplication.player.startPlayback();
                            } else {
                                MusicApplication.player.pausePlayback();
                            }
                        } else {
                            userPaused = false;
                            MusicApplication.player.startPlayback();
                        }
                    }
                } else if(state == PFCDStyleButton.CDState.STATE_STOP){
                    userPaused = true;
                    MusicApplication.player.pausePlayback();
                }
            }
        });

        // The button starts in the prepare state, and onPrepared later moves it to playing.
        originalButton.setState(PFCDStyleButton.CDState.STATE_PREPARE);
        progressBar = (SeekBar) findViewById(R.id.play_progress);
        xmlPlayer.listener = this;
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            // Dragging pauses the original track and sets userPaused, so onUpdate stops moving the
            // thumb while the user holds it.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (hasStartedPlaying) {
                    originalButton.setState(PFCDStyleButton.CDState.STATE_STOP);
                }

                userPaused = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (hasStartedPlaying) {
                    if (isPlayerPrepared) {
                        MusicApplication.player.mediaPlayer.seekTo(seekBar.getProgress());
                        originalButton.setState(PFCDStyleButton.CDState.STATE_PLAYING);
                    }

                    userPaused = false;
                }
            }
        });

        // The tones header stays hidden until showTones finds tones while the player is prepared.
        tonesHeaderView.setVisibility(View.GONE);
        toneContainer = (LinearLayout) tonesHeaderView.findViewById(R.id.container);
        toneContainer.setVisibility(View.VISIBLE);
        toneContainer.addView(originalButton, layoutParams);

        // Consumes taps so views under the end layout do not react.
        findViewById(R.id.end_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Every button except the selected one is marked stopped through its state field and
     * unselected, then the selected one is unselected too. Callers select the button they want
     * afterwards.
     */
    public void resetToneButtons() {
        if (toneButtons.size() > 0) {
            for (int index = 0; index < toneButtons.size(); index++) {

                PFCDStyleButton button = toneButtons.get(index);
                if (button != selectedButton) {
                    button.state = PFCDStyleButton.CDState.STATE_STOP;
                    button.setUnSelected();
                }
            }
        }

        selectedButton.setUnSelected();
    }

    public void showEndLayout() {
        findViewById(R.id.end_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.resume_music).setVisibility(View.VISIBLE);
    }

    public void hideEndLayout() {
        findViewById(R.id.end_layout).setVisibility(View.GONE);
        findViewById(R.id.resume_music).setVisibility(View.GONE);
    }

    /**
     * A button is registered only once, and registering makes this fragment its state listener.
     */
    public void addToneButton(PFCDStyleButton btn) {
        if (!toneButtons.contains(btn)) {
            btn.setLisener(this);
            toneButtons.add(btn);
        }
    }

    @Override
    public void onStateChaged(final PFCDStyleButton btn, PFCDStyleButton.CDState state) {
        selectedButton = btn;

        resetToneButtons();
        originalButton.setUnSelected();
        selectedButton.setUnSelected();
        btn.setSelected();

        if (state == PFCDStyleButton.CDState.STATE_PREPARE) {
            hasStartedPlaying = false;
            MusicApplication.getInstance().player.pausePlayback();

            if (noteLoader == null) {
                noteLoader = new NoteLoader(mContext);
            }

            // The first prepare downloads the stave from the work's digital_audio attachment and
            // starts the tone when it arrives. Later prepares reuse the stored result. Both paths
            // call downloadAndPlay on the UI thread.
            if (noteLoader.result == null) {
                noteLoader.listener = new NoteLoader.NoteLoaderListener() {
                    @Override
                    public void onNoteLoaded(NoteLoader handler, String content) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn.downloadAndPlay();
                            }
                        });
                    }
                };

                String filePath = PFInterface.attachmentDownloadUrlWithNoSize(music.digital_audio);
                noteLoader.loadWebStave(filePath);
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn.downloadAndPlay();
                    }
                });
            }
        } else if(state == PFCDStyleButton.CDState.STATE_PLAYING){
            hasStartedPlaying = false;

            // The stave must already be loaded, since the tone player plays noteLoader.result.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    xmlPlayer.resetSoundSourcePathUrl(btn.getFile());
                    xmlPlayer.play(noteLoader.result);
                    xmlPlayer.attachActivity(mActivity);
                }
            });

            hideEndLayout();
        } else if(state == PFCDStyleButton.CDState.STATE_STOP){
            xmlPlayer.stop();
        }
    }

    @Override
    public void onPrepared(int duration) {
        endLayoutPending = false;
        isPlayerPrepared = true;

        progressBar.setMax(duration);

        playCompleted = false;
        listenSeconds = 0;
        timerHandler.removeMessages(233);
        timerHandler.sendEmptyMessage(233);
        reportAction("click");

        originalButton.setState(PFCDStyleButton.CDState.STATE_PLAYING);
        findViewById(R.id.end_layout).setVisibility(View.GONE);
    }

    @Override
    public void onEnded() {
        int progress = progressBar.getProgress();
        if (albumId != 0 && accountManager.isUserLogined() && progress > 0) {
            playCompleted = true;
            reportAction("use");
        }

        if (!userPaused) {
            progressBar.setProgress(0);
            originalButton.setState(PFCDStyleButton.CDState.STATE_STOP);

            if (endLayoutPending)
                findViewById(R.id.end_layout).setVisibility(View.VISIBLE);
        }

        if (isPlayerPrepared && !isPaused) {
            if (music.share_auto && !shareTriggered) {
                shareTriggered = true;
                autoShare();
            } else if (music.reward_auto && !rewardTriggered) {
                rewardTriggered = true;
                autoReward();
            }
        }

    }

    @Override
    public void onUpdate(int position) {
        if (!userPaused) {
            endLayoutPending = true;
            progressBar.setProgress(position);
        }
    }

    @Override
    public void onLoadingStarted(String s, View view) {

    }

    /**
     * Failed image loads still remove the loading overlay so the page does not stay blocked,
     * unless the activity is finishing.
     */
    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {
        if (!mActivity.isFinishing()) {
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        if (!mActivity.isFinishing()) {
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
            cycleViewPager.refreshData();
        }
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

    @Override
    public void onProgress(float percent) {
        if (percent > 0.0f) {
            progressBar.setProgress((int) (progressBar.getMax() * percent));
        }

        if (percent >= 1.0f) {
            progressBar.setProgress(0);
            xmlPlayer.stop();
        }
    }

    // 收听行为统计
    private void reportAction(String action) {
        // Sends one listening statistic: user id, work id, seconds listened and the action
        // ("click", "use", "share_auto" or "reward_auto"). A failure while building the JSON is
        // only logged, and the partly filled object is still sent.
        JSONObject j = new JSONObject();
        try {
            j.put("userId", accountManager.loginUserId());
            j.put("musicId", musicId);
            j.put("amt", listenSeconds);
            j.put("type", action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtils2.reportMusicAnalysis(j.toString());
    }

    /**
     * Tapping a pager image toggles audio once the player is prepared. Playing audio pauses, a
     * playing tone stops, and in both cases the end layout appears. Otherwise the selected source
     * restarts: the original directly, or a tone through its prepare state.
     */
    CycleViewPager.ImageCycleViewListener cycleListener = new CycleViewPager.ImageCycleViewListener() {

        @Override
        public void onImageClick() {
            if (cycleViewPager.isImageClickable()) {
                if (isPlayerPrepared) {
                    if (MusicApplication.player.isPlaying()) {
                        userPaused = true;

                        MusicApplication.player.pausePlayback();
                        showEndLayout();
                    } else if (xmlPlayer.playing) {
                        xmlPlayer.stop();
                        showEndLayout();
                    } else {
                        userPaused = false;
                        if (selectedButton == originalButton) {
                            MusicApplication.player.startPlayback();
                        } else {
                            selectedButton.setState(PFCDStyleButton.CDState.STATE_PREPARE);
                        }

                        hideEndLayout();
                    }
                }
            }
        }
    };

    /**
     * One-second timer chain: each message re-posts itself after 1000 ms and adds a second while
     * the video or the shared audio is playing. Only removeMessages ends it, which onPrepared does
     * before restarting and onDestroy does for good. The no-argument Handler binds to the looper
     * of the thread that creates the fragment.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 233: {
                    // 播放时每秒累计收听时长
                    if ((mediaPlayer != null && mediaPlayer.currentState == JCVideoPlayer.CURRENT_STATE_PLAYING)
                            || (isAudio && MusicApplication.player.isPlaying()))
                        listenSeconds++;

                    timerHandler.sendEmptyMessageDelayed(233, 1000);
                    break;
                }
            }
        }
    };

    /**
     * WeChat payment results arrive as a broadcast, not through a payer listener. The dialog is
     * closed and the work reloaded, so the server's purchase state decides the lock.
     */
    class WechatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
            }

            presenter.refreshMusic(attachment);
        }
    }

    /**
     * Returns true for logged-in users. Otherwise it opens phone login and returns false, so
     * callers skip the action.
     */
    private boolean checkLoggedIn() {
        if (!accountManager.isUserLogined()) {
            Intent intent = new Intent(mContext, PFPhoneLoginActivity.class);
            startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows or hides the album detail panel filled by showAlbum.
     */
    private void showAlbumDetail(View view) {
        findViewById(R.id.album_detail_layout).setVisibility(View.VISIBLE);
    }

    private void hideAlbumDetail() {
        findViewById(R.id.album_detail_layout).setVisibility(View.GONE);
    }

}
