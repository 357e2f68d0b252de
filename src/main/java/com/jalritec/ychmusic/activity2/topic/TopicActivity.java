/*
 * Shows one talk post with its author header, images, event, location and likes, above a paged
 * comment list. The screen also lets the user follow the author, like, share and post comments or
 * replies. onCreate reads the intent extras, binds the header views and any passed TalkBean, then
 * sets up the comment list and ends by calling its autoRefresh. Pull to refresh reloads both the
 * detail and the first comment page. Responses come back to onRequestSuccess, which dispatches on
 * the request tag. Three pieces of state are shared across methods: commentPager.items (also the
 * adapter's data), the insertion index commentCount, and replyParentId for replies.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.model.CommentBean;
import com.jalritec.model.TalkBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.PFShare;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.UserListActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.jalritec.ychmusic.adapter.AlbumAdapter;
import com.jalritec.ychmusic.adapter.AvatarAdapter;
import com.jalritec.ychmusic.adapter.CommentAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Acts as its own click handler and as the RoboSpiceInterface callback for the detail, follow,
 * comment-list and like requests. These are told apart by the tag string given when each request
 * starts. Posting a comment uses its own anonymous callback instead.
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener, RoboSpiceInterface {

    private AccountInfoManager accountManager;
    private TalkBean talk;

    /**
     * talkId is sent with every request. replyParentId is the comment being answered, where 0
     * means a top-level comment. commentCount is the index sendComment uses to place new comments
     * into the ordinary section of commentPager.items.
     */
    private int talkId, replyParentId, commentCount;
    /**
     * Extra query text from the "attach" intent extra, appended to the detail URL in
     * loadTalkDetail.
     */
    private String attachParam;

    /**
     * Besides real comments, items holds marker rows: type 10 before the teacher comments and type
     * 11 before the ordinary comments. The adapter is given this same list.
     */
    private PagedList<CommentBean> commentPager;
    private CommentAdapter commentAdapter;
    private RecyclerView praiseUserRecycler;
    private AvatarAdapter praiseUserAdapter;
    /**
     * Backing list of the like-avatar adapter. bindTalkData clears and refills it in place, so the
     * adapter keeps the same list object.
     */
    private List<UserBean> likeUserList;
    private PFShare share;

    /**
     * Passing the whole TalkBean lets initViews bind the header at once, before any network
     * response.
     */
    public static Intent createIntent(Context context, TalkBean talkBean) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("TALK_DATA", talkBean);
        return intent;
    }

    /**
     * When comment is true, initViews focuses the comment input and opens the soft keyboard.
     */
    public static Intent createIntentWithComment(Context context, TalkBean talkBean, boolean comment) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("TALK_DATA", talkBean);
        intent.putExtra("TALK_COMMENT", comment);
        return intent;
    }

    /**
     * Only the id is passed, so the header stays unbound until the detail response arrives and
     * sets talk.
     */
    public static Intent createIntentById(Context context, int talkId) {
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("TALK_ID", talkId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        // Read before initViews, whose last step starts the comment list's auto refresh, which in
        // turn loads the detail URL that uses this value.
        attachParam = this.getIntent().getStringExtra("attach");
        initViews();
        initEvents();
    }

    private PFHeader topBar;
    private TextView rewardView;
    private TextView sendView;
    private EmojiEditText commentInput;
    private LinearLayout commentListContainer;
    private SrlRecyclerView<CommentBean> commentRecycler;
    private View headerView;
    private SimpleDraweeView avatarView;
    private SimpleDraweeView verifiedView;
    private RelativeLayout followLayout;
    private TextView followView;
    private TextView nameView;
    private LinearLayout timeLayout;
    private TextView timeView;
    private TextView viewNumView;
    private LinearLayout starLayout;
    private RatingBar starBar;
    private TextView starView;
    private TextView contentView;
    private StaticGridView imageGrid;
    private LinearLayout eventLayout;
    private SimpleDraweeView eventIconView;
    private TextView eventContentView;
    private TextView locationView;
    private TextView questionTagView;
    private RelativeLayout questionLayout;
    private TextView questionTipsView;

    @Override
    protected void initViews() {
        topBar = (PFHeader) findViewById(R.id.top_bar);
        rewardView = (TextView) findViewById(R.id.tv_reward);
        sendView = (TextView) findViewById(R.id.tv_send);
        commentInput = (EmojiEditText) findViewById(R.id.et_comment);
        commentListContainer = (LinearLayout) findViewById(R.id.ll_list);
        // The recycler is built in code and added to the container, because the layout only
        // provides the LinearLayout holder.
        commentRecycler = new SrlRecyclerView<>(context, true);
        commentListContainer.addView(commentRecycler);

        // Inflated without a parent because it is later handed to the comment adapter as its
        // header row, so the post scrolls together with its comments.
        headerView = LayoutInflater.from(context).inflate(R.layout.header_topic, null);
        avatarView = (SimpleDraweeView) headerView.findViewById(R.id.dv_avatar);
        verifiedView = (SimpleDraweeView) headerView.findViewById(R.id.dv_verified);
        followLayout = (RelativeLayout) headerView.findViewById(R.id.rl_follow);
        followView = (TextView) headerView.findViewById(R.id.tv_follow);
        nameView = (TextView) headerView.findViewById(R.id.tv_name);
        timeLayout = (LinearLayout) headerView.findViewById(R.id.ll_time);
        timeView = (TextView) headerView.findViewById(R.id.tv_time);
        viewNumView = (TextView) headerView.findViewById(R.id.tv_view_num);
        starLayout = (LinearLayout) headerView.findViewById(R.id.ll_star);
        starBar = (RatingBar) headerView.findViewById(R.id.rb_star);
        starView = (TextView) headerView.findViewById(R.id.tv_star);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        imageGrid = (StaticGridView) headerView.findViewById(R.id.gv_content);
        eventLayout = (LinearLayout) headerView.findViewById(R.id.ll_event);
        eventIconView = (SimpleDraweeView) headerView.findViewById(R.id.dv_event_icon);
        eventContentView = (TextView) headerView.findViewById(R.id.tv_event_content);
        locationView = (TextView) headerView.findViewById(R.id.tv_location);
        questionTagView = (TextView) headerView.findViewById(R.id.tv_question_tag);
        questionLayout = (RelativeLayout) headerView.findViewById(R.id.rl_question);
        questionTipsView = (TextView) headerView.findViewById(R.id.tv_question_tips);

        // The share button starts hidden and is turned into an icon-only button; bindTalkData
        // shows it only when the talk has a link.
        topBar.getmRightBtn().setVisibility(View.GONE);
        topBar.getmRightBtn().setText("");
        topBar.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_dynamic_share, 0);
        topBar.setDefaultTitle("详情", "");

        accountManager = AccountInfoManager.sharedManager();

        Intent intent = getIntent();
        boolean comment = false;
        // If both extras are present, TALK_DATA wins, because talkId is reassigned from talk.id
        // below.
        if (intent.hasExtra("TALK_ID")) {
            talkId = intent.getIntExtra("TALK_ID", 0);
        }
        if(intent.hasExtra("TALK_DATA")) {
            TalkBean talkBean = intent.getParcelableExtra("TALK_DATA");
            talk = talkBean;
            bindTalkData();
            talkId = Integer.valueOf(talk.id);
            comment = intent.getBooleanExtra("TALK_COMMENT", false);
        }

        // The comment flag is only read when TALK_DATA was passed, so opening by id never pops up
        // the keyboard.
        if (comment) {
            commentInput.setHint("评论");
            commentInput.requestFocus();
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(commentInput, 0);
        }
        // Must exist before initCommentList, whose listeners read pageIndex, pageSize and
        // firstLoadTime.
        commentPager = new PagedList<>();
        initCommentList();
    }

    @Override
    protected void initEvents() {
        avatarView.setOnClickListener(this);
        followView.setOnClickListener(this);
        sendView.setOnClickListener(this);

        topBar.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {
                // The share helper is created on the first tap and reused afterwards. Nothing is
                // shared when the link is empty.
                if (share == null) {
                    share = new PFShare(TopicActivity.this);
                }
                if (!TextUtils.isEmpty(talk.link)) {
                    share.share(talk.link);
                }
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the input cancels reply mode. For example, after tapping a comment the
                // hint reads "回复 name: "; deleting all text sets replyParentId back to 0, so the
                // next send is a top-level comment.
                if (commentInput.getText().toString().length() <= 0) {
                    replyParentId = 0;
                    commentInput.setHint("评论");
                }
            }
        });
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String result, String urlStr) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.optInt("errorCode") == 0) {
                // The detail response replaces talk with the server copy and rebinds the header. A
                // null "talk" leaves the current data in place.
                if (roboSpiceInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!json.isNull("talk")) {
                        talk = gson.fromJson(json.optJSONObject("talk").toString(), TalkBean.class);
                        if (talk != null) {
                            bindTalkData();
                        }
                    }
                } else if (roboSpiceInstance.getTag().equalsIgnoreCase("acceptRequestTag")) {
                    showCustomToast("关注成功");
                    Gson gson = new Gson();
                    //设置关注，拉黑状态
                    talk.user.friendship = gson.fromJson(json.optString("friendship"), PersonalInfoActivity.Friendship.class);
                    int followStatus = 0;
                    int blackStatus = 0;
                    if (talk.user.friendship != null) {
                        followStatus = talk.user.friendship.getFollowState();
                        blackStatus = talk.user.friendship.getBlackState();
                    }
                    boolean isMySelf = accountManager.isUserLogined() && !TextUtils.isEmpty(talk.user_id) && accountManager.loginUserId() == Integer.parseInt(talk.user_id);
                    CommonUtils2.setViewVisibility(followView, blackStatus, followStatus, isMySelf);
                } else if (roboSpiceInstance.getTag().equalsIgnoreCase("loadRequestTag")) {
                    Gson gson = new Gson();
                    boolean hasTeacher = true;
                    //添加大牛的评论
                    if (!json.isNull("teacherComments")) {
                        ArrayList<CommentBean> list = (ArrayList<CommentBean>) gson.fromJson(json.optJSONArray("teacherComments").toString(), new TypeToken<List<CommentBean>>() {
                        }.getType());
                        // Pre-cached responses are not merged into the list and are treated as
                        // having no teacher part.
                        if (!roboSpiceInstance.isPreCache()) {
                            if (commentPager.pageIndex == 0) {
                                CommentBean commentBean = new CommentBean();
                                commentBean.type = 10;
                                // The list is cleared on the first page so that a refresh replaces
                                // the old rows instead of duplicating them.
                                commentPager.items.clear();
                                commentPager.items.add(commentBean);
                                commentPager.items.addAll(list);
                            } else {
                                commentPager.items.addAll(list);
                            }
                        } else {
                            hasTeacher = false;
                        }
                    } else {
                        hasTeacher = false;
                    }
                    // On the first page this records the list size once the teacher part is in
                    // place. sendComment
                    // inserts new comments at commentCount + 1. For example, with [10, t1, t2, 11,
                    // ...] the value is 3, so a new comment goes to index 4, right after the type
                    // 11 marker.
                    if (!roboSpiceInstance.isPreCache() && commentPager.pageIndex == 0) {
                        // Without a teacher part the list starts [11, c1, …], so 0 makes
                        // sendComment insert at index 1, just after the 11 marker.
                        commentCount = hasTeacher ? commentPager.items.size() : 0;
                    }
                    //添加普通用户的评论
                    if (!json.isNull("comments")) {
                        ArrayList<CommentBean> newcomments = (ArrayList<CommentBean>) gson.fromJson(json.optJSONArray("comments").toString(), new TypeToken<List<CommentBean>>() {
                        }.getType());
                        if (!roboSpiceInstance.isPreCache()) {
                            if (commentPager.pageIndex == 0) {
                                // When there was no teacher part, the clear on the teacher branch
                                // did not run, so the first page clears here before adding the 11
                                // marker.
                                if (!hasTeacher) {
                                    commentPager.items.clear();
                                }
                                CommentBean commentBean = new CommentBean();
                                commentBean.type = 11;
                                commentPager.items.add(commentBean);
                                commentPager.items.addAll(newcomments);
                            } else {
                                commentPager.items.addAll(newcomments);
                            }
                            // onPageLoaded, which receives the server's "time" value, is called
                            // only when this page brought at least one ordinary comment.
                            if (newcomments.size() > 0) {
                                commentPager.onPageLoaded(json.optLong("time"));
                            }
                        }
                    }
                    commentAdapter.setData(commentPager.items);
                    commentRecycler.stopRefreshing();
                    // A missing or null "page" key means there are no further pages, so load-more
                    // is closed off. Otherwise load-more is re-armed.
                    if (json.isNull("page")) {
                        commentRecycler.finishAllLoaded();
                    } else {
                        commentRecycler.finishLoadMore();
                    }
                } else if (roboSpiceInstance.getTag().equalsIgnoreCase("fourthRequestTag")) {
                    showCustomToast("已赞");
                    String newLikeNum = json.optString("likeNum");
                    if (!TextUtils.isEmpty(newLikeNum) && !newLikeNum.equalsIgnoreCase(talk.like_num)) {
                        talk.like_num = newLikeNum;
                        talk.visitor_like = "1";
                        if (talk.likeUsers == null) {
                            talk.likeUsers = new ArrayList<UserBean>();
                        }
                        UserBean item = new UserBean();
                        AccountInfoManager manager = AccountInfoManager.sharedManager();
                        item.portrait = String.format("%s", manager.loginUserPortrait());
                        item.id = String.format("%s", manager.loginUserId());
                        item.nickname = manager.loginUserNickname();
                        item.gender = String.format("%s", manager.loginUserGender());
                        // The logged-in user is put first so the avatar row, which shows at most
                        // three avatars, includes them.
                        talk.likeUsers.add(0, item);
                        bindTalkData();
                        // Broadcasts the talk id, new count and liked=true so other screens
                        // listening for this action can update their copy of the talk.
                        Intent intent = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
                        intent.putExtra("id", talk.id);
                        intent.putExtra("num", talk.like_num);
                        intent.putExtra("liked", true);
                        sendBroadcast(intent);
                    }
                }
            } else {
                onRequestFailed(roboSpiceInstance, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(roboSpiceInstance, null);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
        commentRecycler.stopRefreshing();
        commentRecycler.finishLoadMore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dv_avatar:
                // Guarded because talk is null until either the intent data or the detail response
                // provides it.
                if (talk != null) {
                    startActivity(PersonalInfoActivity.buildIntent(context, Integer.valueOf(talk.user_id), talk.user.nickname));
                }
                break;
            case R.id.tv_follow:
                followAuthor();
                break;
            case R.id.tv_send:
                // The keyboard is hidden before sending, whether or not the content passes
                // validation.
                hideKeyboard();
                sendComment();
                break;
        }
    }

    /**
     * Logged-out users are sent to the phone login screen. Otherwise the follow request posts the
     * viewer's id and the author's id, and the result arrives under acceptRequestTag.
     */
    private void followAuthor() {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.friendshipFollowUrl();
            JSONObject json = new JSONObject();
            try {
                json.put("userId", accountManager.loginUserId());
                json.put("toUserId", talk.user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(), "acceptRequestTag", this));
        }
    }

    /**
     * Logged-out users are sent to login. Content must be 1 to 200 characters, or a warning toast
     * is shown and the text is kept.
     */
    private void sendComment() {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
        } else {
            String content = commentInput.getText().toString();
            if (content.isEmpty() || content.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
            } else {
                // The reply target is captured before the input is cleared, because setText("")
                // fires afterTextChanged, which resets replyParentId to 0.
                int parentId = replyParentId;
                commentInput.setText("");
                String url = PFInterface.topicCommentUrl();
                String body;
                JSONObject json = new JSONObject();
                try {
                    json.put("talkId", talkId);
                    json.put("userId", AccountInfoManager.sharedManager().loginUserId());
                    // parentId is only sent when replying, so a top-level comment carries no
                    // parentId field.
                    if (parentId > 0) {
                        json.put("parentId", parentId);
                    }
                    json.put("content", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                    return;
                }
                body = json.toString();
                // An empty tag and a dedicated callback keep this response out of the activity's
                // tag dispatch.
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, body, "", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String result, String urlStr) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.optInt("errorCode") == 0) {
                                Gson gson = new Gson();
                                if (!json.isNull("comment")) {
                                    CommentBean newComment = gson.fromJson(json.optJSONObject("comment").toString(), new TypeToken<CommentBean>() {
                                    }.getType());
                                    // With an empty list the sections are built here. For a
                                    // teacher the list becomes [10, new, 11, new] and commentCount
                                    // = 4 − 2 = 2, so the next insert lands at 3, after the 11
                                    // marker. For anyone else it becomes [11, new] and
                                    // commentCount = 0.
                                    if (commentPager.items.size() == 0) {
                                        if (accountManager.isTeacher()) {
                                            CommentBean commentBean = new CommentBean();
                                            commentBean.type = 10;
                                            commentPager.items.add(commentBean);
                                            commentPager.items.add(newComment);
                                        }
                                        CommentBean comment = new CommentBean();
                                        comment.type = 11;
                                        commentPager.items.add(comment);
                                        commentPager.items.add(newComment);
                                        commentCount = commentPager.items.size() - 2;
                                    } else {
                                        // A teacher's comment is also placed at the top of the
                                        // teacher section. This shifts the ordinary section by
                                        // one, so commentCount grows. For example, [10, t1, 11,
                                        // c1] with commentCount 2 becomes [10, n, t1, 11, n, c1]
                                        // with commentCount 3.
                                        if (accountManager.isTeacher()) {
                                            if (commentPager.items.get(0).type == 10) { //当前账户是大牛用户
                                                commentPager.items.add(1, newComment);
                                                commentCount = commentCount + 1;
                                            }
                                        }
                                        // Ordinary placement puts the new comment at the top of
                                        // the ordinary section, just after the 11 marker.
                                        commentPager.items.add(commentCount + 1, newComment);
                                    }
                                    // A full refresh is used because rows may have been added in
                                    // two places.
                                    commentAdapter.notifyDataSetChanged();
                                }
                                showCustomToast(getString(R.string.comment_success));
                            } else {
                                showCustomToast(getString(R.string.comment_failed));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showCustomToast(getString(R.string.comment_failed));
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String urlStr) {
                        showCustomToast(getString(R.string.comment_failed));
                    }
                }));
            }
        }
    }

    /**
     * Skips the call when the window's soft input mode equals the hidden state, or when no view
     * has focus. Returns whatever the input method manager reports about hiding.
     */
    private boolean hideKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * Logged-out users go to login. If building the JSON fails, body stays empty and no request is
     * sent; otherwise the result arrives under fourthRequestTag.
     */
    private void likeTalk() {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
        } else {
            String url = PFInterface.topicLikeUrl();
            String body = "";
            try {
                JSONObject json = new JSONObject();
                json.put("userId", AccountInfoManager.sharedManager().loginUserId());
                json.put("talkId", talkId);
                body = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!body.equals("")) {
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, body, "fourthRequestTag", this));
            }
        }
    }

    /**
     * Fills the header from talk. It is called with the intent data, after the detail response and
     * after a successful like, and it expects talk.user to be set.
     */
    private void bindTalkData() {
        topBar.getmRightBtn().setVisibility(TextUtils.isEmpty(talk.link) ? View.GONE : View.VISIBLE);
        // The question block is shown only for a question id above 0. Its text differs depending
        // on whether the logged-in user is the one who asked the question.
        if (talk.question != null && talk.question.id > 0) {
            questionTagView.setVisibility(View.VISIBLE);
            if (accountManager.isUserLogined() && accountManager.loginUserId() == talk.question.user_id) {
                // The nickname is HTML-escaped before Html.fromHtml, so markup characters in a
                // name show as plain text.
                questionTipsView.setText(Html.fromHtml(String.format("向<font color=\"#3b3b3b\" >%s</font>发起求教", TextUtils.htmlEncode(talk.question.to_user.nickname))));
            } else {
                questionTipsView.setText(Html.fromHtml(String.format("<font color=\"#3b3b3b\" >%s</font>回答了求教", TextUtils.htmlEncode(talk.question.to_user.nickname))));
            }
            questionLayout.setVisibility(View.VISIBLE);
            questionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(QuestionAnswerActivity.createIntent(context, talk.question.id));
                }
            });
        } else {
            questionTagView.setVisibility(View.GONE);
            questionLayout.setVisibility(View.GONE);
        }

        DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(talk.user.portrait), "&size=100x"), avatarView, new ResizeOptions(100, 100));
        timeLayout.setVisibility(View.VISIBLE);
        starLayout.setVisibility(View.GONE);

        // The first medal's icon is shown as the verified badge; with no medals the badge is
        // hidden.
        if (talk.user.medals != null && talk.user.medals.size() > 0) {//v字图标
            verifiedView.setVisibility(View.VISIBLE);
            DraweeLoader.loadImage(String.format("%s%s", talk.user.medals.get(0).getIcon_url(), "&size=100x"), verifiedView, new ResizeOptions(100, 100));

        } else {
            verifiedView.setVisibility(View.GONE);
        }

        timeView.setText(DateUtil.friendlyTime(talk.create_time));
        viewNumView.setText(talk.view_num);
        nameView.setText(talk.user.nickname);

        // A missing friendship counts as follow state 0 and black state 0. CommonUtils2 then
        // decides the follow button's visibility from these states and from whether the author is
        // the logged-in user.
        int followStatus = 0;
        int blackStatus = 0;
        if (talk.user.friendship != null) {
            followStatus = talk.user.friendship.getFollowState();
            blackStatus = talk.user.friendship.getBlackState();
        }
        boolean isMySelf = accountManager.isUserLogined() && !TextUtils.isEmpty(talk.user_id) && accountManager.loginUserId() == Integer.parseInt(talk.user_id);
        CommonUtils2.setViewVisibility(followView, blackStatus, followStatus, isMySelf);

        boolean hasContent = !TextUtils.isEmpty(talk.content);
        if (hasContent) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(talk.content);
        } else {
            contentView.setVisibility(View.GONE);
        }


        // One grid column is used per image. An empty img_w or img_h is passed as 0, along with a
        // 30dp value, to the grid's auto-fit.
        boolean hasImages = !TextUtils.isEmpty(talk.imgs) && talk.imgArray().length > 0;
        if (hasImages) {
            imageGrid.setVisibility(View.VISIBLE);
            int columes = talk.imgArray().length;
            imageGrid.setFocusable(false);
            int w = 0;
            if (!TextUtils.isEmpty(talk.img_w)) {
                w = Integer.valueOf(talk.img_w);
            }
            int h = 0;
            if (!TextUtils.isEmpty(talk.img_h)) {
                h = Integer.valueOf(talk.img_h);
            }
            imageGrid.setAutoFitColumes(this, columes, w, h, DensityUtils.dip2px(context, 30.0F));
            imageGrid.setAdapter(new AlbumAdapter(this, talk));
            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens the image viewer on the tapped position, using URLs built from every
                    // image in the talk.
                    PictureDetailPopupWindow window = new PictureDetailPopupWindow(TopicActivity.this, CommonUtils2.buildImageUrls(talk.imgArray()));
                    window.showPage(position);
                    window.show();
                }
            });
        } else {
            imageGrid.setVisibility(View.GONE);
        }

        if (talk.event != null) {
            eventLayout.setVisibility(View.VISIBLE);
            DraweeLoader.loadImage(String.format("%s%s", talk.event.getIcon_url(), "&size=100x"), eventIconView, new ResizeOptions(100, 100));
            eventContentView.setText(talk.event.getContent());
            eventLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event link is opened only when it is non-empty; otherwise the tap does
                    // nothing.
                    if (!TextUtils.isEmpty(talk.event.getLink())) {
                        HtmlViewHelper.openLink(talk.event.getLink(), context, false);
                    }
                }
            });
        } else {
            eventLayout.setVisibility(View.GONE);
        }

        boolean hasLocation = !TextUtils.isEmpty(talk.location);
        if (hasLocation) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(talk.location);
        } else {
            locationView.setVisibility(View.GONE);
        }

        //赞
        TextView praiseNumView = (TextView) findViewById(R.id.tv_praise);
        // like_num is parsed as an integer before being formatted for display.
        praiseNumView.setText(String.format("%s", NumberFormatUtil.formatCount(Integer.valueOf(talk.like_num))));
        // Not liked yet (empty or "0"): a tap sends the like. Once liked, the view is selected and
        // its listener removed, so it cannot be liked again from here.
        if (TextUtils.isEmpty(talk.visitor_like) || talk.visitor_like.equalsIgnoreCase("0")) {
            praiseNumView.setSelected(false);
            praiseNumView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeTalk();
                }
            });
        } else {
            praiseNumView.setSelected(true);
            praiseNumView.setOnClickListener(null);
        }

        //赞过的用户
        if (praiseUserRecycler == null) {
            praiseUserRecycler = ((RecyclerView) findViewById(R.id.rv_praise_user));
            likeUserList = new ArrayList<>();
            praiseUserAdapter = new AvatarAdapter(context, likeUserList, 29);
            praiseUserAdapter.setOnItemClickListener(new OnItemClickListener2() {
                @Override
                public void onItemClick(View view, int position) {
                    UserBean item = likeUserList.get(position);

                    startActivity(PersonalInfoActivity.buildIntent(context, Integer.parseInt(item.id), item.nickname));
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });
            praiseUserRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            praiseUserRecycler.setHasFixedSize(true);
            praiseUserRecycler.setAdapter(praiseUserAdapter);
        }
        likeUserList.clear();
        if (talk.likeUsers != null && talk.likeUsers.size() > 0) {
            praiseUserRecycler.setVisibility(View.VISIBLE);
            // With more than three likers, only the first three avatars are shown and a "more"
            // footer is added once. For example, 5 likers give 3 avatars plus a footer that opens
            // the full praise list for this talk.
            boolean more = talk.likeUsers.size() > 3;
            if (more && !praiseUserAdapter.isShowFooter()) {
                View footer = LayoutInflater.from(context).inflate(R.layout.footer_dynamic_user_avatar, null);
                footer.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(UserListActivity.createIntent(context, UserListActivity.Mode.PRAISE_WORK, "赞过的用户", Integer.parseInt(talk.id), null));
                    }
                });
                praiseUserAdapter.showFooter(footer);
            }
            likeUserList.addAll(more ? talk.likeUsers.subList(0, 3) : talk.likeUsers);
        } else {
            praiseUserRecycler.setVisibility(View.GONE);
        }
        praiseUserAdapter.notifyDataSetChanged();
    }

    /**
     * Requests the page after pageIndex, using the pager's size and first-load time, under
     * loadRequestTag.
     */
    private void loadComments() {
        String url = PFInterface.topicCommentListUrl(talkId, commentPager.pageIndex + 1, commentPager.pageSize, commentPager.firstLoadTime);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, this));
    }

    private void loadTalkDetail() {
        String url = PFInterface.topicDetailInfoUrl(talkId);
        // The attach text is joined with "&", so it is expected to be query parameters added to
        // the detail URL's existing query.
        if (!TextUtils.isEmpty(attachParam)) {
            url = String.format("%s&%s", url, attachParam);
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    private void initCommentList() {
        commentAdapter = new CommentAdapter(context, null);
        commentAdapter.showHeader(headerView);
        commentAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // the adapter's first row is the topic header
                int i = position - 1;
                if (commentPager.items != null && commentPager.items.size() > i) {
                    CommentBean comment = commentPager.items.get(i);
                    // Only type 0 rows, which are real comments, start a reply. The 10 and 11
                    // marker rows are ignored.
                    if (comment.type == 0) {
                        // Sets the reply target and a "回复 name: " hint, then focuses the input.
                        // Clearing the input later cancels the reply.
                        replyParentId = Integer.valueOf(comment.id);
                        String hint = String.format("回复 %s: ", comment.user.getNickname());
                        commentInput.setHint(hint);
                        commentInput.requestFocusFromTouch();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        commentRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        commentRecycler.setAdapter(commentAdapter);
        commentRecycler.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                commentPager.reset();
                loadTalkDetail();
                loadComments();
            }
        });
        commentRecycler.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more fetches the next page; the response appends it through the
                // loadRequestTag branch.
                loadComments();
            }
        });
        // Starts the first load as soon as the list is set up.
        commentRecycler.autoRefresh();
    }

}
