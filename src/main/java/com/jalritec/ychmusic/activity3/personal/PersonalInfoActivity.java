/*
 * Shows one user's profile page. The page is a RecyclerView whose header carries the avatar,
 * follow and chat controls, teacher rating and price, a tab pair and a category filter. Below the
 * header the list shows either the user's posts (the dynamic tab) or a single info row (the info
 * tab). ProfilePresenter does the network loading and calls back into showUserInfo,
 * showTeacherInfo, updateFollowState, showTopicList and onPageLoaded, which fill the header and
 * the shared dynamicList. onCreate must run initViews before initDynamicList and initEvents,
 * because both use the header views and the presenter that initViews creates. A login broadcast
 * reruns refreshActions so ownership-dependent controls follow the current account, and the nested
 * Friendship and Permission types turn follow and blacklist flags into small integer states.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.TalkBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.view.ListViewCanNotScroll;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity2.topic.PFNewTalksActivity;
import com.jalritec.ychmusic.activity2.topic.TopicActivity;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.jalritec.ychmusic.activity3.question.PFAskQuestionActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.DynamicCommentAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.PersonalInfoAdapter;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.presenter.ProfilePresenter;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;

import org.kobjects.htmlview.HtmlViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the PersonalView that ProfilePresenter reports to. It is also the single click
 * listener for every tappable view in the header and in the floating bar, so onClick dispatches on
 * the view id.
 */
public class PersonalInfoActivity extends BaseActivity<ProfilePresenter> implements View.OnClickListener, PersonalView {

    /**
     * Id of the profile's owner, read from the "userId" extra; it stays 0 when that extra is
     * absent. It is compared with the logged-in id to derive isSelf and to decide whether feed
     * rows show owner options or a share button.
     */
    private int userId;
    private String nickname;
    /**
     * Set in showTeacherInfo to true only when teacher.q_enable is "1". Together with isSelf it
     * decides whether the ask-question bar llQuestion appears, both there and on every scroll
     * event.
     */
    private boolean questionEnabled;
    private PFShare pfShare;

    /**
     * Floating-bar copy of the dynamic/info tabs. It is visible only after the list has scrolled
     * past scrollThreshold, and onClick checks the same id in this group and in headerNavGroup so
     * the two copies stay in step.
     */
    private RadioGroup navGroup;
    private RadioButton rbDynamic;
    private View vDynamicLine;
    private RadioButton rbInfo;
    private View vInfoLine;
    /**
     * True while teacherAdapter is on the list. The refresh listener reads it and, for the info
     * tab, just stops the spinner instead of reloading the feed.
     */
    private boolean inInfoTab;

    /**
     * Floating-bar views that onScrolled switches between a transparent overlay with a white right
     * label and an opaque bar with a title, divider and dark label.
     */
    private View vDivide;
    private LinearLayout llSuspension;
    private TextView tvLeft;
    private TextView tvTitle;
    private TextView tvRight;
    private View vBg;

    /**
     * Scroll height in pixels at which the floating bar turns opaque. showTeacherInfo sets it to
     * 136dp when a teacher block is shown (header 190dp) and 106dp otherwise (header 160dp), so in
     * both cases the switch happens 54dp before the header's bottom edge.
     */
    private int scrollThreshold;

    /**
     * Inflated once in initViews and installed as the header of dynamicAdapter and, later, of
     * teacherAdapter, so the same header view objects stay on top whichever adapter is active.
     */
    private View headerView;
    private RelativeLayout rlUserInfo;
    private SimpleDraweeView dvAvatar;
    private SimpleDraweeView dvVerified;
    private RelativeLayout rlFollow;
    private ImageView ivFollow;
    private ImageView ivFollowed;
    private ImageView ivChat;
    private TextView tvName;
    private ImageView ivGender;
    private ImageView ivVip;
    private TextView tvFollowInfo;
    private TextView tvFans;
    private LinearLayout llTeacherInfo;
    private LinearLayout llStar;
    private RatingBar ratingStar;
    private TextView tvStar;
    private LinearLayout llPrice;
    private TextView tvPrice;

    /**
     * Header copy of the tab pair; its views share ids with the floating bar's copy, which lets
     * onClick treat taps on either copy the same way.
     */
    private RadioGroup headerNavGroup;
    private RadioButton headerRbDynamic;
    private View headerDynamicLine;
    private RadioButton headerRbInfo;
    private View headerInfoLine;

    /**
     * Category filter bar in the header. Its checked button is turned into presenter.topicFilter
     * by the rgTag listener set in initEvents.
     */
    private LinearLayout llTag;
    private HorizontalScrollView hsvTag;
    private LinearLayout llTagContent;
    private LinearLayout llTagV2;
    private RadioGroup rgTag;
    private RadioButton rbAll;
    private RadioButton rbLesson;
    private RadioButton rbQuestion;
    private RadioButton rbWork;
    private RadioButton rbActivity;

    /**
     * Feed adapter backed by dynamicList. When the header is shown, adapter position 0 is the
     * header, so data index = adapter position - 1.
     */
    private RecyclerHeaderFooterAdapter<DynamicTopicBean> dynamicAdapter;
    /**
     * Built lazily by showInfoTab from userBean and teacher. showUserInfo and showTeacherInfo set
     * it back to null so the next switch to the info tab rebuilds it with fresh data.
     */
    private PersonalInfoAdapter teacherAdapter;
    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LoginReceiver loginReceiver;
    private TextView tvEmpty;

    /**
     * Header tip shown when the loaded feed contains items pinned by the user; hasTopTopics and
     * hasTeacher are kept so showDynamicTab can restore the tip and the tag bar that showInfoTab
     * hides.
     */
    private TextView tvRecommendTips;
    private boolean hasTopTopics;
    private boolean hasTeacher;
    /**
     * Clones of the feed items whose top_user is "1", refilled on every showTopicList. In this
     * class only its size is read, to decide whether the recommend tip shows.
     */
    private ArrayList<DynamicTopicBean> topTopics = new ArrayList<>();
    private List<DynamicTopicBean> dynamicList;
    /**
     * Ids of items pinned during this session via topTopic, with "1" as a marker value.
     * showTopicOptions checks it so a freshly pinned item offers unpinning before a reload reports
     * its new state.
     */
    private HashMap<String, String> topTopicIds = new HashMap<>();
    /**
     * True when a user is logged in and that user's id equals userId; recomputed in refreshActions
     * after each login broadcast. Follow, chat and ask-question actions are suppressed while it is
     * true.
     */
    private boolean isSelf;
    private AccountInfoManager accountManager;
    /**
     * Profile data last delivered by showUserInfo; null until then. showInfoTab, showTeacherInfo,
     * refreshActions, the avatar tap and the share actions read it.
     */
    private UserBean userBean;
    /**
     * Teacher details from showTeacherInfo, possibly null; showInfoTab copies it into
     * userBean.teacher before building the info adapter.
     */
    private UserBean.Teacher teacher;
    /**
     * Optional "attach" extra, passed to the presenter as urlSuffix before the first requests are
     * made. getStringExtra returns null when the extra is missing, which overwrites this
     * empty-string initializer.
     */
    private String attachData = "";
    private LinearLayout llQuestion;
    /**
     * Paging info from the last feed load. While it is null, loadMore does nothing;
     * pull-to-refresh sets it back to null before reloading page one.
     */
    private PageBean pageBean;

