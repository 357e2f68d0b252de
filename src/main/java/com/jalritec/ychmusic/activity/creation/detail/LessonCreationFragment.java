/*
 * Hosts a lesson album screen built from a JSON string passed in the fragment arguments. loadAlbum
 * parses that string into album, recommendation and activity models. Then it sets up a 16:9 player
 * area, a three-page pager (catalog, explain, comment) with matching tabs, and a bottom area that
 * switches between a tool bar and a comment input. The pager's child fragments are reached through
 * fields cached on the adapter, and views and parsed data are exposed through public getters.
 * Payment, login, question and talk broadcasts trigger refreshData, which refetches and reparses
 * the album, while download completions are forwarded to the catalog page.
 */
package com.jalritec.ychmusic.activity.creation.detail;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.StaticViewPager;
import com.jalritec.common.PageCursor;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.model.AlbumActivityEntity;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.CommentBean;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.StaveEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.KeyboardUtils;
import com.jalritec.widget.AppMediaPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.LessonActivityActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity3.music.MusicDashangActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 速成课堂首页
 */
@Deprecated
public class LessonCreationFragment extends BaseFragment {
    /**
     * Null until loadAlbum parses it, and replaced on every successful refresh; its selected value
     * is used as an index into slices.
     */
    private AlbumBean album;                        //速成数据
    private CommendBean commend;                    //推荐数据
    /**
     * Extra query string appended after an "&" to the refresh URL; an empty value means nothing is
     * appended.
     */
    private String attach;                          //内容Url参数，参数请加&连接
    /**
     * Raw JSON taken from the arguments; when it is empty the screen closes in initViews.
     */
    private String dataStr;                         //内容数据字符串

    /**
     * Indexed by album.selected; every reader in this class checks that index against the list
     * size before using it.
     */
    private ArrayList<LessonSliceEntity> slices;    //切片列表

    /**
     * Created in initViews only after the first parse has succeeded.
     */
    private PageCursor<CommentBean> commentList;    //评论列表数据
    private EmojiEditText commentEditText;          //评论文本框
    private TextView sendButton;                    //评论发送按钮

    private StaticViewPager contentPager;           //内容滚动列表
    /**
     * Its cached fragment fields are the only route this class uses to reach the catalog, explain
     * and comment pages.
     */
    private LessonCreationPagerAdapter pagerAdapter;//内容滚动列表适配器

    private RelativeLayout playerLayout;            //播放器容器
    private AppMediaPlayer player;                  //音视频播放器
    private SimpleDraweeView coverView;             //封面图片
    private LinearLayout unlockLayout;              //锁定提示
    private TextView unlockTips;                    //锁定提示文字
    private TextView unlockButton;                  //解锁按钮
    private TextView activityButton;                //福利按钮
    private RelativeLayout topBar;                  //标题栏
    private ImageView closeButton;                  //返回按钮
    private ImageView shareButton;                  //分享按钮
    private TextView titleView;                     //标题

    private RadioGroup navigationGroup;             //导航选择器
    private RadioButton catalogButton;              //目录按钮
    private View catalogLine;                       //目录下划线
    private RadioButton explainButton;              //说谱按钮
    private LinearLayout explainLayout;             //说谱按钮容器
    private ImageView explainStaveView;             //有简谱标志
    private View explainLine;                       //说谱下划线
    private RadioButton commentButton;              //评论按钮
    private View commentLine;                       //评论下划线

    private RelativeLayout toolBar;                 //工具栏
    private ImageView followView;                   //添加关注
    private SimpleDraweeView avatarView;            //用户头像
    private TextView askButton;                     //提问按钮
    private RelativeLayout commentBar;              //评论栏
    private TextView giveButton;                    //赠送按钮

    private AccountInfoManager accountManager;      //账号管理器

    private PFShare share;                          //分享工具

    /**
     * Stays null when initViews bails out early, which onDestroy relies on.
     */
    private LessonCreationReceiver receiver;        //广播接收器

