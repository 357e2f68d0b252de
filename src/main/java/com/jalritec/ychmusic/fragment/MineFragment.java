/*
 * Renders the current user's profile screen and sends taps on its rows to other screens. Setup
 * runs in three stages: initViews binds layout widgets to fields, initEvents attaches this
 * fragment as the click listener along with the header and pull-to-refresh listeners, and init
 * fetches the shared account manager, styles the header, paints cached account data and registers
 * a broadcast receiver. Account data lives in AccountInfoManager; this class only reads it, asks
 * it to reload, and repaints when a property broadcast arrives. Badges are recomputed on every
 * resume and on each red-dot broadcast. Every row except the VIP, setting and tool-bar targets
 * sends a logged-out user to phone login instead of its target.
 */
package com.jalritec.ychmusic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.message.BadgeManager;
import com.jalritec.model.UserBean;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatListFragment;
import com.jalritec.ychmusic.activity.PFEditInfoActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PFSettingActivity;
import com.jalritec.ychmusic.activity.TrainingRecordActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.PFAllOrdersActivity;
import com.jalritec.ychmusic.activity2.PFFriendListFragment;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.jalritec.ychmusic.activity2.record.PFWorksActivity;
import com.jalritec.ychmusic.activity3.lessons.LessonActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.published.PublishedActivity;
import com.jalritec.ychmusic.activity3.question.QuestionActivity;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.tuner.MainActivity;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * One listener serves every row and tool button; onClick dispatches on the clicked view's id, so a
 * new row needs both a setOnClickListener call in initEvents and a case in onClick.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned in init and read by every listener and refresh method without a null check, so none
     * of them may run before init.
     */
    private AccountInfoManager accountManager;

    //header
    private PFHeader header;
    /**
     * Unread-chat badge on the header's right area; stays null until refreshBadges first sees a
     * logged-in user with a positive unread count, then is reused.
     */
    private BadgeView headerBadge;

    //swipe refresh layout
    private AutoSwipeRefreshLayout refreshLayout;

    //user info
    private RelativeLayout userInfoLayout;
    private SimpleDraweeView avatar;
    private ImageView verifiedIcon;
    private TextView nameText;
    private ImageView vipIcon;
    private TextView viewInfoTipsText;

    //all order
    private RelativeLayout orderLayout;
    private TextView orderText;

    //my coin
    private RelativeLayout coinLayout;
    private TextView coinText;
    /**
     * Anchor the coin badge is attached to, kept separate from coinText.
     */
    private View coinView;
    /**
     * Created lazily in refreshBadges the first time the coin count is non-negative while logged
     * in, then updated and shown or hidden in place.
     */
    private BadgeView coinBadge;

    //my cash
    private RelativeLayout cashLayout;
    private TextView cashText;
    private View cashView;
    /**
     * Created lazily like coinBadge, anchored to cashView.
     */
    private BadgeView cashBadge;

    //my lesson
    private RelativeLayout myLessonLayout;
    private TextView myLessonTipsText;

    //training record
    private RelativeLayout trainingRecordLayout;
    private TextView trainingRecordTipsText;

    //my question
    private RelativeLayout questionLayout;
    private TextView questionTipsText;
    /**
     * Anchored to questionTipsText rather than to a dedicated view.
     */
    private BadgeView questionBadge;

    //my vip
    private RelativeLayout vipLayout;
    private TextView vipTipsText;

    //my friend
    private RelativeLayout friendLayout;
    private TextView friendTipsText;

    //my publish
    private RelativeLayout publishLayout;
    private TextView publishTipsText;

    //my draft
    private RelativeLayout draftLayout;
    private TextView draftTipsText;

    //setting
    private RelativeLayout settingLayout;
    private TextView settingTipsText;

    //share as cash
    private RelativeLayout shareMoneyLayout;
    private TextView shareTipsText;

    //tool bar
    private RelativeLayout toolLayout;
    private ImageButton tunerButton;
    private ImageButton staveButton;


    //receiver
    private MineReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    protected void initViews() {
        // initEvents and init dereference these fields with no null checks, so each id must exist
        // in fragment_mine.
        header = (PFHeader)findViewById(R.id.top_bar);
        refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_content);

        //user info
        userInfoLayout = (RelativeLayout)findViewById(R.id.rl_user_info);
        avatar = (SimpleDraweeView)findViewById(R.id.dv_avatar);
        verifiedIcon = (ImageView)findViewById(R.id.iv_verified);
        nameText = (TextView)findViewById(R.id.tv_name);
        vipIcon = (ImageView)findViewById(R.id.iv_vip);
        viewInfoTipsText = (TextView)findViewById(R.id.tv_view_info_tips);

        //all orders
        orderLayout = (RelativeLayout)findViewById(R.id.rl_order);
        orderText = (TextView)findViewById(R.id.tv_order);

        //my coin
        coinLayout = (RelativeLayout)findViewById(R.id.rl_coin);
        coinText = (TextView)findViewById(R.id.tv_coin);
        coinView = (View)findViewById(R.id.v_coin);

        //my cash
        cashLayout = (RelativeLayout)findViewById(R.id.rl_cash);
        cashText = (TextView)findViewById(R.id.tv_cash);
        cashView = (View)findViewById(R.id.v_cash);

        //my lesson
        myLessonLayout = (RelativeLayout)findViewById(R.id.rl_my_lesson);
        myLessonTipsText = (TextView)findViewById(R.id.tv_my_lesson_tips);

        //training record
        trainingRecordLayout = (RelativeLayout)findViewById(R.id.rl_training_record);
        trainingRecordTipsText = (TextView)findViewById(R.id.tv_training_record_tips);

        //my question
        questionLayout = (RelativeLayout)findViewById(R.id.rl_question);
        questionTipsText = (TextView)findViewById(R.id.tv_question_tips);

        //my vip
        vipLayout = (RelativeLayout)findViewById(R.id.rl_vip);
        vipTipsText = (TextView)findViewById(R.id.tv_vip_tips);

        //my friend
        friendLayout = (RelativeLayout)findViewById(R.id.rl_friend);
        friendTipsText = (TextView)findViewById(R.id.tv_friend_tips);

        //my publish
        publishLayout = (RelativeLayout)findViewById(R.id.rl_publish);
        publishTipsText = (TextView)findViewById(R.id.tv_publish_tips);

        //my draft
        draftLayout = (RelativeLayout)findViewById(R.id.rl_draft);
        draftTipsText = (TextView)findViewById(R.id.tv_draft_tips);

        //setting
        settingLayout = (RelativeLayout)findViewById(R.id.rl_setting);
        settingTipsText = (TextView)findViewById(R.id.tv_setting_tips);

        //share as cash
        shareMoneyLayout = (RelativeLayout)findViewById(R.id.rl_share_money);
        shareTipsText = (TextView)findViewById(R.id.tv_share_tips);

        //tool bar
        toolLayout = (RelativeLayout)findViewById(R.id.rl_tool);
        tunerButton = (ImageButton)findViewById(R.id.ib_tuner);
        staveButton = (ImageButton)findViewById(R.id.ib_stave);

    }

    @Override
    protected void initEvents() {
        // The tool panel itself is clickable, so a tap anywhere on it dismisses it (see the
        // rl_tool case in onClick).
        toolLayout.setOnClickListener(this);
        tunerButton.setOnClickListener(this);
        staveButton.setOnClickListener(this);

        userInfoLayout.setOnClickListener(this);
        avatar.setOnClickListener(this);
        vipIcon.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        coinLayout.setOnClickListener(this);
        cashLayout.setOnClickListener(this);
        myLessonLayout.setOnClickListener(this);
        trainingRecordLayout.setOnClickListener(this);
        questionLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        friendLayout.setOnClickListener(this);
        publishLayout.setOnClickListener(this);
        draftLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        shareMoneyLayout.setOnClickListener(this);

        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                // The left header button toggles the tool panel; picking the tuner or stave tool
                // in onClick hides it again.
                if (toolLayout.getVisibility() == View.GONE) {
                    toolLayout.setVisibility(View.VISIBLE);
                } else {
                    toolLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRightClicked() {
                // The right header button opens the chat list for a logged-in user, otherwise the
                // login screen.
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, PFChatListFragment.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
            }
        });

        // Pull-to-refresh only asks the manager to reload. The spinner is stopped in MineReceiver
        // when NOTIFICATION_PROPERTY_SUC arrives, not here, so if that broadcast never comes the
        // spinner keeps turning.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                accountManager.reloadUserProperty();
                accountManager.reloadUserProfile();
            }
        });
    }

    @Override
    protected void init() {
        accountManager = AccountInfoManager.sharedManager();

        // The left button becomes text-only: passing 0 for all four compound drawables clears any
        // icon it carried.
        header.getmLeftBtn().setVisibility(View.VISIBLE);
        header.getmLeftBtn().setText("工具");
        header.getmLeftBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        header.getmRightBtn().setVisibility(View.VISIBLE);
        // The message icon goes in the third slot, which is the right-hand drawable in the (left,
        // top, right, bottom) order.
        header.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_mine_msg, 0);

        header.setDefaultTitle("我", "");

        // Paints from the manager's cached values first, so the screen is filled before any reload
        // finishes. The receiver is registered before autoRefresh, so broadcasts caused by the
        // refresh are not missed.
        refreshUserInfo();
        registerReceiver();

        refreshLayout.autoRefresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_user_info:
                if (accountManager.isUserLogined()) {
                    // Builds a UserBean snapshot from the manager's cached login fields to hand to
                    // the editor; numeric gender and portrait values are stored as strings.
                    UserBean currentUser = new UserBean();
                    currentUser.id = String.valueOf(accountManager.loginUserId());
                    currentUser.nickname = accountManager.loginUserNickname();
                    currentUser.album = accountManager.loginUserAlbum();
                    currentUser.birthday = accountManager.loginUserBirth();
                    currentUser.city = accountManager.loginUserCity();
                    currentUser.call_price = accountManager.loginUserCallPrice();
                    currentUser.description = accountManager.loginUserDescription();
                    currentUser.tags = accountManager.loginUserTag();
                    currentUser.gender = String.valueOf(accountManager.loginUserGender());
                    currentUser.portrait = String.valueOf(accountManager.loginUserPortrait());

                    // Only teachers get a Teacher sub-object carrying their teach tags; for other
                    // users currentUser.teacher is not set here.
                    if (accountManager.isTeacher()) {
                        UserBean.Teacher currentTacher = new UserBean.Teacher();
                        currentTacher.teach_tags = accountManager.loginUserTeachTags();
                        currentUser.teacher = currentTacher;
                    }
                    // The id was turned into a string above and is parsed back to int for the
                    // intent factory, for example 42 becomes "42" and then 42 again.
                    startActivity(PFEditInfoActivity.newLocalUserProfileIntent(mContext, Integer.parseInt(currentUser.id), currentUser.nickname, currentUser));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            // An avatar tap opens the personal-info page for the logged-in id, while the
            // rl_user_info case opens the profile editor.
            case R.id.dv_avatar:
                if (accountManager.isUserLogined()) {
                    startActivity(PersonalInfoActivity.buildIntent(mContext, accountManager.loginUserId(), accountManager.loginUserNickname()));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            // The VIP icon and the VIP row both open VIP info with no login check; the icon is
            // only visible when logged in (see refreshUserInfo).
            case R.id.iv_vip: {
                CommonUtils2.openVipInfo(mActivity);
                break;
            }
            case R.id.rl_order:
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, PFAllOrdersActivity.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_coin:
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, PFInsertCoinActivity.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_cash:
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, PFMoneyActivity.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_my_lesson:
                if (accountManager.isUserLogined()) {
                    startActivity(LessonActivity.newIntent(mActivity));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_training_record:
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, TrainingRecordActivity.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_question:
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, QuestionActivity.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_vip:

                CommonUtils2.openVipInfo(mActivity);
                break;
            case R.id.rl_friend:
                if (accountManager.isUserLogined()) {
                    startActivity(new Intent(mContext, PFFriendListFragment.class));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_publish:
                if (accountManager.isUserLogined()) {
                    // Teachers see their published list; other users see their works list for
                    // their own id and nickname.
                    if(accountManager.isTeacher())
                        startActivity(new Intent(mContext, PublishedActivity.class));
                    else
                        startActivity(new Intent(PFWorksActivity.createIntent(mContext, accountManager.loginUserId(), accountManager.loginUserNickname())));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_draft:
                if (accountManager.isUserLogined()) {
                    // Drafts reuse the works screen through its local-intent factory, with the
                    // same id and nickname as the published case.
                    startActivity(new Intent(PFWorksActivity.createLocalIntent(mContext, accountManager.loginUserId(), accountManager.loginUserNickname(), true)));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            case R.id.rl_setting:
                // Settings open whether or not the user is logged in.
                startActivity(new Intent(mContext, PFSettingActivity.class));
                break;
            case R.id.rl_share_money:
                if (accountManager.isUserLogined()) {
                    // The share page URL is the configured web base with "/share" appended, opened
                    // in the in-app web view.
                    String url = AppSettings.webUrl + "/share";
                    startActivity(WebViewActivity.buildIntent(getActivity(), url));
                } else {
                    startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
                }
                break;
            // Tapping the panel background just closes the panel.
            case R.id.rl_tool:
                toolLayout.setVisibility(View.GONE);
                break;
            case R.id.ib_tuner:
                // Launches the tuner's MainActivity from com.zennerel.tuner, which is a different
                // class from the app's own MainActivity that refreshBadges reads.
                startActivity(new Intent(mContext, MainActivity.class));
                toolLayout.setVisibility(View.GONE);
                break;
            case R.id.ib_stave:
                // The stave search page opens with its menu disabled; the URL is the configured
                // soupu base followed by "/Pu/search".
                WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
                option.setMenuAble(false);
                String url = String.format("%s%s", AppSettings.soupuUrl, "/Pu/search");
                startActivity(SoupuActivity.createIntent(getActivity(), url, option));
                toolLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Badges are recomputed on every resume, which picks up counts that changed while another
        // screen was in front.
        refreshBadges();
    }

    @Override
    public void onDestroy(){
        // Pairs with registerReceiver in init. Unregistering a receiver that was never registered
        // throws IllegalArgumentException, so this relies on init having run.
        mContext.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Listens on mContext for four plain action strings, which senders must match exactly;
     * onDestroy unregisters it.
     */
    private void registerReceiver() {
        receiver = new MineReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_PROPERTY_SUC");
        filter.addAction("NOTIFICATION_USER_LOG_IN");
        filter.addAction("NOTIFICATION_USER_LOG_OUT");
        filter.addAction("NOTIFICATION_REDDOT");
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Repaints the user block from the manager's cached fields. It is called from init and on each
     * NOTIFICATION_PROPERTY_SUC broadcast, so it must work on both the logged-in and logged-out
     * state.
     */
    private void refreshUserInfo() {
        if (accountManager.isUserLogined()) {
            // The right button is made visible in both branches, so the chat entry is always shown
            // and its click handler decides between the chat list and login.
            header.getmRightBtn().setVisibility(View.VISIBLE);
            nameText.setText(accountManager.loginUserNickname());
            viewInfoTipsText.setText("编辑个人资料");
            viewInfoTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_wo_edit, 0);
            // The avatar URL is the attachment URL for the portrait id with "&size=200x" appended;
            // ResizeOptions(200, 200) asks the image pipeline to decode at about 200 by 200
            // pixels.
            DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(String.valueOf(accountManager.loginUserPortrait())), "&size=200x"),
                    avatar, new ResizeOptions(200, 200));

            if (accountManager.isTeacher()) {
                verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                verifiedIcon.setVisibility(View.GONE);
            }
            // The icon image itself is chosen by refreshVipStatus from the VIP state.
            vipIcon.setVisibility(View.VISIBLE);
            refreshVipStatus();

            //setting
            if(TextUtils.isEmpty(accountManager.loginUserPhoneNum())){
                // TextUtils.isEmpty treats both null and "" as missing, so either case shows the
                // bind-phone prompt in the setting row; a stored number clears the tip.
                settingTipsText.setText("手机绑定");
            } else{
                settingTipsText.setText("");
            }
        } else {
            header.getmRightBtn().setVisibility(View.VISIBLE);
            nameText.setText("请登录");
            vipIcon.setVisibility(View.GONE);
            viewInfoTipsText.setText("登录编辑我的资料");
            viewInfoTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // With no user, portrait id 0 is passed to build the avatar URL.
            DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(String.valueOf(0)), "&size=200x"),
                    avatar, new ResizeOptions(200, 200));
            verifiedIcon.setVisibility(View.GONE);
            // Cleared here because refreshVipStatus only runs on the logged-in path; otherwise
            // text from a previous login would stay on screen.
            vipTipsText.setText("");

            //setting
            settingTipsText.setText("");
        }
    }

    /**
     * Expiry is treated as seconds and scaled by 1000 to compare with currentTimeMillis. Super VIP
     * status overrides every expiry check.
     */
    private void refreshVipStatus() {
        long expire = (long)(accountManager.userPropertyVipExpire() * 1000.0F);
        long now = System.currentTimeMillis();
        long timeInterval = expire - now;
        String tips;

        if (accountManager.userPropertySuperVip() == 1) {
            tips = "您已是尊享会员";
            vipTipsText.setTextColor(getResources().getColor(R.color.black_light));
            vipIcon.setImageResource(R.drawable.wo_svip_1);
        } else {
            // The checks run in order: no expiry (0 or less), more than 7 days left, already past,
            // and otherwise expiring within 7 days. An expiry of 0 means never subscribed, even
            // though timeInterval would also be negative.
            if (expire <= 0) {
                tips = "开通会员";
                vipTipsText.setTextColor(getResources().getColor(R.color.black_light));
                vipIcon.setImageResource(R.drawable.wo_vip_0);
            } else if(timeInterval > 7 * 24 * 60 * 60 * 1000l) {
                tips = String.format("%s到期", DateFormats.DateFormats.format(expire));
                vipTipsText.setTextColor(getResources().getColor(R.color.black_light));
                vipIcon.setImageResource(R.drawable.wo_vip_1);
            } else if (timeInterval < 0) {
                tips = "会员已过期";
                vipTipsText.setTextColor(getResources().getColor(R.color.black_encash_red));
                vipIcon.setImageResource(R.drawable.wo_vip_0);
            } else {
                // This covers an interval from 0 to 604,800,000 ms inclusive. For example, 3 days
                // left (259,200,000 ms) gives red text but keeps the active icon.
                tips = "会员即将到期";
                vipTipsText.setTextColor(getResources().getColor(R.color.black_encash_red));
                vipIcon.setImageResource(R.drawable.wo_vip_1);
            }
        }

        vipTipsText.setText(tips);

    }

    /**
     * Each badge is shown only while logged in. It is created on first use, then updated and shown
     * or hidden in place, so repeated calls never stack badges.
     */
    private void refreshBadges() {
        // The unread chat count is read from the static activeInstance of the app's main activity.
        int n = com.jalritec.ychmusic.activity.MainActivity.activeInstance.unreadImCount;
        // The header badge appears only for a positive count. Inside this branch n is positive, so
        // its text is always the count.
        if (accountManager.isUserLogined() && n> 0) {

            if (headerBadge != null){
                headerBadge.setTextStr(n > 0 ? String.valueOf(n) : "");
            } else{
                headerBadge = com.jalritec.ychmusic.activity.MainActivity.createBadge(header.getLLRight(), n > 0 ? String.valueOf(n) : "", mContext);
            }
            // The margins of 4 dp and 12 dp are converted to pixels for the current screen density
            // on every call.
            headerBadge.setBadgeMargin(DensityUtils.dipToPx(mContext, 4),DensityUtils.dipToPx(mContext, 12));

            headerBadge.show();
        } else {
            if (headerBadge != null) {
                headerBadge.hide();
            }
        }

        BadgeManager badgeManager = BadgeManager.getInstance();

        // For the coin, cash and question badges, any count above -1 shows the badge. A count of 0
        // shows it with empty text, 3 shows "3", and -1 hides it.
        int coinBadgesCount = badgeManager.getBadgeCount("b_coin");
        if (accountManager.isUserLogined() && coinBadgesCount > -1) {
            if (coinBadge != null){
                coinBadge.setTextStr(coinBadgesCount > 0 ? String.valueOf(coinBadgesCount) : "");
            }else{
                coinBadge = com.jalritec.ychmusic.activity.MainActivity.createBadge(coinView, coinBadgesCount > 0 ? String.valueOf(coinBadgesCount) : "",  mContext);
            }
            // The coin badge sits with zero margin on coinView; the cash and question badges use a
            // 5 dp horizontal offset.
            coinBadge.setBadgeMargin(DensityUtils.dipToPx(mContext, 0), DensityUtils.dipToPx(mContext, 0));
            coinBadge.show();
        } else {
            if (coinBadge != null) {
                coinBadge.hide();
            }
        }

        int cashBadgesCount = badgeManager.getBadgeCount("b_cash");
        if (accountManager.isUserLogined() && cashBadgesCount > -1) {
            if (cashBadge != null){
                cashBadge.setTextStr(cashBadgesCount > 0 ? String.valueOf(cashBadgesCount) : "");
            }else{
                cashBadge = com.jalritec.ychmusic.activity.MainActivity.createBadge(cashView, cashBadgesCount > 0 ? String.valueOf(cashBadgesCount) : "", mContext);
            }
            cashBadge.setBadgeMargin(DensityUtils.dipToPx(mContext, 5), DensityUtils.dipToPx(mContext, 0));
            cashBadge.show();
        } else {
            if (cashBadge != null) {
                cashBadge.hide();
            }
        }

        int questionBadgesCount = badgeManager.getBadgeCount("my_question");
        if (accountManager.isUserLogined() && questionBadgesCount > -1) {
            if (questionBadge != null){
                questionBadge.setTextStr(questionBadgesCount > 0 ? String.valueOf(questionBadgesCount) : "");
            }else{
                questionBadge = com.jalritec.ychmusic.activity.MainActivity.createBadge(questionTipsText, questionBadgesCount > 0 ? String.valueOf(questionBadgesCount) : "", mContext);
            }
            questionBadge.setBadgeMargin(DensityUtils.dipToPx(mContext, 5), DensityUtils.dipToPx(mContext, 0));
            questionBadge.show();
        } else {
            if (questionBadge != null) {
                questionBadge.hide();
            }
        }
    }

    /**
     * Inner class, so it can repaint this fragment's views directly. It runs on the main thread
     * because it is registered without a handler.
     */
    private class MineReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            //property
            switch (intent.getAction()) {
                // A property reload finished: repaint the user block and stop the pull-to-refresh
                // spinner started by a pull or by autoRefresh.
                case "NOTIFICATION_PROPERTY_SUC":
                    refreshUserInfo();
                    refreshLayout.setRefreshing(false);
                    break;
                case "NOTIFICATION_USER_LOG_IN":
                // Login and logout both fall through to the same pair of reloads a pull-to-refresh
                // issues; the view is then repainted when the property broadcast arrives.
                case "NOTIFICATION_USER_LOG_OUT": {
                    accountManager.reloadUserProperty();
                    accountManager.reloadUserProfile();
                    break;
                }
                // A badge count changed somewhere; only the badges are redrawn.
                case "NOTIFICATION_REDDOT": {
                    refreshBadges();
                    break;
                }
            }
        }
    }
}