    /**
     * Intent that opens this screen for one user. onCreate reads the nickname only together with
     * userId.
     */
    public static Intent buildIntent(Context context, int userId, String nickname) {
        Intent intent = new Intent();
        intent.setClass(context, PersonalInfoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname", nickname);
        return intent;
    }

    /**
     * Same as buildIntent plus the "attach" extra, which becomes presenter.urlSuffix and is
     * appended to the presenter's requests.
     */
    public static Intent buildIntentWithAttach(Context context, int userId, String nickname, String attach) {
        Intent intent = new Intent();
        intent.setClass(context, PersonalInfoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname", nickname);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_homepage);

        Intent intent = getIntent();
        // userId and nickname are taken only when the "userId" extra exists; otherwise userId
        // keeps its default of 0.
        if (intent.hasExtra("userId")) {
            userId = intent.getIntExtra("userId", 0);
            nickname = intent.getStringExtra("nickname");
        }
        attachData = intent.getStringExtra("attach");
        // Both collections are created before initDynamicList because the adapter wraps
        // dynamicList by reference; showTopicList later clears and refills this same list instead
        // of replacing it.
        dynamicList = new ArrayList<>();
        topTopicIds = new HashMap<>();

        // The receiver is registered here and unregistered in onDestroy. Each
        // "NOTIFICATION_USER_LOG_IN" broadcast reruns refreshActions so isSelf and the follow/chat
        // buttons follow the new account.
        loginReceiver = new LoginReceiver();
        accountManager = AccountInfoManager.sharedManager();
        registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        // Order matters: initViews creates the header and the presenter, initDynamicList builds
        // the adapter around that header, initEvents attaches listeners to those views, and
        // refreshActions needs rlFollow, ivChat and the presenter.
        initViews();
        initDynamicList();
        initEvents();
        refreshActions();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. It runs before super.onDestroy so the receiver
        // is removed while the activity is still a valid context.
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // Views from the activity layout: the list with its refresh wrapper, the ask-question bar,
        // and the floating bar with its own tab pair.
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rv_content);
        llQuestion = (LinearLayout) findViewById(R.id.ll_question);

        llSuspension = (LinearLayout) findViewById(R.id.ll_suspension);
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        vBg = findViewById(R.id.v_bg);
        vDivide = findViewById(R.id.v_divide_px_1);
        navGroup = (RadioGroup) findViewById(R.id.rg_homepage_navigation);
        rbDynamic = (RadioButton) findViewById(R.id.rb_dynamic);
        vDynamicLine = findViewById(R.id.v_dynamic_line);
        rbInfo = (RadioButton) findViewById(R.id.rb_info);
        vInfoLine = findViewById(R.id.v_info_line);

        //header
        headerView = LayoutInflater.from(context).inflate(R.layout.header_homepage, null);
        // Header views are looked up on the inflated headerView, not the activity; it is inflated
        // without a parent because the adapter adds it as the first list row. Its tab ids repeat
        // the floating bar's ids, so each lookup must go through the right root view.
        rlUserInfo = (RelativeLayout) headerView.findViewById(R.id.rl_user_info);
        dvAvatar = (SimpleDraweeView) headerView.findViewById(R.id.dv_avatar);
        dvVerified = (SimpleDraweeView) headerView.findViewById(R.id.dv_verified);
        rlFollow = (RelativeLayout) headerView.findViewById(R.id.rl_follow);
        ivFollow = (ImageView) headerView.findViewById(R.id.iv_follow);
        ivFollowed = (ImageView) headerView.findViewById(R.id.iv_followed);
        ivChat = (ImageView) headerView.findViewById(R.id.iv_chat);
        tvName = (TextView) headerView.findViewById(R.id.tv_name);
        ivGender = (ImageView) headerView.findViewById(R.id.iv_gender);
        ivVip = (ImageView) headerView.findViewById(R.id.iv_vip);
        tvFollowInfo = (TextView) headerView.findViewById(R.id.tv_follow_info);
        tvFans = (TextView) headerView.findViewById(R.id.tv_fans);
        llTeacherInfo = (LinearLayout) headerView.findViewById(R.id.ll_teacher_info);
        llStar = (LinearLayout) headerView.findViewById(R.id.ll_star);
        ratingStar = (RatingBar) headerView.findViewById(R.id.rb_star);
        tvStar = (TextView) headerView.findViewById(R.id.tv_star);
        llPrice = (LinearLayout) headerView.findViewById(R.id.ll_price);
        tvPrice = (TextView) headerView.findViewById(R.id.tv_price);
        headerNavGroup = (RadioGroup) headerView.findViewById(R.id.rg_homepage_navigation);
        headerRbDynamic = (RadioButton) headerView.findViewById(R.id.rb_dynamic);
        headerDynamicLine = headerView.findViewById(R.id.v_dynamic_line);
        headerRbInfo = (RadioButton) headerView.findViewById(R.id.rb_info);
        headerInfoLine = headerView.findViewById(R.id.v_info_line);
        llTag = (LinearLayout) headerView.findViewById(R.id.ll_tag);
        hsvTag = (HorizontalScrollView) headerView.findViewById(R.id.hsv_tag);
        llTagContent = (LinearLayout) headerView.findViewById(R.id.ll_tag_content);
        llTagV2 = (LinearLayout) headerView.findViewById(R.id.ll_tag_v2);
        rgTag = (RadioGroup) headerView.findViewById(R.id.rg_tag);
        rbAll = (RadioButton) headerView.findViewById(R.id.rb_all);
        rbLesson = (RadioButton) headerView.findViewById(R.id.rb_lesson);
        rbQuestion = (RadioButton) headerView.findViewById(R.id.rb_question);
        rbWork = (RadioButton) headerView.findViewById(R.id.rb_work);
        rbActivity = (RadioButton) headerView.findViewById(R.id.rb_activity);

        tvRecommendTips = (TextView) headerView.findViewById(R.id.tv_recommend_tips);
        tvEmpty = (TextView) headerView.findViewById(R.id.tv_empty);

        // Initial threshold; showTeacherInfo replaces it once the presenter reports whether the
        // user is a teacher.
        scrollThreshold = DensityUtils.dpToPx(context, 136);
        // The presenter needs userId, so the intent must already have been read. urlSuffix is set
        // before refreshProfile and loadTopics so the first requests already carry the attach
        // data.
        presenter = new ProfilePresenter(this, userId);
        presenter.urlSuffix = attachData;
        presenter.refreshProfile();
        presenter.loadTopics(userId);
        pfShare = new PFShare(this);

        // These checks run before initEvents installs the change listeners, so setting the
        // starting state (dynamic tab, "all" filter) does not trigger a tab switch or a reload.
        navGroup.check(R.id.rb_dynamic);
        headerNavGroup.check(R.id.rb_dynamic);
        rgTag.check(R.id.rb_all);
    }

    @Override
    protected void initEvents() {
        // Every view below is routed to onClick, which tells them apart by view id.
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        llQuestion.setOnClickListener(this);

        dvAvatar.setOnClickListener(this);
        ivFollow.setOnClickListener(this);
        ivFollowed.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        // The radio buttons also get click listeners so that a tap on one copy of the tabs makes
        // onClick check the same id in both groups.
        headerRbDynamic.setOnClickListener(this);
        rbDynamic.setOnClickListener(this);
        headerRbInfo.setOnClickListener(this);
        rbInfo.setOnClickListener(this);

        rbAll.setOnClickListener(this);
        rbLesson.setOnClickListener(this);
        rbQuestion.setOnClickListener(this);
        rbWork.setOnClickListener(this);
        rbActivity.setOnClickListener(this);

        // Shared by both tab groups. Any id other than rb_info, including -1 when a group is
        // cleared, shows the dynamic tab. Because onClick checks both groups, one tap can run this
        // twice in a row with the same id.
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_info) {
                    showInfoTab();
                } else {
                    showDynamicTab();
                }
            }
        };
        headerNavGroup.setOnCheckedChangeListener(listener);
        navGroup.setOnCheckedChangeListener(listener);
        // Turns the checked category button into presenter.topicFilter, with the empty string for
        // rb_all or any other id. It then reopens paging and calls autoRefresh, which leads to
        // onRefresh resetting the pager and loading page one under the new filter.
        rgTag.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_lesson) {
                    presenter.topicFilter = "课程";
                } else if (checkedId == R.id.rb_question) {
                    presenter.topicFilter = "求教";
                } else if (checkedId == R.id.rb_work) {
                    presenter.topicFilter = "作品";
                } else if (checkedId == R.id.rb_activity) {
                    presenter.topicFilter = "活动";
                }else{
                    presenter.topicFilter = "";
                }
                // Called before the refresh so the list is not left in the all-loaded state that
                // onPageLoaded or showInfoTab may have set under the previous filter.
                recyclerView.notifyMoreLoaded();
                refreshLayout.autoRefresh();
            }
        });
    }

    private void initDynamicList() {
        // Feed adapter that picks one of six layouts from each item's origin. bindData fills the
        // chosen layout and finally calls bindTimeLayout for the date column on the left.
        dynamicAdapter = new RecyclerHeaderFooterAdapter<DynamicTopicBean>(getActivity(), dynamicList) {

            // Each constant maps to one layout in getItemLayoutId; any other value falls back to
            // music_list_card.
            private int TYPE_MUSIC = 10;
            private int TYPE_VIDEO = 11;
            private int TYPE_ALBUM = 12;
            private int TYPE_TALK = 13;
            private int TYPE_QUESTION = 14;
            private int TYPE_COMMEN = 15;

            @Override
            public int getItemLayoutId(int viewType) {
                return viewType == TYPE_MUSIC ? R.layout.list_item_personal_dynamic_music :
                        viewType == TYPE_VIDEO ? R.layout.list_item_personal_dynamic_video :
                                viewType == TYPE_ALBUM ? R.layout.list_item_personal_dynamic_album :
                                viewType == TYPE_TALK ? R.layout.list_item_personal_dynamic_talk :
                                        viewType == TYPE_QUESTION ? R.layout.list_item_personal_dynamic_question :
                                                viewType == TYPE_COMMEN ? R.layout.list_item_personal_dynamic_comment : R.layout.music_list_card;
            }

            @Override
            protected int bindViewType(int position) {

                // Adapter positions count the header row, so one is subtracted while it is shown;
                // for example, position 1 with the header reads dynamicList index 0.
                DynamicTopicBean musicBean = getData().get(position - (mShowHeader ? 1 : 0));
                // origin is compared case-insensitively. A "music" item whose data.video parses
                // above 0 uses the video layout: video "2" gives TYPE_VIDEO, while "0" or null
                // gives TYPE_MUSIC. Unknown origins also fall back to TYPE_MUSIC.
                if (musicBean.origin.equalsIgnoreCase("music")) {
                    if (musicBean.data.video != null && Integer.valueOf(musicBean.data.video) > 0) {
                        return TYPE_VIDEO;
                    }
                    return TYPE_MUSIC;
                } else if (musicBean.origin.equalsIgnoreCase("talk")) {
                    return TYPE_TALK;
                } else if (musicBean.origin.equalsIgnoreCase("question")) {
                    return TYPE_QUESTION;
                } else if (musicBean.origin.equalsIgnoreCase("album")) {
                    return TYPE_ALBUM;
                } else if (musicBean.origin.equalsIgnoreCase("common")) {
                    return TYPE_COMMEN;
                }
                return TYPE_MUSIC;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, final DynamicTopicBean musicBean) {
                // The view type is recomputed from the position rather than taken from the holder;
                // both calls read the same item, so they agree.
                int viewType = bindViewType(position);
                //event
                LinearLayout llEvent = holder.findView(R.id.ll_event);
                SimpleDraweeView dvEventIcon = holder.findView(R.id.dv_event_icon);
                TextView tvEventContent = holder.findView(R.id.tv_event_content);
                // The event banner is common to all layouts. The icon URL gets "&size=100x"
                // appended and is decoded at 100x100; tapping opens the event link only when it is
                // non-empty.
                if (musicBean.event == null) {
                    llEvent.setVisibility(View.GONE);
                } else {
                    llEvent.setVisibility(View.VISIBLE);
                    DraweeLoader.loadImage(String.format("%s%s", musicBean.event.getIcon_url(), "&size=100x"), dvEventIcon, new ResizeOptions(100, 100));
                    tvEventContent.setText(musicBean.event.getContent());
                    llEvent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(musicBean.event.getLink())) {
                                HtmlViewHelper.openLink(musicBean.event.getLink(), mContext, false);
                            }
                        }
                    });
                }

                //address
                TextView tvAddress = holder.findView(R.id.tv_location);
                // The location row is hidden when the item has no data or an empty location.
                if (musicBean.data == null || TextUtils.isEmpty(musicBean.data.location)) {
                    tvAddress.setVisibility(View.GONE);
                } else {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(musicBean.data.location);
                }
                if (viewType == TYPE_MUSIC) {
                    // Music card: topic chip, title, cover, duration, owner menu or share, like
                    // count and state, comment count and up to a list of preview comments.
                    EmojiTextView title = holder.findView(R.id.title);
                    //专辑图片
                    InstrumentedDraweeView musicImg = holder.findView(R.id.music_img);
                    //视频时长
                    TextView duration = holder.getTextView(R.id.duration);

                    //topic
                    LinearLayout layoutTopic = holder.findView(R.id.layout_topic);
                    TextView textTopic = holder.getTextView(R.id.text_topic);
                    // The topic chip is hidden when there is no topic or its id is "0". Tapping
                    // parses the id to int and opens the topic feed with mode 2.
                    boolean showTopic = musicBean.topic != null && !"0".equals(musicBean.topic.id);
                    layoutTopic.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        textTopic.setText(String.format("# %s", musicBean.topic.name));
                        layoutTopic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));

                            }
                        });
                    }

                    //label
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.title)) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // Cover source priority: img_url loaded as a URL, else the img attachment,
                    // else the first entry of the comma-separated imgs. For example, imgs "a,b,c"
                    // loads "a". With none of these, the image view is left as it was.
                    if (musicBean.data != null && musicBean.data.img_url != null) {
                        PFFrescoUtils.loadImageFromUrl(musicBean.data.img_url, musicImg);
                    } else if (musicBean.data != null && musicBean.data.img != null) {
                        PFFrescoUtils.loadVectorFromAttachment(musicBean.data.img, musicImg, getActivity());
                    } else if (musicBean.data != null && musicBean.data.imgs != null) {
                        PFFrescoUtils.loadVectorFromAttachment(musicBean.data.imgs.split(",")[0], musicImg, getActivity());
                    }

                    //duration
                    if (musicBean.data != null && musicBean.data.duration != null && Double.valueOf(musicBean.data.duration) > 0) {
                        // The duration label shows only when duration parses to a positive number
                        // of seconds, formatted by DateUtil.formatSeconds; zero or missing hides
                        // it.
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(DateUtil.formatSeconds(Double.valueOf(musicBean.data.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }

                    //更多
                    TextView tvOption = holder.findView(R.id.tv_option);
                    // The logged-in owner sees a "more" icon that opens showTopicOptions
                    // (pin/unpin and share). Everyone else sees a share button that calls pfShare
                    // only when share_link is non-empty.
                    if (accountManager.isUserLogined() && accountManager.loginUserId() == userId) {
                        tvOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_dongtai_more_1_normal, 0, 0, 0);
                        tvOption.setText("");
                        tvOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTopicOptions(musicBean);
                            }
                        });
                    } else {
                        tvOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_zuopin_share, 0, 0, 0);
                        tvOption.setText("分享");
                        tvOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.share_link)) {
                                    pfShare.share(musicBean.data.share_link);
                                }
                            }
                        });
                    }
                    //赞
                    TextView tvPraise = holder.getTextView(R.id.tv_praise);
                    // like_num is formatted by NumberFormatUtil.formatCount; an empty value or
                    // missing data shows "0".
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.like_num)) {
                        tvPraise.setText(NumberFormatUtil.formatCount(Integer.valueOf(musicBean.data.like_num)));
                    } else {
                        tvPraise.setText("0");
                    }
                    // Any visitor_like other than empty or "0" counts as liked: the view is
                    // selected and its click listener removed, so it cannot be liked twice.
                    // likeMusic's success sets visitor_like to "liked", which this check then
                    // treats as liked on the next bind.
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.visitor_like) && !musicBean.data.visitor_like.equalsIgnoreCase("0")) {
                        tvPraise.setSelected(true);
                        tvPraise.setOnClickListener(null);
                    } else {
                        tvPraise.setSelected(false);
                        tvPraise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                likeMusic(musicBean.data.id);
                            }
                        });
                    }

                    //评论
                    TextView tvComment = holder.getTextView(R.id.tv_comment);
                    // comment_num is parsed inside a try; non-numeric text leaves commentNum at 0,
                    // so the label shows 0, and the "view all" check below uses that same value.
                    int commentNum = 0;
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.comment_num)) {
                        try {
                            commentNum = Integer.valueOf(musicBean.data.comment_num);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tvComment.setText(NumberFormatUtil.formatCount(commentNum));
                    } else {
                        tvComment.setText("0");
                    }

                    LinearLayout llComment = holder.findView(R.id.ll_comment);
                    // Preview comments appear only when the item carries a non-empty comment list.
                    // The "view all" link shows when the total is above 3: comment_num "5" shows
                    // it, "3" hides it.
                    if (musicBean.data == null || musicBean.data.comments == null || musicBean.data.comments.size() <= 0) {
                        llComment.setVisibility(View.GONE);
                    } else {
                        llComment.setVisibility(View.VISIBLE);
                        TextView tvViewAll = holder.findView(R.id.tv_view_all);
                        tvViewAll.setVisibility(commentNum > 3 ? View.VISIBLE : View.GONE);

                        ListViewCanNotScroll lvComment = holder.findView(R.id.lv_comment);
                        // A fresh comment adapter is set on each bind. Tapping any preview opens
                        // the music detail by the item id, not the individual comment.
                        DynamicCommentAdapter commentAdapter = new DynamicCommentAdapter(context, musicBean.data.comments);
                        lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent jump = new Intent(mContext, CreationRouterActivity.class);
                                jump.putExtra("musicId", Integer.valueOf(musicBean.data.id));
                                startActivity(jump);
                            }
                        });
                        lvComment.setAdapter(commentAdapter);
                    }
                } else if (viewType == TYPE_VIDEO) {
                    // Video card: the same parts as the music card, plus a cover aspect ratio
                    // taken from img_width and img_height.
                    EmojiTextView title = holder.findView(R.id.title);
                    //专辑图片
                    InstrumentedDraweeView musicImg = holder.findView(R.id.music_img);
                    //视频时长
                    TextView duration = holder.getTextView(R.id.duration);

                    //topic
                    LinearLayout layoutTopic = holder.findView(R.id.layout_topic);
                    TextView textTopic = holder.getTextView(R.id.text_topic);
                    boolean showTopic = musicBean.topic != null && !"0".equals(musicBean.topic.id);
                    layoutTopic.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        textTopic.setText(String.format("# %s", musicBean.topic.name));
                        layoutTopic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }

                    //label
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.title)) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    //如果是横向图片的话, 就最多显示1:1.778 左右的比例
                    if (musicBean.data != null && Integer.valueOf(musicBean.data.img_height) >= Integer.valueOf(musicBean.data.img_width)) {
                        // Portrait or square covers (height >= width) get ratio 1.0. Landscape
                        // covers get width/height capped at 1.778: 1920x1080 gives about 1.778,
                        // 1280x600 gives 2.13, which is capped to 1.778, and 600x800 gives 1.0.
                        // Both sizes must parse as numbers.
                        musicImg.setAspectRatio(1.0f);
                    } else if (musicBean.data != null) {
                        musicImg.setAspectRatio(Math.min((Float.valueOf(musicBean.data.img_width) / Float.valueOf(musicBean.data.img_height)), 1.778f));
                    }

                    if (musicBean.data != null && musicBean.data.img_url != null) {
                        PFFrescoUtils.loadImageFromUrl(musicBean.data.img_url, musicImg);
                    } else if (musicBean.data != null && musicBean.data.img != null) {
                        PFFrescoUtils.loadVectorFromAttachment(musicBean.data.img, musicImg, getActivity());


                    } else if (musicBean.data != null && musicBean.data.imgs != null) {
                        PFFrescoUtils.loadVectorFromAttachment(musicBean.data.imgs.split(",")[0], musicImg, getActivity());
                    }

                    if (musicBean.data != null && musicBean.data.duration != null && Double.valueOf(musicBean.data.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(DateUtil.formatSeconds(Double.valueOf(musicBean.data.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }


                    //更多
                    TextView tvOption = holder.findView(R.id.tv_option);
                    if (accountManager.isUserLogined() && accountManager.loginUserId() == userId) {
                        tvOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_dongtai_more_1_normal, 0, 0, 0);
                        tvOption.setText("");
                        tvOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTopicOptions(musicBean);
                            }
                        });
                    } else {
                        tvOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_zuopin_share, 0, 0, 0);
                        tvOption.setText("分享");
                        tvOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.share_link)) {
                                    pfShare.share(musicBean.data.share_link);
                                }
                            }
                        });
                    }

                    //赞
                    TextView tvPraise = holder.getTextView(R.id.tv_praise);
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.like_num)) {
                        tvPraise.setText(NumberFormatUtil.formatCount(Integer.valueOf(musicBean.data.like_num)));
                    } else {
                        tvPraise.setText("0");
                    }
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.visitor_like) && !musicBean.data.visitor_like.equalsIgnoreCase("0")) {
                        tvPraise.setSelected(true);
                        tvPraise.setOnClickListener(null);
                    } else {
                        tvPraise.setSelected(false);
                        tvPraise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                likeMusic(musicBean.data.id);
                            }
                        });
                    }

                    //评论
                    TextView tvComment = holder.getTextView(R.id.tv_comment);
                    int commentNum = 0;
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.comment_num)) {
                        try {
                            commentNum = Integer.valueOf(musicBean.data.comment_num);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tvComment.setText(NumberFormatUtil.formatCount(commentNum));
                    } else {
                        tvComment.setText("0");
                    }

                    LinearLayout llComment = holder.findView(R.id.ll_comment);
                    if (musicBean.data == null || musicBean.data.comments == null || musicBean.data.comments.size() <= 0) {
                        llComment.setVisibility(View.GONE);
                    } else {
                        llComment.setVisibility(View.VISIBLE);
                        TextView tvViewAll = holder.findView(R.id.tv_view_all);
                        tvViewAll.setVisibility(commentNum > 3 ? View.VISIBLE : View.GONE);

                        ListViewCanNotScroll lvComment = holder.findView(R.id.lv_comment);
                        DynamicCommentAdapter commentAdapter = new DynamicCommentAdapter(context, musicBean.data.comments);
                        lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(mContext, CreationRouterActivity.class);
                                intent.putExtra("musicId", Integer.valueOf(musicBean.data.id));
                                startActivity(intent);
                            }
                        });
                        lvComment.setAdapter(commentAdapter);
                    }
                } else if (viewType == TYPE_ALBUM) {
                    // Album card: prefix, name and description are each hidden when null; price
                    // shows with "￥" only when it parses above 0; join count and difficulty tag
                    // are shown when present.
                    InstrumentedDraweeView musicImg = holder.findView(R.id.music_img);
                    TextView title = holder.getTextView(R.id.title);
                    TextView albumName = holder.findView(R.id.album_title);
                    TextView learnerNum = holder.findView(R.id.album_des);
                    TextView musicNum = holder.findView(R.id.album_price);
                    TextView studyNum = holder.getTextView(R.id.teacher_help_num);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    final ImageView moreIcon = holder.getImageView(R.id.icon_liulan);

                    if (musicBean.data != null && musicBean.data.title_prefix != null) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.title_prefix);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    if (musicBean.data != null && musicBean.data.title != null) {
                        albumName.setVisibility(View.VISIBLE);
                        albumName.setText(musicBean.data.title);
                    } else {
                        albumName.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.description != null) {
                        learnerNum.setVisibility(View.VISIBLE);
                        learnerNum.setText(musicBean.data.description);
                    } else {
                        learnerNum.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.price != null && Double.valueOf(musicBean.data.price) > 0) {
                        musicNum.setVisibility(View.VISIBLE);
                        musicNum.setText("￥" + musicBean.data.price);
                    } else {
                        musicNum.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.cover != null) {
                        PFFrescoUtils.loadVectorFromAttachment(musicBean.data.cover, musicImg, getActivity());
                    }
                    if (musicBean.data != null && musicBean.data.join_num != null) {
                        studyNum.setVisibility(View.VISIBLE);
                        studyNum.setText(musicBean.data.join_num + "人参与");
                    } else {
                        studyNum.setVisibility(View.GONE);
                    }
                    if (musicBean.data != null && musicBean.data.difficulty_tag != null) {
                        commentNum.setVisibility(View.VISIBLE);
                        commentNum.setText("难度: " + musicBean.data.difficulty_tag);
                    } else {
                        commentNum.setVisibility(View.GONE);
                    }
                    // The owner, judged by comparing loginUserId with userId, gets
                    // showTopicOptions; other viewers share the album when share_link is non-null.
                    moreIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (accountManager.loginUserId() == userId) {
                                showTopicOptions(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    pfShare.share(musicBean.data.share_link);
                                }
                            }
                        }
                    });
                } else if (viewType == TYPE_TALK) {
                    //topic
                    LinearLayout layoutTopic = holder.findView(R.id.layout_topic);
                    // Talk card: text body, an image grid of up to three columns, the topic chip,
                    // owner menu or share, likes through likeTalk, and preview comments.
                    TextView textTopic = holder.getTextView(R.id.text_topic);
                    //label
                    EmojiTextView title = holder.findView(R.id.title);
                    LinearLayout layout = holder.findView(R.id.layout_text);

                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.content)) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(musicBean.data.content);
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    StaticGridView talkGrid = holder.findView(R.id.talk_content_grid);
                    // The grid is shown when imgs is non-empty and imgArray yields entries.
                    // Columns = min(images, 3): 5 images give 3 columns, 2 give 2. img_w and img_h
                    // are passed as sizing hints, 0 when empty, together with 80dp.
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.imgs) && musicBean.data.imgArray().length > 0) {

                        layout.setVisibility(View.VISIBLE);
                        talkGrid.setVisibility(View.VISIBLE);
                        int maxCol = 3;
                        int count = Math.min(musicBean.data.imgArray().length, maxCol);
                        int imageWidth = !TextUtils.isEmpty(musicBean.data.img_w) ? Integer.valueOf(musicBean.data.img_w) : 0;
                        int imageHeight = !TextUtils.isEmpty(musicBean.data.img_h) ? Integer.valueOf(musicBean.data.img_h) : 0;
                        talkGrid.setAutoFitColumes(getActivity(), count, imageWidth, imageHeight, DensityUtils.dpToPx(context, 80));
                        talkGrid.setAdapter(new MusicHotFragment.AlbumAdapter(getActivity(), musicBean));

                        // The full-screen picture popup is built on each bind from all of the
                        // item's image URLs; tapping a grid cell opens it at that cell's index.
                        final PictureDetailPopupWindow pictureDetailPopupWindow = new PictureDetailPopupWindow(PersonalInfoActivity.this,
                                CommonUtils2.buildImageUrls(musicBean.data.imgArray()));
                        talkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                pictureDetailPopupWindow.showPage(position);
                                pictureDetailPopupWindow.show();
                            }
                        });

                        talkGrid.setFocusable(false);
                    } else {
                        layout.setVisibility(View.GONE);
                        talkGrid.setVisibility(View.GONE);
                    }

                    boolean showTopic = musicBean.topic != null && !"0".equals(musicBean.topic.id);
                    layoutTopic.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        textTopic.setText(String.format("# %s", musicBean.topic.name));
                        layoutTopic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }

                    //更多
                    TextView tvOption = holder.findView(R.id.tv_option);
                    if (accountManager.isUserLogined() && accountManager.loginUserId() == userId) {
                        tvOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_dongtai_more_1_normal, 0, 0, 0);
                        tvOption.setText("");
                        tvOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTopicOptions(musicBean);
                            }
                        });
                    } else {
                        tvOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_zuopin_share, 0, 0, 0);
                        tvOption.setText("分享");
                        tvOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.share_link)) {
                                    pfShare.share(musicBean.data.share_link);
                                }
                            }
                        });
                    }

                    //赞
                    TextView tvPraise = holder.getTextView(R.id.tv_praise);
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.like_num)) {
                        tvPraise.setText(NumberFormatUtil.formatCount(Integer.valueOf(musicBean.data.like_num)));
                    } else {
                        tvPraise.setText("0");
                    }
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.visitor_like) && !musicBean.data.visitor_like.equalsIgnoreCase("0")) {
                        tvPraise.setSelected(true);
                        tvPraise.setOnClickListener(null);
                    } else {
                        tvPraise.setSelected(false);
                        tvPraise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Talk likes go through likeTalk, whose success handler only
                                // updates items whose origin is "talk".
                                likeTalk(musicBean.data.id);
                            }
                        });
                    }

                    //评论
                    TextView tvComment = holder.getTextView(R.id.tv_comment);
                    int commentNum = 0;
                    if (musicBean.data != null && !TextUtils.isEmpty(musicBean.data.comment_num)) {
                        try {
                            commentNum = Integer.valueOf(musicBean.data.comment_num);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tvComment.setText(NumberFormatUtil.formatCount(commentNum));
                    } else {
                        tvComment.setText("0");
                    }

                    LinearLayout llComment = holder.findView(R.id.ll_comment);
                    if (musicBean.data == null || musicBean.data.comments == null || musicBean.data.comments.size() <= 0) {
                        llComment.setVisibility(View.GONE);
                    } else {
                        llComment.setVisibility(View.VISIBLE);
                        TextView tvViewAll = holder.findView(R.id.tv_view_all);
                        tvViewAll.setVisibility(commentNum > 3 ? View.VISIBLE : View.GONE);

                        ListViewCanNotScroll lvComment = holder.findView(R.id.lv_comment);
                        DynamicCommentAdapter commentAdapter = new DynamicCommentAdapter(context, musicBean.data.comments);
                        lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // For talks, tapping a preview comment opens the talk's detail
                                // page by id.
                                context.startActivity(TopicActivity.createIntentById(context, Integer.valueOf(musicBean.data.id)));
                            }
                        });
                        lvComment.setAdapter(commentAdapter);
                    }
                } else if (viewType == TYPE_QUESTION) {
                    // Question card: prefixed title, buyer and reviewer counts, star rating,
                    // answer image and answer duration.
                    EmojiTextView title = holder.findView(R.id.title);
                    InstrumentedDraweeView musicImg = holder.findView(R.id.music_img);
                    RatingBar teacherRating = holder.findView(R.id.teacher_rate);
                    TextView studyNum = holder.getTextView(R.id.teacher_help_num);
                    TextView commentNum = holder.getTextView(R.id.comment_num);
                    holder.getImageView(R.id.icon_like);
                    final ImageView moreIcon = holder.getImageView(R.id.icon_liulan);
                    TextView duration = holder.getTextView(R.id.duration);

                    if (musicBean.data != null && musicBean.data.title != null) {
                        // Builds the title as a font tag colored with the int from getColor around
                        // title_prefix (empty when null), followed by the title. When there is no
                        // title, the view is hidden.
                        title.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" + (musicBean.data.title_prefix == null ? "" : musicBean.data.title_prefix) + "</font>" + musicBean.data.title));
                    } else {
                        title.setVisibility(View.GONE);
                    }

                    // Counts fall back to 0 when the item has no data; star must parse as a float
                    // when data exists.
                    studyNum.setText(String.format("%s人购买", musicBean.data == null ? 0 : musicBean.data.purchased));
                    commentNum.setText(String.format("%s人评价 · ", musicBean.data == null ? 0 : musicBean.data.commented));
                    teacherRating.setRating(musicBean.data == null ? 0 : Float.valueOf(musicBean.data.star));
                    if (musicBean.data != null && musicBean.data.answer != null && musicBean.data.answer.img_url != null) {
                        PFFrescoUtils.loadImageFromUrl(musicBean.data.answer.img_url, musicImg);
                    }

                    moreIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (accountManager.loginUserId() == userId) {
                                showTopicOptions(musicBean);
                            } else {
                                if (musicBean.data != null && musicBean.data.share_link != null) {
                                    pfShare.share(musicBean.data.share_link);
                                }
                            }
                        }
                    });

                    // The duration comes from the nested answer and shows only when it parses
                    // above 0.
                    if (musicBean.data != null && musicBean.data.answer != null && musicBean.data.answer.duration != null && Double.valueOf(musicBean.data.answer.duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(DateUtil.formatSeconds(Double.valueOf(musicBean.data.answer.duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }
                } else if (viewType == TYPE_COMMEN) {
                    // Common card: the image, media icon, comment text, description and duration
                    // come from the inner item data.data, while the outer title uses data.title
                    // with its prefix.
                    InstrumentedDraweeView mediaIcon = holder.findView(R.id.media_icon);
                    InstrumentedDraweeView musicImg = holder.findView(R.id.music_img);
                    EmojiTextView title = holder.findView(R.id.title);
                    EmojiTextView commentContent = holder.findView(R.id.comment_content);
                    EmojiTextView desContent = holder.findView(R.id.des_content);
                    TextView duration = holder.getTextView(R.id.duration);

                    //topic
                    LinearLayout layoutTopic = holder.findView(R.id.layout_topic);
                    TextView textTopic = holder.getTextView(R.id.text_topic);
                    boolean showTopic = musicBean.topic != null && !"0".equals(musicBean.topic.id);
                    layoutTopic.setVisibility(showTopic ? View.VISIBLE : View.GONE);
                    if (showTopic) {
                        textTopic.setText(String.format("# %s", musicBean.topic.name));
                        layoutTopic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PFNewTalksActivity.createIntent(getActivity(), Integer.valueOf(musicBean.topic.id), 2));
                            }
                        });
                    }

                    if (musicBean.data != null && musicBean.data.data.img_url != null) {
                        PFFrescoUtils.loadImageFromUrl(musicBean.data.data.img_url, musicImg);
                    }

                    if (musicBean.data != null && musicBean.data.data.media_icon != null) {
                        PFFrescoUtils.loadImageFromUrl(musicBean.data.data.media_icon, mediaIcon);
                    }

                    if (musicBean.data != null) {
                        title.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" +
                                (musicBean.data.title_prefix == null ? "" : musicBean.data.title_prefix) + "</font>" + musicBean.data.title));

                        commentContent.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.black_light) + "' >" +
                                (musicBean.data.data.title_prefix == null ? "" : musicBean.data.data.title_prefix) + "</font>" + musicBean.data.data.title));
                    } else {
                        title.setText("");
                        commentContent.setText("");
                    }
                    // With a description present, the comment text is limited to 1 line and the
                    // description to 2. Without one, the comment gets 3 lines and the description
                    // is hidden, so the text area has the same 3-line budget either way.
                    if (musicBean.data != null && musicBean.data.data.description != null && musicBean.data.data.description.length() > 0) {
                        desContent.setText(musicBean.data.data.description);
                        desContent.setVisibility(View.VISIBLE);
                        commentContent.setMaxLines(1);
                        desContent.setMaxLines(2);
                    } else {
                        commentContent.setMaxLines(3);
                        desContent.setVisibility(View.GONE);
                    }


                    if (musicBean.data != null && musicBean.data.data.media_duration != null && Double.valueOf(musicBean.data.data.media_duration) > 0) {
                        duration.setVisibility(View.VISIBLE);
                        duration.setText(DateUtil.formatSeconds(Double.valueOf(musicBean.data.data.media_duration)));
                    } else {
                        duration.setVisibility(View.GONE);
                    }
                }

                // Converts the adapter position to a data index the same way bindViewType does,
                // because bindTimeLayout looks up the previous item by data index.
                int dataIndex = isShowHeader() ? position - 1 : position;
                bindTimeLayout(holder, dataIndex, musicBean, getData());
            }
        };
        // The header is attached after construction; bindViewType and the click handler both
        // depend on it to offset positions by one.
        dynamicAdapter.showHeader(headerView);

        // Item taps route by origin: music opens CreationRouterActivity with musicId, talk opens
        // TopicActivity, question opens QuestionAnswerActivity, album opens CreationRouterActivity
        // with albumId, and common opens the inner link. Other origins do nothing. Ids are parsed
        // to int here.
        dynamicAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                int dataIndex = dynamicAdapter.isShowHeader() ? position - 1 : position;
                DynamicTopicBean musicBean = dynamicAdapter.getData().get(dataIndex);
                if (musicBean.origin.equalsIgnoreCase("music")) {
                    Intent intent = new Intent(context, CreationRouterActivity.class);
                    intent.putExtra("musicId", Integer.valueOf(musicBean.data.id));
                    startActivity(intent);
                } else if (musicBean.origin.equalsIgnoreCase("talk")) {
                    startActivity(TopicActivity.createIntentById(getActivity(), Integer.valueOf(musicBean.data.id)));
                } else if (musicBean.origin.equalsIgnoreCase("question")) {
                    startActivity(QuestionAnswerActivity.createIntent(getActivity(), Integer.valueOf(musicBean.data.id)));
                } else if (musicBean.origin.equalsIgnoreCase("album")) {
                    Intent intent = new Intent(context, CreationRouterActivity.class);
                    intent.putExtra("albumId", Integer.valueOf(musicBean.data.id));
                    startActivity(intent);
                } else if (musicBean.origin.equalsIgnoreCase("common")) {
                    HtmlViewHelper.openLink(musicBean.data.data.link, getActivity(), false);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The layout manager, fixed-size flag and adapter are set through the view's chained
        // setters.
        recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true).setAutoAdapter(dynamicAdapter);
        // A next page is requested only when the last load returned a pageBean; the footer shows
        // until showTopicList hides it.
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                if (pageBean != null) {
                    dynamicAdapter.showFooter();
                    presenter.loadTopicsByUrl(pageBean.url);
                }
            }
        });

        // Compares the list's measured scroll height with scrollThreshold. The visibility checks
        // make each switch happen once per crossing. For example, with a 136dp threshold,
        // scrolling to 150dp shows the opaque titled bar and scrolling back to 100dp restores the
        // transparent one.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int recyclerViewHeight = CommonUtils2.measureRecyclerHeight(PersonalInfoActivity.this.recyclerView);
                if (recyclerViewHeight >= scrollThreshold && navGroup.getVisibility() == View.GONE) {
                    navGroup.setVisibility(View.VISIBLE);
                    vBg.setVisibility(View.VISIBLE);
                    vDivide.setVisibility(View.VISIBLE);
                    tvTitle.setText("个人主页");
                    tvRight.setTextColor(getResources().getColor(R.color.black_deep));
                    llSuspension.setBackgroundResource(R.color.rgb_240_240_240);
                } else if (recyclerViewHeight < scrollThreshold && navGroup.getVisibility() == View.VISIBLE) {
                    navGroup.setVisibility(View.GONE);
                    vBg.setVisibility(View.GONE);
                    vDivide.setVisibility(View.GONE);
                    tvTitle.setText("");
                    tvRight.setTextColor(getResources().getColor(R.color.white));
                    llSuspension.setBackgroundResource(R.color.transparent);
                }

                // The ask-question bar is hidden for the owner, when questions are disabled, and
                // while scrolling down (dy > 0). Scrolling up or a dy of 0 shows it again.
                llQuestion.setVisibility(isSelf || !questionEnabled || dy > 0 ? View.GONE : View.VISIBLE);
            }
        });

        // In the info tab there is nothing to reload, so the spinner is stopped after 1000 ms. In
        // the dynamic tab, pageBean is dropped, the presenter's pager reset and page one loaded;
        // showTopicList then stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (inInfoTab) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 1000);
                } else {
                    pageBean = null;
                    presenter.pager.reset();
                    presenter.loadTopics(userId);
                }
            }
        });
    }

    /**
     * Switches the list to the info adapter: it marks both underline copies, stops load-more, and
     * hides the tag bars, recommend tip and empty text. It requires showUserInfo to have run,
     * because teacher is written into userBean before the one-item list is built.
     */
    private void showInfoTab() {
        inInfoTab = true;
        vInfoLine.setVisibility(View.VISIBLE);
        headerInfoLine.setVisibility(View.VISIBLE);
        vDynamicLine.setVisibility(View.GONE);
        headerDynamicLine.setVisibility(View.GONE);
        recyclerView.notifyAllLoaded();
        llTag.setVisibility(View.GONE);
        llTagV2.setVisibility(View.GONE);
        tvRecommendTips.setVisibility(View.GONE);
        if (teacherAdapter == null) {
            userBean.teacher = teacher;
            List<UserBean> list = new ArrayList<>();
            list.add(userBean);
            teacherAdapter = new PersonalInfoAdapter(context, list);
            // Reuses the same headerView, so the header stays on top after the adapter swap.
            teacherAdapter.showHeader(headerView);
        }
        recyclerView.setAdapter(teacherAdapter);
        tvEmpty.setVisibility(View.GONE);
    }

    /**
     * Switches back to the feed adapter. The teacher tag bar and the recommend tip return only if
     * hasTeacher and hasTopTopics say they apply, and paging is reopened.
     */
    private void showDynamicTab() {
        inInfoTab = false;
        vInfoLine.setVisibility(View.GONE);
        headerInfoLine.setVisibility(View.GONE);
        vDynamicLine.setVisibility(View.VISIBLE);
        headerDynamicLine.setVisibility(View.VISIBLE);
        recyclerView.notifyMoreLoaded();
        if (hasTeacher) {
            llTagV2.setVisibility(View.VISIBLE);
        }
        if (hasTopTopics) {
            tvRecommendTips.setVisibility(View.VISIBLE);
        }
        recyclerView.setAdapter(dynamicAdapter);
        // The empty text reflects the current feed size, since it may have changed while the info
        // tab was shown.
        if (dynamicAdapter.getData().size() <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showUserInfo(UserBean userBean, String backupName) {
        this.userBean = userBean;
        teacherAdapter = null;
        tvName.setText(backupName);
        tvFollowInfo.setText(String.format("关注 %s", TextUtils.isEmpty(userBean.follow_num) ? 0 : userBean.follow_num));
        tvFans.setText(String.format("粉丝 %s", TextUtils.isEmpty(userBean.follower_num) ? 0 : userBean.follower_num));
        if (userBean.medals != null && userBean.medals.size() > 0) {
            dvVerified.setVisibility(View.VISIBLE);
            DraweeLoader.loadImage(String.format("%s%s", userBean.medals.get(0).getIcon_url(), "&size=100x"), dvVerified, new ResizeOptions(100, 100));
        } else {
            dvVerified.setVisibility(View.GONE);
        }
        DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(userBean.portrait), "&size=300x"), dvAvatar, new ResizeOptions(300, 300));
        headerNavGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionLoaded(Permission permission) {

    }

    @Override
    public void showTeacherInfo(UserBean.Teacher teacher) {
        this.teacher = teacher;
        teacherAdapter = null;

        if (teacher != null) {
            hasTeacher = true;
            llTeacherInfo.setVisibility(View.VISIBLE);
            llTagV2.setVisibility(View.VISIBLE);
            rlUserInfo.getLayoutParams().height = DensityUtils.dpToPx(context, 190);
            scrollThreshold = DensityUtils.dpToPx(context, 136);
            questionEnabled = "1".equalsIgnoreCase(teacher.q_enable);
            llQuestion.setVisibility(isSelf || !questionEnabled ? View.GONE : View.VISIBLE);
            // star must parse as a float; the raw string is also shown next to the stars.
            ratingStar.setRating(Float.parseFloat(teacher.star));
            tvStar.setText(teacher.star);

            // A range is shown only when max > 0 and min < max; otherwise a single price. Any
            // price is hidden when min <= 0. For example, min 100 and max 200 show "100~200", min
            // 100 and max 0 show "100", and min 0 hides the row. The text uses the raw strings,
            // not the floats.
            float price_min = Float.valueOf(teacher.price_min), price_max = Float.valueOf(teacher.price_max);
            if (price_max <= 0 || price_min >= price_max) {
                if (price_min > 0) {
                    llPrice.setVisibility(View.VISIBLE);
                    tvPrice.setText(Html.fromHtml(String.format("<font color='%s' >￥%s</font>/课时", getResources().getColor(R.color.orange_price), teacher.price_min)));
                } else {
                    llPrice.setVisibility(View.GONE);
                }
            } else {
                if (price_min > 0) {
                    llPrice.setVisibility(View.VISIBLE);
                    tvPrice.setText(Html.fromHtml(String.format("<font color='%s' >￥%s~%s</font>/课时", getResources().getColor(R.color.orange_price), teacher.price_min, teacher.price_max)));
                } else {
                    llPrice.setVisibility(View.GONE);
                }
            }
        } else {
            hasTeacher = false;
            llTeacherInfo.setVisibility(View.GONE);
            llTagV2.setVisibility(View.GONE);
            rlUserInfo.getLayoutParams().height = DensityUtils.dpToPx(context, 160);
            scrollThreshold = DensityUtils.dpToPx(context, 106);
            llQuestion.setVisibility(View.GONE);
        }

        // gender "0" shows the girl image; any other value shows the boy image. A null gender
        // throws here.
        ivGender.setImageResource(userBean.gender.equals("0") ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
        // Super VIP is checked first, so a user who is both gets the super VIP badge.
        if (userBean.isSuperVip()) {
            ivVip.setVisibility(View.VISIBLE);
            ivVip.setImageResource(R.drawable.icon_geren_svip);
        } else if (userBean.isVip()) {
            ivVip.setVisibility(View.VISIBLE);
            ivVip.setImageResource(R.drawable.icon_geren_vip);
        } else {
            ivVip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFriendshipLoaded(Friendship friendship) {

    }

    @Override
    public void onFriendshipChanged(Friendship friendship) {
    }

    @Override
    public void onFriendshipUpdated(Friendship friendship) {

    }

    @Override
    public void onFriendshipRemoved(Friendship friendship) {

    }

    @Override
    public void updateFollowState(Permission permission) {
        int friendState = 0, blackState = 0;
        if (permission != null && permission.friendship != null) {
            friendState = permission.friendship.getFollowState();
            blackState = permission.friendship.getBlackState();
        }

        rlFollow.setVisibility(View.VISIBLE);
        if (blackState == 1 || blackState == 3) {
            rlFollow.setVisibility(View.GONE);
        } else if (friendState == 1 || friendState == 3) {
            ivFollow.setVisibility(View.GONE);
            ivFollowed.setVisibility(View.VISIBLE);
        } else {
            ivFollow.setVisibility(View.VISIBLE);
            ivFollowed.setVisibility(View.GONE);
        }

        // Applied last so the owner never sees the follow control, whatever the states above
        // decided.
        if (isSelf) {
            rlFollow.setVisibility(View.GONE);
        }

        // When presenter.pendingChat is set, it is cleared before startChatActivity so a later
        // state update does not open the chat a second time.
        if (presenter.pendingChat) {
            presenter.pendingChat = false;
            presenter.startChatActivity();
        }
    }

    /**
     * Reacts to the login broadcast registered in onCreate by recomputing ownership and refetching
     * permissions.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshActions();
        }
    }

    private void refreshActions() {
        // isSelf needs both a login and a matching id. The follow and chat controls are hidden for
        // the owner, and the permission fetch afterwards refreshes the follow state for the
        // current account.
        isSelf = accountManager.isUserLogined() && userId == accountManager.loginUserId();
        rlFollow.setVisibility(isSelf ? View.GONE : View.VISIBLE);
        ivChat.setVisibility(isSelf ? View.GONE : View.VISIBLE);
        // && binds tighter than ||, so "more" shows when a share link is known or the viewer is
        // not the owner. An owner whose profile has not loaded yet sees no "more" button.
        if (userBean != null && !TextUtils.isEmpty(userBean.share_link) || !isSelf) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText("更多");
        } else {
            tvRight.setVisibility(View.GONE);
        }
        presenter.fetchPermission();
    }

    @Override
    public boolean checkLoggedIn() {
        if (accountManager.isUserLogined()) {
            return true;
        } else {
            startActivity(PFPhoneLoginActivity.class);
            return false;
        }
    }

    @Override
    public void showTopicList(ArrayList<DynamicTopicBean> list) {

        if(list == null) {
            // Normalizes null to the empty string so the equals check below cannot throw.
            presenter.topicFilter = TextUtils.isEmpty(presenter.topicFilter) ? "": presenter.topicFilter;
            presenter.placeholder = TextUtils.isEmpty(presenter.placeholder) ? "": presenter.placeholder;

            if(!presenter.placeholder.equals(presenter.topicFilter)) {
                topTopics.clear();
                dynamicList.clear();
            }
        } else {
            topTopics.clear();
            dynamicList.clear();
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    DynamicTopicBean element = list.get(i);
                    // Items with top_user "1" are cloned into topTopics; if cloning fails, the
                    // item is only missing from topTopics and stays in the feed.
                    if (!TextUtils.isEmpty(element.top_user) && element.top_user.equalsIgnoreCase("1")) {
                        try {
                            topTopics.add((DynamicTopicBean)element.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // All items, pinned ones included, go into dynamicList in server order.
            dynamicList.addAll(list);
        }
        dynamicAdapter.notifyDataSetChanged();
        if (topTopics.size() > 0) {
            hasTopTopics = true;
            tvRecommendTips.setVisibility(View.VISIBLE);
        } else {
            hasTopTopics = false;
            tvRecommendTips.setVisibility(View.GONE);
        }
        refreshLayout.setRefreshing(false);
        if (dynamicAdapter.getData().size() <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }

        // Hides the load-more footer that loadMore showed, once the page has arrived.
        if (dynamicAdapter.isShowFooter()) {
            dynamicAdapter.hideFooter();
        }

        // Records the filter this list was loaded with, for the next null-list comparison.
        presenter.placeholder = TextUtils.isEmpty(presenter.topicFilter) ? "": presenter.topicFilter;
    }

    @Override
    public void onPageLoaded(PageBean pageBean) {
        this.pageBean = pageBean;
        if (this.pageBean != null && !this.pageBean.next) {
            recyclerView.notifyAllLoaded();
        } else {
            recyclerView.notifyMoreLoaded();
        }
    }

    @Override
    public void showTalkTopics(ArrayList<TalkBean.TopicBean> list) {
    }

    /**
     * Account fields held by Permission.userRonglian; only voip_account is public.
     */
    public class RongBean {
        String sub_account_sid;
        String user_id;
        public String voip_account;
    }

    /**
     * Gift id and count as strings, with package access.
     */
    public class FlowerBean {
        String gift_id;
        String gift_num;
    }

    /**
     * Parcelable teacher record made only of strings. The Parcel constructor must read fields in
     * exactly the order writeToParcel writes them, so a new field has to be added at the same
     * position in both.
     */
    public static class Teacher implements Parcelable {
        public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel in) {
                return new Teacher(in);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
        public String user_id;
        public String teach_tags;
        public String phone;
        public String schedule;
        public String video_link;
        public String course_price_max;
        public String course_price_min;
        public String longitude;
        public String latitude;
        public String address;
        public String nickname;
        public String gender;
        public String portrait;
        public String grade;

        /**
         * The public no-argument constructor allows an empty instance that is filled field by
         * field.
         */
        public Teacher() {
        }

        private Teacher(Parcel in) {
            user_id = in.readString();
            teach_tags = in.readString();
            phone = in.readString();
            schedule = in.readString();
            video_link = in.readString();
            course_price_max = in.readString();
            course_price_min = in.readString();
            longitude = in.readString();
            latitude = in.readString();
            address = in.readString();
            nickname = in.readString();
            gender = in.readString();
            portrait = in.readString();
            grade = in.readString();
        }

        @Override
        public int describeContents() {
            // 0 because the object holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(user_id);
            dest.writeString(teach_tags);
            dest.writeString(phone);
            dest.writeString(schedule);
            dest.writeString(video_link);
            dest.writeString(course_price_max);
            dest.writeString(course_price_min);
            dest.writeString(longitude);
            dest.writeString(latitude);
            dest.writeString(address);
            dest.writeString(nickname);
            dest.writeString(gender);
            dest.writeString(portrait);
            dest.writeString(grade);
        }
    }

    /**
     * Follow and blacklist link between two users. Each side's flag is a string where "1" means
     * set. The getters compare user_id with the logged-in id to put the result in the viewer's
     * perspective.
     */
    public static class Friendship implements Parcelable {
        public static final Parcelable.Creator<Friendship> CREATOR = new Parcelable.Creator<Friendship>() {
            @Override
            public Friendship createFromParcel(Parcel in) {
                return new Friendship(in);
            }

            @Override
            public Friendship[] newArray(int size) {
                return new Friendship[size];
            }
        };
        String id;
        public String user_id;
        public String to_user_id;
        String user_follow;
        String to_user_follow;
        String user_blacklist;
        String to_user_blacklist;

        public Friendship() {
        }

        /**
         * Reads fields in the same order writeToParcel writes them.
         */
        protected Friendship(Parcel in) {
            id = in.readString();
            user_id = in.readString();
            to_user_id = in.readString();
            user_follow = in.readString();
            to_user_follow = in.readString();
            user_blacklist = in.readString();
            to_user_blacklist = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(user_id);
            dest.writeString(to_user_id);
            dest.writeString(user_follow);
            dest.writeString(to_user_follow);
            dest.writeString(user_blacklist);
            dest.writeString(to_user_blacklist);
        }

        // 1: the logged-in user follows the other one, 2: the other one follows back, 3: both
        public int getFollowState() {
            int state;
            // When the logged-in user is user_id, user_follow is the viewer's own flag; otherwise
            // the roles swap. For example, a viewer stored as to_user_id with to_user_follow "1"
            // and user_follow "0" gets 1. user_id must be numeric text.
            if (Integer.valueOf(user_id) == AccountInfoManager.sharedManager().loginUserId()) {
                state = (user_follow.equalsIgnoreCase("1") ? 1 : 0) + (to_user_follow.equalsIgnoreCase("1") ? 2 : 0);
                user_blacklist.equalsIgnoreCase("1");
            } else {
                state = (to_user_follow.equalsIgnoreCase("1") ? 1 : 0) + (user_follow.equalsIgnoreCase("1") ? 2 : 0);
                to_user_blacklist.equalsIgnoreCase("1");
            }
            return state;
        }

        // like getFollowState, but the own follow is ignored while the logged-in user has blacklisted the other one
        public int getFollowStateWithBlack() {
            int state;
            // The other side's follow always adds 2, but the viewer's own follow adds 1 only while
            // the viewer has not blacklisted the other user. For example, if the viewer follows
            // and has blacklisted while the other follows back, the result is 2, not 3.
            if (Integer.valueOf(user_id) == AccountInfoManager.sharedManager().loginUserId()) {
                state = to_user_follow.equalsIgnoreCase("1") ? 2 : 0;
                if (!user_blacklist.equalsIgnoreCase("1")) {
                    state += user_follow.equalsIgnoreCase("1") ? 1 : 0;
                }
            } else {
                state = user_follow.equalsIgnoreCase("1") ? 2 : 0;
                if (!to_user_blacklist.equalsIgnoreCase("1")) {
                    state += to_user_follow.equalsIgnoreCase("1") ? 1 : 0;
                }
            }
            return state;
        }

        // 1: the logged-in user blacklisted the other one, 2: blacklisted by the other one, 3: both
        public int getBlackState() {
            // Example: the viewer is user_id with user_blacklist "1" and to_user_blacklist "0",
            // giving 1; if both are "1", the result is 3.
            if (Integer.valueOf(user_id) == AccountInfoManager.sharedManager().loginUserId()) {
                return (user_blacklist.equalsIgnoreCase("1") ? 1 : 0) + (to_user_blacklist.equalsIgnoreCase("1") ? 2 : 0);
            }
            return (to_user_blacklist.equalsIgnoreCase("1") ? 1 : 0) + (user_blacklist.equalsIgnoreCase("1") ? 2 : 0);
        }
    }

    /**
     * Permission data for the viewed profile. Favor counts are numeric strings, read as 0 when
     * empty.
     */
    public static class Permission {
        public String favor;
        public String callFavor;
        public String favorTips;
        public String callPrice;
        public Friendship friendship;
        public RongBean userRonglian;

        public int getCallFavor() {
            // An empty callFavor counts as 0; non-numeric text throws.
            return !TextUtils.isEmpty(callFavor) ? Integer.valueOf(callFavor) : 0;
        }

        public int getFavor() {
            return !TextUtils.isEmpty(favor) ? Integer.valueOf(favor) : 0;
        }

        /**
         * Example: favor "5" and callFavor "3" give "5/3".
         */
        public String getFavorString() {
            return String.format("%d/%d", getFavor(), getCallFavor());
        }

        public boolean isFriend() {
            // True only for mutual follow (state 3) as computed by getFollowState.
            return friendship != null && friendship.getFollowState() == 3;
        }

        public boolean isFavorAble() {
            // True when the call requirement is within the available favor: 5 against 3 is true, 2
            // against 3 is false, and both empty compare 0 <= 0, which is true.
            return getCallFavor() <= getFavor();
        }

        public boolean isCallAble() {
            // A call is allowed for mutual followers, or when favor covers the call requirement.
            return isFriend() || isFavorAble();
        }

        public boolean isBlack() {
            return friendship != null && friendship.getBlackState() != 0;
        }
    }

    /**
     * Opens the "more" action sheet. Index 0 is always share; index 1 is block (after a
     * confirmation dialog) or unblock (immediate), and the owner gets only share. Without a
     * friendship, the sheet offers block. If the viewer has blacklisted the other user (black
     * state 1 or 3), it offers unblock; otherwise block.
     */
    private void showFriendActions(Friendship friendship) {

        setTheme(R.style.ActionSheetStyleIOS7);
        if (friendship == null) {
            String items[] = isSelf ? new String[]{"分享"} : new String[]{"分享", "拉黑"};

            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles(items)
                    .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    switch (index) {
                        case 0:
                            if (userBean != null && !TextUtils.isEmpty(userBean.share_link)) {
                                pfShare.share(userBean.share_link);
                            }
                            break;
                        case 1:
                            // Blocking asks for confirmation first; presenter.block runs only when
                            // the dialog reports confirm.
                            showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在\"设置->黑名单\" 中可解除,确定拉黑?", new OnEnsureListener() {
                                @Override
                                public void ensure(boolean confirm) {
                                    if (confirm) {
                                        presenter.block(userId);
                                    }
                                }
                            });
                            break;
                    }
                }
            }).show();

        } else {
            int blackState = friendship.getBlackState();

            if (blackState == 1 || blackState == 3) {
                String items[] = isSelf ? new String[]{"分享"} : new String[]{"分享", "取消拉黑"};

                ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消")
                        .setOtherButtonTitles(items)
                        .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                                if (userBean != null && !TextUtils.isEmpty(userBean.share_link)) {
                                    pfShare.share(userBean.share_link);
                                }
                                break;
                            case 1:
                                presenter.unblock(userId);
                                break;
                        }
                    }
                }).show();
            } else {
                // getFollowState adds a 0-or-1 term to a 0-or-2 term, so it can only return 0 to
                // 3, and each of these cases builds the same share/block sheet.
                switch (friendship.getFollowState()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        String items[] = isSelf ? new String[]{"分享"} : new String[]{"分享", "拉黑"};
                        ActionSheet.createBuilder(this, getSupportFragmentManager())
                                .setCancelButtonTitle("取消")
                                .setOtherButtonTitles(items)
                                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                switch (index) {
                                    case 0:
                                        if (userBean != null && !TextUtils.isEmpty(userBean.share_link)) {
                                            pfShare.share(userBean.share_link);
                                        }
                                        break;
                                    case 1:
                                        showAlertDialog("提示", "拉黑后不再接收对方发来的消息, 在\"设置->黑名单\" 中可解除,确定拉黑?", new OnEnsureListener() {
                                            @Override
                                            public void ensure(boolean confirm) {
                                                if (confirm) {
                                                    presenter.block(userId);
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                        }).show();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rb_dynamic) {
            navGroup.check(R.id.rb_dynamic);
            headerNavGroup.check(R.id.rb_dynamic);
        } else if (id == R.id.rb_info) {
            navGroup.check(R.id.rb_info);
            headerNavGroup.check(R.id.rb_info);
        } else if (id == R.id.rb_all) {
            rgTag.check(R.id.rb_all);
        } else if (id == R.id.rb_lesson) {
            rgTag.check(R.id.rb_lesson);
        } else if (id == R.id.rb_question) {
            rgTag.check(R.id.rb_question);
        } else if (id == R.id.rb_work) {
            rgTag.check(R.id.rb_work);
        } else if (id == R.id.rb_activity) {
            rgTag.check(R.id.rb_activity);
        } else if (id == R.id.iv_chat) {
            if (!isSelf) presenter.chatWith(userId);
        } else if (id == R.id.iv_follow) {
            if (!isSelf) presenter.follow(userId);
        } else if (id == R.id.iv_followed) {
            if (!isSelf) presenter.unfollow(userId);
        } else if (id == R.id.ll_question) {
            if (!isSelf && checkLoggedIn()) {
                startActivity(PFAskQuestionActivity.createIntent(this, userId));
            }
        } else if(id == R.id.dv_avatar) {
            if(userBean != null) {
                // The avatar popup is created on the first tap and then reused, so it keeps the
                // portrait URL from that first tap; nothing happens before userBean arrives.
                String[] portraitUrls = {String.format("%s", userBean.portrait)};
                if (avatarDialog == null) {
                    avatarDialog = new PictureDetailPopupWindow(this, CommonUtils2.buildImageUrls(portraitUrls));
                }
                avatarDialog.showPage(0);
                avatarDialog.show();
            }
        } else if (id == R.id.tv_left) {
            finish();
        } else if (id == R.id.tv_right) {
            Permission permission = presenter.getPermission();
            if (permission != null)
                showFriendActions(permission.friendship);
            else
                showFriendActions((Friendship) null);
        }
    }

    /**
     * Full-screen avatar viewer, created lazily in onClick.
     */
    private PictureDetailPopupWindow avatarDialog;

    /**
     * Opens login when signed out. Otherwise it POSTs {userId, talkId}; on errorCode 0 it finds
     * the talk with the returned id, stores the new likeNum and sets visitor_like to "liked", so
     * the next bind shows the like as selected. A nonzero errorCode falls through to the failure
     * toast.
     */
    public void likeTalk(String talkId) {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(getActivity(), PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicLikeUrl();
            String params = "";
            try {
                JSONObject json = new JSONObject();
                json.put("userId", accountManager.loginUserId());
                json.put("talkId", talkId);
                params = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // params stays empty only if building the JSON threw; in that case no request is sent.
            if (!params.equals("")) {
                String tag = "likeMusicRequestTag";
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, params, tag, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
                        try {
                            JSONObject json = new JSONObject(content);
                            int errorCode = json.getInt("errorCode");
                            if (errorCode == 0) {
                                String tag = instance.getTag();
                                if (tag.equals("likeMusicRequestTag")) {
                                    String ret_talkId = json.optString("talkId");
                                    String likeNum = json.optString("likeNum");
                                    for (int i = 0; i < dynamicAdapter.getData().size(); i++) {
                                        DynamicTopicBean element = dynamicAdapter.getData().get(i);
                                        // Items are matched on both id and origin "talk", because
                                        // music items and talks may share id values.
                                        if (element.data != null && ret_talkId.equalsIgnoreCase(element.data.id) && element.origin.equalsIgnoreCase("talk")) {
                                            element.data.like_num = likeNum;
                                            element.data.visitor_like = "liked";
                                            dynamicAdapter.notifyDataSetChanged();
                                            showCustomToast("已赞");
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A nonzero errorCode is handled like a network failure, with the
                                // same toast.
                                onRequestFailed(instance, urlStr);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        showCustomToast("赞失败");
                    }
                }));
            }
        }
    }

    /**
     * Same flow as likeTalk but for music items. Video cards also have origin "music", so a like
     * on a video updates that row too.
     */
    public void likeMusic(String musicId) {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(getActivity(), PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.musicLikeUrl();
            String params = "";
            try {
                JSONObject json = new JSONObject();
                json.put("userId", accountManager.loginUserId());
                json.put("musicId", musicId);
                params = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String tag = "likeMusicRequestTag";
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(getActivity(), url, params, tag, new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
                    try {
                        JSONObject json = new JSONObject(content);
                        int errorCode = json.getInt("errorCode");
                        if (errorCode == 0) {
                            String tag = instance.getTag();
                            if (tag.equals("likeMusicRequestTag")) {
                                String ret_musicId = json.optString("musicId");
                                String likeNum = json.optString("likeNum");
                                for (int i = 0; i < dynamicAdapter.getData().size(); i++) {
                                    DynamicTopicBean element = dynamicAdapter.getData().get(i);
                                    // origin is null-checked before comparing, and only the first
                                    // matching item is updated before the loop stops.
                                    if (element.data != null && ret_musicId.equalsIgnoreCase(element.data.id) && element.origin != null && element.origin.equalsIgnoreCase("music")) {
                                        element.data.like_num = likeNum;
                                        element.data.visitor_like = "liked";
                                        dynamicAdapter.notifyDataSetChanged();
                                        showCustomToast("已赞");
                                        break;
                                    }
                                }
                            }
                        } else {
                            onRequestFailed(instance, urlStr);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                    showCustomToast("赞失败");
                }
            }));
        }
    }

    /**
     * An item counts as pinned if the server marked it (top_user "1") or it was pinned in this
     * session (its id is in topTopicIds). Pinned items get unpin/share, others pin/share. For
     * example, after pinning id "42", the next open offers unpin even before a reload.
     */
    private void showTopicOptions(DynamicTopicBean musicBean) {
        setTheme(R.style.ActionSheetStyleIOS7);
        String top = topTopicIds.get(musicBean.id);
        if (!"1".equalsIgnoreCase(musicBean.top_user) && top == null) {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("置顶推荐", "分享")
                    .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    switch (index) {
                        case 0: {
                            topTopic(musicBean);
                            break;
                        }
                        case 1: {
                            if (musicBean.data != null && musicBean.data.share_link != null) {
                                pfShare.share(musicBean.data.share_link);
                            }
                            break;
                        }
                    }
                }
            }).show();
        } else {
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("取消置顶", "分享")
                    .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    switch (index) {
                        case 0: {
                            unTopTopic(musicBean);
                            break;
                        }
                        case 1: {
                            if (musicBean.data != null && musicBean.data.share_link != null) {
                                pfShare.share(musicBean.data.share_link);
                            }
                            break;
                        }
                    }
                }
            }).show();
        }
    }

    /**
     * Sends the pin request with a loading dialog that is dismissed on both success and failure.
     * On errorCode 0 the id is recorded in topTopicIds; the feed itself is not reloaded here.
     */
    private void topTopic(final DynamicTopicBean musicBean) {
        showLoadingDialog("请稍后...");
        String url = PFInterface.topTopicUrl(musicBean.id);
        String tag = "personalTopicTag";
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 1, tag, 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
                dismissLoadingDialog();
                try {
                    JSONObject json = new JSONObject(content);
                    int errorCode = json.getInt("errorCode");
                    if (errorCode == 0) {
                        showCustomToast("操作成功");
                        saveTopTopic(musicBean);
                    } else {
                        onRequestFailed(instance, urlStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                dismissLoadingDialog();
                showCustomToast("操作失败");
            }
        }));
    }

    /**
     * Mirror of topTopic: on errorCode 0 it removes the id from topTopicIds.
     */
    private void unTopTopic(final DynamicTopicBean musicBean) {
        showLoadingDialog("请稍后...");
        String url = PFInterface.unTopTopicUrl(musicBean.id);
        String tag = "personalTopicTag";
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 1, tag, 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
                dismissLoadingDialog();
                try {
                    JSONObject json = new JSONObject(content);
                    int errorCode = json.getInt("errorCode");
                    if (errorCode == 0) {
                        showCustomToast("操作成功");
                        removeTopTopic(musicBean);
                    } else {
                        onRequestFailed(instance, urlStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                dismissLoadingDialog();
                showCustomToast("操作失败");
            }
        }));
    }

    private void saveTopTopic(DynamicTopicBean musicBean) {
        // Only the key's presence is checked in showTopicOptions; the "1" value is a marker.
        topTopicIds.put(musicBean.id, "1");
    }

    private void removeTopTopic(DynamicTopicBean musicBean) {
        topTopicIds.remove(musicBean.id);
    }

    /**
     * Draws the date column on the left of each row. position is an index into data, not an
     * adapter position. Pinned rows (isTop) hide the column, and the rest form a timeline with
     * connector bars above and below.
     */
    private void bindTimeLayout(BaseViewHolder holder, int position, DynamicTopicBean bean, List<DynamicTopicBean> data) {

        if (bean.isTop()) {
            holder.findView(R.id.time_layout).setVisibility(View.GONE);
        } else {
            holder.findView(R.id.time_layout).setVisibility(View.VISIBLE);
            Date toady = DateUtil.today();
            ImageView timeBarTop = holder.getImageView(R.id.time_bar_top);
            ImageView timeBarBottom = holder.getImageView(R.id.time_bar_bottom);
            TextView timeDay = holder.getTextView(R.id.time_day);
            TextView timeMonth = holder.getTextView(R.id.time_month);
            TextView timeYear = holder.getTextView(R.id.time_year);

            // A row starts the timeline when it is first in the list or follows a pinned row. For
            // example, with [pinned, pinned, a, b], row a (index 2) hides its top connector and b
            // does not.
            boolean isFirstDay = position == 0;
            DynamicTopicBean lastBean = null;
            if (position > 0) {
                lastBean = data.get(position - 1);
                if (lastBean.isTop() && !bean.isTop()) isFirstDay = true;
                else isFirstDay = false;
            }

            if (isFirstDay) {
                timeBarTop.setVisibility(View.INVISIBLE);
            } else {
                timeBarTop.setVisibility(View.VISIBLE);
            }

            // The date defaults to today and is read from data.create_time, or else from the inner
            // data.data.create_time, through DateUtil.parseAndLog.
            Date createDate = toady;
            if (bean.data == null) {
                timeDay.setText("");
                timeMonth.setText("");
            } else if (!TextUtils.isEmpty(bean.data.create_time)) {
                createDate = DateUtil.parseAndLog(bean.data.create_time);
                timeDay.setText(createDate.getDate() + "");
                timeMonth.setText(createDate.getMonth() + 1 + "月");
            } else if (bean.data != null && bean.data.data != null && !TextUtils.isEmpty(bean.data.data.create_time)) {
                createDate = DateUtil.parseAndLog(bean.data.data.create_time);
                timeDay.setText(createDate.getDate() + "");
                timeMonth.setText(createDate.getMonth() + 1 + "月");
            } else {
                timeDay.setText("");
                timeMonth.setText("");
            }

            // The previous row's date is read only from its outer create_time, so a previous row
            // with only an inner time is not compared.
            Date lastDate = null;
            if (lastBean != null && lastBean.data != null && lastBean.data.create_time != null) {
                lastDate = DateUtil.parseAndLog(lastBean.data.create_time);
            }

            boolean isTheSameDay = false;
            if (lastDate != null) {
                // Same day means equal year, month and day-of-month from the Date getters, which
                // use the local time zone.
                if (lastDate.getYear() == createDate.getYear() && lastDate.getMonth() == createDate.getMonth() && lastDate.getDate() == createDate.getDate()) {
                    isTheSameDay = true;
                }
            }

            if (createDate != null) {
                timeDay.setText(createDate.getDate() + "");
                timeMonth.setText(createDate.getMonth() + 1 + "月");
            }

            // Rows that start the timeline always show day and month. Later rows on the same day
            // as the previous row hide day, month and year, so one date heads a run of posts. A
            // new day shows day and month, plus the year when it is not the current year.
            if (isFirstDay) {
                timeDay.setVisibility(View.VISIBLE);
                timeMonth.setVisibility(View.VISIBLE);
            } else {
                if (isTheSameDay) {
                    timeDay.setVisibility(View.GONE);
                    timeMonth.setVisibility(View.GONE);
                    timeYear.setVisibility(View.GONE);
                } else {
                    timeDay.setVisibility(View.VISIBLE);
                    timeMonth.setVisibility(View.VISIBLE);
                    // getYear counts years since 1900, hence the +1900; getMonth is zero-based,
                    // hence the +1 above, so month 0 prints as "1月".
                    if (createDate.getYear() != toady.getYear()) {
                        timeYear.setVisibility(View.VISIBLE);
                        timeYear.setText((createDate.getYear() + 1900) + "");
                    } else {
                        timeYear.setVisibility(View.GONE);
                    }
                }
            }

            // The last row hides its bottom connector so the timeline ends there.
            if (position == data.size() - 1) {
                timeBarBottom.setVisibility(View.GONE);
            } else {
                timeBarBottom.setVisibility(View.VISIBLE);
            }
        }
    }
}