    /**
     * Parsed from the "activity" key; activityButton opens its link.
     */
    private AlbumActivityEntity activityEntity;      //福利实体

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the layout detached here; the returned view is attached to the
        // container by the framework.
        return inflater.inflate(R.layout.fragment_lesson_creation, container, false);
    }

    @Override
    protected void initViews() {
        accountManager = AccountInfoManager.sharedManager();        //获取账号管理器实例

        Bundle bundle = getArguments();
        // Both arguments default to empty strings when their keys are missing, so the isEmpty
        // checks below also cover absent keys.
        dataStr = bundle.getString("dataStr", "");              //获取数据源字符串
        attach = bundle.getString("attach", "");                //获取内容Url参数

        // Without data the host activity is finished and none of the init steps run, leaving
        // player, receiver and pagerAdapter null.
        if (TextUtils.isEmpty(dataStr)) {
            showCustomToast("请求失败，请检查网络");
            mActivity.finish();
        } else {
            slices = new ArrayList<>();
            try {
                // The first parse passes isRefresh false because pagerAdapter is only built later
                // in initNavigation; passing true here would dereference a null adapter.
                loadAlbum(dataStr, false);
            } catch (Exception e) {
                e.printStackTrace();
                showCustomToast("请求失败，请检查网络");
                mActivity.finish();
                // Returning skips all view setup for a screen that is already closing.
                return;
            }

            commentList = new PageCursor<>();                       //实例化评论列表数据

            // initNavigation must run before anything that dereferences pagerAdapter, and the
            // receiver is registered last, after every view its callbacks touch exists.
            initPlayer();                                           //初始化播放器模块
            initNavigation();                                       //初始化导航模块
            initToolBar();                                          //初始化底部工具栏模块
            initReceiver();                                         //初始化广播接收器
        }
    }

    public PageCursor<CommentBean> getCommentList() {
        return commentList;
    }

    public EmojiEditText getCommentEditText() {
        return commentEditText;
    }

    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onDestroy() {
        // 数据为空时未初始化播放器和广播接收器
        if (player != null) {
            player.pause();
        }
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this is skipped when initViews exited early.
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops every JCVideoPlayer video each time the fragment leaves the foreground, not only
        // when it is destroyed.
        JCVideoPlayer.releaseAllVideos();
        super.onPause();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {

    }

    //初始化广播接收器
    private void initReceiver() {
        receiver = new LessonCreationReceiver();

        IntentFilter filter = new IntentFilter();
        // One receiver handles all five actions; LessonCreationReceiver switches on the action
        // string.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction("wechat_pay_success");
        filter.addAction("NOTIFICATION_USER_LOG_IN");
        filter.addAction("NOTIFICATION_MUSIC_QUESTION");
        filter.addAction("NOTIFICATION_TALK_ADD");
        // Registered on mContext, so onDestroy must unregister it on that same context.
        mContext.registerReceiver(receiver, filter);
    }

    //初始化工具栏模块
    private void initToolBar() {
        toolBar = (RelativeLayout) findViewById(R.id.rl_tool_bar);

        followView = (ImageView) findViewById(R.id.iv_follow);
        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter creates the catalog fragment lazily, so this field is set only after
                // the pager has requested position 0.
                pagerAdapter.lessonCatalogFragment.followUser();
            }
        });

        avatarView = (SimpleDraweeView) findViewById(R.id.dv_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile only when the author id, stored as a string, parses to a
                // positive number.
                if (album != null && album.user != null && !TextUtils.isEmpty(album.user.id) && Integer.parseInt(album.user.id) > 0)
                    startActivity(PersonalInfoActivity.buildIntent(mContext, Integer.valueOf(album.user.id), album.user.nickname));
            }
        });

        askButton = (TextView) findViewById(R.id.tv_ask);
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCreation();
            }
        });

        commentBar = (RelativeLayout) findViewById(R.id.rl_comment_bar);

        giveButton = (TextView) findViewById(R.id.tv_give);
        giveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getMusicId yields -1 when no slice is selected, and that value is passed on
                // unchanged.
                startActivity(MusicDashangActivity.createIntent(mContext, null, getMusicId()));
            }
        });

        sendButton = (TextView) findViewById(R.id.tv_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        commentEditText = (EmojiEditText) findViewById(R.id.et_comment);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send and give share one slot: an empty box shows give, and any text shows send.
                // Clearing the box after sending switches it back to give.
                if (s.length() <= 0) {
                    sendButton.setVisibility(View.GONE);
                    giveButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    giveButton.setVisibility(View.GONE);
                }
            }
        });
        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts either the keyboard's Send action or a hardware Enter key.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A hardware key delivers both a down and an up event, so sending only on
                    // ACTION_DOWN, or when there is no event as with the IME action, posts the
                    // comment once. Returning true for both consumes the up event as well.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) sendComment();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Preselects the author as the teacher to ask only when the author accepts questions and is
     * not the logged-in user. Example: author id "12", q_enable "1" and logged-in user 7 give
     * userId 12 and the author's nickname. If the logged-in user is 12, userId stays 0 and
     * teacherName stays empty.
     */
    public void startCreation() {
        if (getAlbum() == null) {
            showCustomToast("正在请求数据，请耐心等待。");
        } else {
            int albumId = 0;
            // Non-positive album ids are sent as 0.
            if (getAlbum().id > 0) albumId = getAlbum().id;

            int userId = 0;
            String teacherName = "";

            if (getAlbum().user != null
                    && !TextUtils.isEmpty(getAlbum().user.id)
                    && Integer.parseInt(getAlbum().user.id) > 0
                    && getAlbum().user.teacher != null
                    && "1".equals(getAlbum().user.teacher.q_enable)
                    && accountManager.loginUserId() != Integer.parseInt(getAlbum().user.id)) {
                userId = Integer.valueOf(getAlbum().user.id);
                teacherName = getAlbum().user.nickname;
            }

            startActivity(CreationGenerateActivity.createIntent(mActivity, 0, "", userId, teacherName, albumId, getImageList()));
        }
    }

    /**
     * Requires getAlbum() to be non-null, which startCreation checks first. Returns the images of
     * the first stave only, or an empty list when there is no stave or it has no images.
     */
    public ArrayList<String> getImageList() {
        ArrayList<String> imageList = new ArrayList<>();
        if (getAlbum().pus != null && getAlbum().pus.size() > 0) {
            StaveEntity stave = getAlbum().pus.get(0);
            if (stave != null && stave.getImgs() != null && stave.getImgs().size() > 0)
                imageList.addAll(stave.getImgs());
        }
        return imageList;
    }

    //分享
    private void onShare() {
        // Without a share link the share button does nothing.
        if (album != null && !TextUtils.isEmpty(album.share_link)) {
            // PFShare is created on first use and then reused; the cast requires the host activity
            // to be a BaseActivity.
            if (share == null) {
                share = new PFShare((BaseActivity) mActivity);
            }

            share.share(album.share_link);
        }
    }

    //刷新数据
    public void refreshData() {
        // Refetches the album for the currently selected slice, but only when an album with a
        // positive id is already loaded.
        if (getAlbum() != null && getAlbum().id > 0) {
            getPlayer().showLoading(true);

            long musicId = 0L;

            // Example: selected 2 with three slices uses slice 2's music id. Selected 3 fails the
            // size check, and 0 is sent instead.
            if (getAlbum().selected >= 0 && getSlices().size() > getAlbum().selected)
                musicId = getSlices().get(getAlbum().selected).getMusic_id();

            String url = PFInterface.albumVX(getAlbum().id, (int) musicId);
            // Example: an attach value of "a=1" turns the URL into the base URL followed by
            // "&a=1".
            if (!TextUtils.isEmpty(getAttach())) url = String.format("%s&%s", url, getAttach());

            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(mActivity, url, 72, "freshRequestTag", 0, new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
                    try {
                        // Reparsing with isRefresh true makes the catalog page redraw from the new
                        // album.
                        loadAlbum(result, true);
                        if (pagerAdapter.lessonCatalogFragment.getRefreshList() != null)
                            pagerAdapter.lessonCatalogFragment.getRefreshList().setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure is routed to the failure path, so the toast shows and
                        // the pull-to-refresh spinner stops.
                        onRequestFailed(instance, urlStr);
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                    showCustomToast("请求失败，请检查网络");
                    // Every path stops the catalog's refresh indicator so it never stays spinning.
                    if (pagerAdapter.lessonCatalogFragment.getRefreshList() != null)
                        pagerAdapter.lessonCatalogFragment.getRefreshList().setRefreshing(false);
                }
            }));
        } else {
            // With no album id nothing is requested, but the spinner still has to be stopped.
            showCustomToast("请求失败，请检查网络");
            if (pagerAdapter.lessonCatalogFragment.getRefreshList() != null)
                pagerAdapter.lessonCatalogFragment.getRefreshList().setRefreshing(false);
        }
    }

    //发送评论
    private void sendComment() {
        // A user who is not logged in is sent to the login screen, and the typed text is kept.
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
        } else {
            String content = commentEditText.getText().toString();
            // Text longer than 200 characters gets the same warning as empty text.
            if (TextUtils.isEmpty(content) || content.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
            } else {
                // Clearing the box fires the text watcher, which shows the give button again.
                commentEditText.setText("");
                KeyboardUtils.hideKeyboard(mContext, commentEditText);

                // The comment page posts the text captured before the box was cleared.
                pagerAdapter.lessonCommentFragment.sendComment(content);
            }
        }
    }

    //初始化导航模块
    private void initNavigation() {
        navigationGroup = (RadioGroup) findViewById(R.id.rg_navigation);
        // Drives the pager and the bottom bars from the checked tab. Each branch sets all three
        // buttons and underlines explicitly rather than leaving exclusivity to the group.
        navigationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Page indexes 0, 1 and 2 must stay in step with the adapter's getItem positions
                // and with onPageSelected below.
                if (checkedId == R.id.rb_explain) {
                    contentPager.setCurrentItem(1);

                    catalogButton.setChecked(false);
                    catalogLine.setVisibility(View.GONE);
                    explainButton.setChecked(true);
                    explainLine.setVisibility(View.VISIBLE);
                    commentButton.setChecked(false);
                    commentLine.setVisibility(View.GONE);
                    toolBar.setVisibility(View.VISIBLE);
                    commentBar.setVisibility(View.GONE);

                    // The content URL is null when no slice is selected, and it is passed on as
                    // is.
                    pagerAdapter.lessonExplainFragment.loadExplain(getContentUrl());
                } else if (checkedId == R.id.rb_comment) {
                    contentPager.setCurrentItem(2);

                    catalogButton.setChecked(false);
                    catalogLine.setVisibility(View.GONE);
                    explainButton.setChecked(false);
                    explainLine.setVisibility(View.GONE);
                    commentButton.setChecked(true);
                    commentLine.setVisibility(View.VISIBLE);
                    // The comment tab hides the tool bar and shows the comment input; the other
                    // two tabs do the reverse.
                    toolBar.setVisibility(View.GONE);
                    commentBar.setVisibility(View.VISIBLE);

                    // The comment page receives the current music id each time its tab is shown,
                    // or -1 when no slice is selected.
                    pagerAdapter.lessonCommentFragment.updateMusicId(getMusicId());
                } else {
                    contentPager.setCurrentItem(0);

                    catalogButton.setChecked(true);
                    catalogLine.setVisibility(View.VISIBLE);
                    explainButton.setChecked(false);
                    explainLine.setVisibility(View.GONE);
                    commentButton.setChecked(false);
                    commentLine.setVisibility(View.GONE);
                    toolBar.setVisibility(View.VISIBLE);
                    commentBar.setVisibility(View.GONE);
                }
            }
        });

        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab clicks go through the group, so the listener above is the single place that
                // switches pages.
                navigationGroup.check(view.getId());
            }
        };

        catalogButton = (RadioButton) findViewById(R.id.rb_catalog);
        catalogButton.setOnClickListener(tabClickListener);
        catalogLine = findViewById(R.id.v_line_catalog);

        explainLayout = (LinearLayout) findViewById(R.id.ll_explain);

        explainButton = (RadioButton) findViewById(R.id.rb_explain);
        explainButton.setOnClickListener(tabClickListener);
        explainStaveView = (ImageView) findViewById(R.id.iv_explain_stave);
        explainLine = findViewById(R.id.v_line_explain);

        commentButton = (RadioButton) findViewById(R.id.rb_comment);
        commentButton.setOnClickListener(tabClickListener);
        commentLine = findViewById(R.id.v_line_comment);

        contentPager = (StaticViewPager) findViewById(R.id.vp_content);
        pagerAdapter = new LessonCreationPagerAdapter(getChildFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping keeps the tabs in sync. The check call re-enters the group listener,
                // which calls setCurrentItem on the page already shown. ViewPager does not raise
                // onPageSelected again for an unchanged item, so the two listeners do not loop.
                switch (position) {
                    case 1:
                        navigationGroup.check(R.id.rb_explain);
                        break;
                    case 2:
                        navigationGroup.check(R.id.rb_comment);
                        break;
                    default:
                        navigationGroup.check(R.id.rb_catalog);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //获取内容地址
    public String getContentUrl() {
        // Returns null unless an album exists and selected lies within slices; for example, a
        // selected value of -1, or one equal to the size, gives null.
        return album != null && album.selected >= 0 && slices.size() > album.selected ? slices.get(album.selected).getContent_url() : null;
    }

    public ArrayList<LessonSliceEntity> getSlices() {
        return slices;
    }

    public int getMusicId() {
        // Uses the same bounds as getContentUrl, narrows the long music id to int, and returns -1
        // when there is no valid selection.
        return album != null && album.selected >= 0 && slices.size() > album.selected ? (int) slices.get(album.selected).getMusic_id().longValue() : -1;
    }

    //初始化播放器类
    private void initPlayer() {
        playerLayout = (RelativeLayout) findViewById(R.id.rl_player);
        player = (AppMediaPlayer) findViewById(R.id.mp_content);
        coverView = (SimpleDraweeView) findViewById(R.id.dv_cover);
        unlockLayout = (LinearLayout) findViewById(R.id.ll_unlock);
        unlockTips = (TextView) findViewById(R.id.tv_unlock_tips);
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
            public void onClick(View v) {
                onShare();
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.getScreenWidth(mContext) * 9 / 16);
        playerLayout.setLayoutParams(params);

        player.setAppMediaPlayerListener(new AppMediaPlayer.AppMediaPlayerListener() {
            @Override
            public void onPrepared() {
                if (album != null && album.selected >= 0 && slices.size() > album.selected) {
                    LessonSliceEntity entity = slices.get(album.selected);
                    if (album.id > 0 && entity != null && entity.getMusic_id() > 0) {
                    }
                }
            }

            @Override
            public void onComplete() {
                if (album != null && album.selected >= 0 && slices.size() > album.selected) {
                    LessonSliceEntity entity = slices.get(album.selected);
                    if (album.id > 0 && entity != null && entity.getMusic_id() > 0) {
                    }
                }
            }

            @Override
            public void onUnlockDescription() {

            }

            @Override
            public void onUnlockWork() {

            }

            @Override
            public void onUnlockAlbum() {

            }

            @Override
            public void onLeft() {
                // The player's left and right callbacks repeat the close and share actions of the
                // top bar buttons.
                mActivity.onBackPressed();
            }

            @Override
            public void onRight() {
                onShare();
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buying is handed to the catalog page, which must already have been created by
                // the adapter.
                pagerAdapter.lessonCatalogFragment.buyAlbum();
            }
        });

        activityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens only with a non-empty link, which is passed under the "url" extra.
                if (activityEntity != null && !TextUtils.isEmpty(activityEntity.getLink())) {
                    Intent intent = new Intent(mContext, LessonActivityActivity.class);
                    intent.putExtra("url", activityEntity.getLink());
                    startActivity(intent);
                }
            }
        });
    }

    //解析专辑数据
    private void loadAlbum(String dataSrc, boolean isRefresh) throws JSONException {
        // optInt returns 0 when errorCode is absent, so a response without it counts as success. A
        // nonzero code only shows a toast and keeps the previous models. Non-JSON input throws
        // JSONException to the caller.
        JSONObject obj = new JSONObject(dataSrc);
        if (obj.optInt("errorCode") == 0) {
            Gson gson = new Gson();
            // A missing key yields an empty string, which Gson parses to null, leaving the
            // matching field null.
            album = gson.fromJson(obj.optString("album", ""), AlbumBean.class);
            commend = gson.fromJson(obj.optString("commend", ""), CommendBean.class);
            activityEntity = gson.fromJson(obj.optString("activity", ""), AlbumActivityEntity.class);

            // Only refreshes the catalog on a refresh, because on the first load the adapter does
            // not exist yet.
            if (isRefresh) pagerAdapter.lessonCatalogFragment.refreshUI();
        } else {
            showCustomToast("请求失败，请检查网络");
        }
    }

    public AlbumBean getAlbum() {
        return album;
    }

    public AppMediaPlayer getPlayer() {
        return player;
    }

    public String getAttach() {
        return attach;
    }

    public TextView getUnlockTips() {
        return unlockTips;
    }

    public TextView getActivityButton() {
        return activityButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public AlbumActivityEntity getActivityEntity() {
        return activityEntity;
    }

    public RelativeLayout getTopBar() {
        return topBar;
    }

    public SimpleDraweeView getCoverView() {
        return coverView;
    }

    public LinearLayout getUnlockLayout() {
        return unlockLayout;
    }

    public TextView getUnlockButton() {
        return unlockButton;
    }

    public ImageView getFollowView() {
        return followView;
    }

    public CommendBean getCommend() {
        return commend;
    }

    public SimpleDraweeView getAvatarView() {
        return avatarView;
    }

    public LinearLayout getExplainLayout() {
        return explainLayout;
    }

    /**
     * Creates each page once and keeps it in a field, so the outer fragment can call into that
     * page directly.
     */
    private class LessonCreationPagerAdapter extends FragmentPagerAdapter {
        private LessonCreationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private LessonCatalogFragment lessonCatalogFragment;
        private LessonExplainFragment lessonExplainFragment;
        private LessonCommentFragment lessonCommentFragment;

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            // Position 0, and any position other than 1 or 2, falls through to the catalog page.
            switch (position) {
                case 1:
                    if (lessonExplainFragment == null)
                        lessonExplainFragment = LessonExplainFragment.newInstance();
                    fragment = lessonExplainFragment;
                    break;
                case 2:
                    if (lessonCommentFragment == null)
                        lessonCommentFragment = LessonCommentFragment.newInstance();
                    fragment = lessonCommentFragment;
                    break;
                default:
                    if (lessonCatalogFragment == null)
                        lessonCatalogFragment = LessonCatalogFragment.newInstance();
                    fragment = lessonCatalogFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The count is fixed at three, matching the three tabs.
            return 3;
        }
    }

    private class LessonCreationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cases match the actions registered in initReceiver.
            switch (intent.getAction()) {
                case "wechat_pay_success":
                    // The pay dialog is closed before the refetch, so the refetched album replaces
                    // the locked state.
                    pagerAdapter.lessonCatalogFragment.dismissPayDialog();
                    refreshData();
                    break;
                case "NOTIFICATION_TALK_ADD":
                case "NOTIFICATION_MUSIC_QUESTION":
                case "NOTIFICATION_USER_LOG_IN":
                    refreshData();
                    break;
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // The whole intent is forwarded, since it carries the DownloadManager
                    // completion extras.
                    pagerAdapter.lessonCatalogFragment.onDownloadComplete(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
