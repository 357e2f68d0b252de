/*
 * Shows one classroom post as a pull-to-refresh list. Its fixed rows are a top ad slot, an
 * embedded web page, a middle ad slot, a like/share bar and a comment heading, followed by one row
 * per comment. A refresh starts an ad request and a detail request, and their replies are routed
 * by request tag in onRequestSuccess. The detail reply loads the post link into the web view and
 * then fetches the comments. The shared classroomDetail object is the adapter's only data source,
 * so each handler that changes it calls notifyDataSetChanged. Commenting and liking post JSON
 * bodies with their own callbacks and patch classroomDetail locally on success instead of
 * reloading the post.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.JsBridge;
import com.jalritec.util.PFShare;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own header listener and as the callback for the ad, detail and comment-list
 * requests; the comment and like posts use separate anonymous callbacks.
 */
public class PFClassroomDetailActivity extends BaseActivity implements View.OnClickListener, PFAdvertiseView.AdvertiseLoadListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
    /**
     * Parsed post detail; it stays null until the first detail reply arrives, and while it is null
     * getCount returns 0, so no row is shown.
     */
    private ClassroomDetail classroomDetail= null;
    private String classroomId = null;
    private PFHeader header = null;
    private WebView webView = null;
    private SrlListView listView = null;
    private ArrayList<AdvertiseEntity> advertises = null;
    private ClassroomDetailAdapter adapter = null;
    private AdvertiseEntity topAd = null;
    private AdvertiseEntity midAd = null;
    private PFAdvertiseView topAdView = null;
    private PFAdvertiseView midAdView = null;
    private boolean hasTopAd = false;
    private boolean hasMidAd = false;
    /**
     * Set when a like post starts and cleared on success or failure, so a tap while the post is
     * pending sends nothing.
     */
    private boolean likeInProgress = false;
    /**
     * Request code compared in onActivityResult; only results coming back under code 1 update the
     * comment count.
     */
    private static int requestCode = 1;
    /**
     * Once set by the web view client it is never reset, so likes stay allowed for the rest of the
     * activity's life, even after a later reload.
     */
    private boolean webPageLoaded = false;
    /**
     * Extra from createIntentWithAttach; it is null when the activity was started through
     * createIntent, and then the detail URL is used unchanged.
     */
    private String attachParam = null;

    /**
     * The id travels under the "classroomID" key, which onCreate reads back.
     */
    public static Intent createIntent(Context context, String classroomId) {
        Intent intent = new Intent(context, PFClassroomDetailActivity.class);
        intent.putExtra("classroomID", classroomId);
        return intent;
    }

    /***
     *
     * @param context
     * @param classroomId
     * @param attach 附加信息，以 "&" 拼接在详情请求地址之后
     * @return
     */
    public static Intent createIntentWithAttach(Context context, String classroomId, String attach) {
        Intent intent = new Intent(context, PFClassroomDetailActivity.class);
        intent.putExtra("classroomID", classroomId);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_detail);

        Intent intent = getIntent();

        classroomId = intent.getStringExtra("classroomID");
        attachParam = intent.getStringExtra("attach");
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (share == null) {
            share = new PFShare(this);
        }

        // initViews must run first: initEvents attaches listeners to the listView created there
        // and starts the first refresh.
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        share = null;
        // The web view is held by webViewContainer rather than the layout, so it is detached from
        // that container before destroy().
        if (webView != null) {
            ((ViewGroup) webViewContainer).removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Per-row holder kept as the convertView tag; only the fields for that row's type are filled,
     * and the rest stay null.
     */
    class ClassroomHolder {
        PFAdvertiseView avTop;
        PFAdvertiseView avMid;
        LinearLayout likeLayout;
        LinearLayout sharelayout;
        EmojiTextView content;
        InstrumentedDraweeView photo;
        TextView nickname;
        TextView time;
        TextView commentTitle;
        WebView webView;
    }

    /**
     * Positions map to fixed row types: 0 top ad, 1 web page, 2 middle ad, 3 like bar, 4 comment
     * heading, and 5 upward one comment each. A comment's list index is therefore its position
     * minus 5.
     */
    class ClassroomDetailAdapter extends BaseAdapter {
        final int TypeTopAd = 0;
        final int TypeWebView = 1;
        final int TypeMidAd = 2;
        final int TypeLike = 3;
        final int TypeCommentTitle = 4;
        final int TypeCommentList = 5;
        final int TypeCount = 6;

        /**
         * Opens the commenter's profile from the avatar. getView stores the row position under the
         * avatar's own id as the tag key. A null tag means the comment had no user, and the tap is
         * ignored. Example: tag 7 selects comments.get(2).
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.work_comment_portrait) {
                    Object tag = v.getTag(v.getId());
                    if (tag == null) {
                        return;
                    }
                    int position = (int)tag;
                    Comment comment = classroomDetail.comments.get(position - 5);
                    Intent intent = PersonalInfoActivity.buildIntent(PFClassroomDetailActivity.this,
                            Integer.valueOf(comment.user_id),
                            comment.user.nickname);
                    startActivity(intent);
                }
            }
        };

        private LayoutInflater mInflater;
        public ClassroomDetailAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getItemViewType(int position) {
            switch (position){
                case 0:
                    return TypeTopAd;
                case 1:
                    return TypeWebView;
                case 2:
                    return TypeMidAd;
                case 3:
                    return TypeLike;
                case 4:
                    return TypeCommentTitle;
                default:
                    return TypeCommentList;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Six types, matching the constants 0 to 5, give each row kind its own recycle pool,
            // so a comment view is never handed to the web view slot.
            return TypeCount;
        }

        @Override
        public int getCount() {
            if (classroomDetail ==  null) {
                return 0;
            }
            // Worked count: 3 comments give 4 + 3 + 1 = 8 rows. When comments is null, only
            // positions 0 to 3 exist, so the heading at 4 is never requested.
            int count = 1 + 1 + 1 + 1; // topAd webView midAd likes
            if (classroomDetail.comments != null) {
                count += classroomDetail.comments.size() + 1;// comments + commentTitle
            }
            return count;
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
            int type = getItemViewType(position);
            ClassroomHolder holder;
            // A recycled view without a holder tag is rebuilt as if it were new.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ClassroomHolder();
                switch (type) {
                    case TypeTopAd: {
                        convertView = mInflater.inflate(R.layout.list_item_classroom_ad, null);
                        holder.avTop = (PFAdvertiseView)convertView.findViewById(R.id.advertise);
                    }break;
                    case TypeWebView: {
                        // The web row always returns the single container built in initViews, so
                        // rebinding never recreates the page; its holder stays empty.
                        convertView = PFClassroomDetailActivity.this.webViewContainer;
                    }
                    break;
                    case TypeLike: {
                        convertView = mInflater.inflate(R.layout.list_item_classroom_like, null);
                        holder.likeLayout = (LinearLayout)convertView.findViewById(R.id.icon_like_layout);
                        holder.sharelayout = (LinearLayout)convertView.findViewById(R.id.icon_share);
                    }break;
                    case TypeMidAd: {
                        convertView = mInflater.inflate(R.layout.list_item_classroom_ad, null);
                        holder.avMid = (PFAdvertiseView)convertView.findViewById(R.id.advertise);
                    }break;
                    case TypeCommentTitle: {
                        // The heading is built in code as a RelativeLayout wrapping one TextView,
                        // padded by dp_10 on all four sides.
                        convertView = new RelativeLayout(PFClassroomDetailActivity.this);
                        TextView textView = new TextView(PFClassroomDetailActivity.this);
                        ((RelativeLayout) convertView).addView(textView);
                        convertView.setPadding((int) getResources().getDimension(R.dimen.dp_10),
                                (int) getResources().getDimension(R.dimen.dp_10),
                                (int) getResources().getDimension(R.dimen.dp_10),
                                (int) getResources().getDimension(R.dimen.dp_10));
                        holder.commentTitle = textView;
                    }break;
                    case TypeCommentList: {
                        convertView = mInflater.inflate(R.layout.list_comment_item,null);
                        holder.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.work_comment_portrait);
                        holder.nickname = (TextView)convertView.findViewById(R.id.work_comment_nickname);
                        holder.content = (EmojiTextView)convertView.findViewById(R.id.work_comment_content);
                        holder.time = (TextView)convertView.findViewById(R.id.work_comment_date);
                    }break;
                    default:
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ClassroomHolder)convertView.getTag();
            }


            switch (type) {
                case TypeTopAd: {
                    // The top ad row hides its advertise view on every bind, whatever hasTopAd or
                    // topAd hold; the middle ad row below does the same.
                    holder.avTop.setVisibility(View.GONE);
                } break;
                case TypeLike: {
                    if (classroomDetail.like_num != null) {
                        ((TextView)holder.likeLayout.findViewById(R.id.text_like)).setText(classroomDetail.like_num);
                    }
                    // Both branches are needed because rows are recycled: a non-empty value other
                    // than "0" selects the icon, and null, "" or "0" clears a selection left by an
                    // earlier bind.
                    if (!TextUtils.isEmpty(classroomDetail.visitor_like) && !classroomDetail.visitor_like.equalsIgnoreCase("0")) {
                        holder.likeLayout.findViewById(R.id.icon_like).setSelected(true);
                    }else {
                        holder.likeLayout.findViewById(R.id.icon_like).setSelected(false);
                    }

                    // Listeners are reattached on each bind, so they always act on the current
                    // classroomDetail.
                    holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            likeClassroom();
                        }
                    });
                    holder.sharelayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sharing is skipped silently when the post has no share link.
                            if (!TextUtils.isEmpty(classroomDetail.share_link)) {
                                share.share(classroomDetail.share_link);
                            }
                        }
                    });
                }break;
                case TypeMidAd: {
                    holder.avMid.setVisibility(View.GONE);
                } break;
                case TypeCommentTitle: {
                    int commentNum = 0;
                    if (classroomDetail.comments != null) {
                        commentNum = classroomDetail.comments.size();
                    }
                    // The count comes from the loaded list rather than comment_num; three loaded
                    // comments show "评论3".
                    holder.commentTitle.setText(String.format("评论%s", commentNum));
                }break;
                case TypeCommentList: {
                    Comment comment = classroomDetail.comments.get(position - 5);

                    // set photo
                    InstrumentedDraweeView photo = holder.photo;
                    if (comment.user != null) {
                        // The avatar is requested square at the small photo dimension. The
                        // previous controller is passed in so that Fresco can reuse it when the
                        // row is recycled.
                        int width = (int)getResources().getDimension(R.dimen.photo_vactor_size_small);
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(comment.user.portrait,
                                        new PFInterface.Size(width, width)))).build();
                        photo.setController(Fresco
                                .newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setOldController(photo.getController())
                                .setControllerListener(photo.getListener())
                                .setAutoPlayAnimations(true)
                                .build());
                        // iconClickListener reads this position; the else branch clears it so that
                        // a recycled row never opens a stale profile.
                        photo.setTag(photo.getId(), position);
                    } else {
                        photo.setController(null);
                        photo.setTag(photo.getId(), null);
                    }
                    photo.setOnClickListener(iconClickListener);

                    // set nickname
                    if (comment.user != null && comment.user.nickname != null) {
                        holder.nickname.setText(comment.user.nickname);
                    } else {
                        holder.nickname.setText("");
                    }

                    // set comment
                    if (comment.content != null) {
                        // A plain comment is shown as it is. The reply prefix is rendered only
                        // when parent_id, parent and parent.nickname are all present.
                        if (comment.parent_id == null || comment.parent == null || comment.parent.nickname == null) {
                            String content = comment.content;
                            holder.content.setText(content);
                        }else {
                            // Both user strings are HTML-escaped before Html.fromHtml, so a
                            // nickname such as "<b>" shows literally; the nickname takes the
                            // black_deep colour value.
                            holder.content.setText(Html.fromHtml("回复 <font color='" + getResources().getColor(R.color.black_deep) + "' >" + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content)));
                        }
                    } else {
                        holder.content.setText("");
                    }

                    // set time
                    if (comment.create_time != null) {
                        // A missing time shows an empty label, so the recycled row's old text
                        // doesn't remain.
                        holder.time.setText(DateUtil.friendlyTime(comment.create_time));
                    } else {
                        holder.time.setText("");
                    }
                }break;
                default:
                    break;
            }
            return convertView;
        }

    }

    @Override
    protected void initViews() {
        // setup header
        header = (PFHeader) findViewById(R.id.activity_header);
        // The right button stays hidden until a detail reply with a share link reveals it.
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("", "");
        header.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
        adapter = new ClassroomDetailAdapter();
        listView.setAdapter(adapter);
        listView.setScrollingCacheEnabled(false);

        // The web view is created in code and later added to webViewContainer, which the adapter
        // returns as row 1.
        webView = new WebView(this);
        PianoJsBridge pianoJsBridge = new PianoJsBridge(this, webView);
        WebJsBridge webJsBridge = new WebJsBridge(this, webView);
        webBridge = new JsBridge(this, webView);
        CommonUtils2.configureWebView(webView, -1);
        WebResourceViewClient viewCient = new WebResourceViewClient(this, webView) {
            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
                // Any loaded resource counts as the page being loaded; that flag gates liking.
                PFClassroomDetailActivity.this.webPageLoaded = true;
                // All rows are rebound on each loaded resource, so this runs many times while one
                // page loads.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // loadFailed is reset at each page start and set by any error reported before the
                // page finishes; onPageFinished reads it.
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                loadFailed = true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The detail reply does not stop the spinner; it stops here when the page
                // finishes, or in onRequestFailed. The list stays enabled only when an error was
                // reported during this load.
                listView.setRefreshing(false);
                listView.setEnabled(loadFailed);
            }
        };
        webView.setWebViewClient(viewCient);

        webViewContainer = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_classroom_webview, null);
        ((RelativeLayout)webViewContainer).addView(webView);



        commentInputLayout = (RelativeLayout)findViewById(R.id.comment_input);

        commentEdit = (EmojiEditText)findViewById(R.id.comment_message);
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Fires on the keyboard's send action or a hardware Enter; keyEvent is null for
                // plain IME actions, hence the null check. The reply state is reset only after
                // sendComment has built its request body.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        keyEvent != null &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    sendComment();
                    replyToId = 0;
                    commentEdit.setHint("写评论");
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Click handler for the send button, running the same steps as the editor action.
     */
    public void onSend(View view) {
        sendComment();
        replyToId = 0;
        commentEdit.setHint("写评论");
        hideSoftKeyboard();
    }

    /**
     * Checks run in order: login (which opens phone login), a length of 1 to 200 characters, then
     * a loaded post. Any of these failures leaves the typed text in the box.
     */
    private void sendComment() {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }

        String commentText = commentEdit.getText().toString();
        if (commentText.isEmpty() || commentText.length() > 200) {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }

        if (classroomDetail == null) {
            showCustomToast(getString(R.string.comment_failed));
            return;
        }

        // Snapshot of the reply target. 0 means a top-level comment, and then parentId is left out
        // of the body.
        final int compareId = replyToId;

        // The box is cleared before the request goes out, so the text is gone even if the post
        // fails.
        commentEdit.setText("");

        // start request
        String url = PFInterface.classroomCommentUrl();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("postId", classroomDetail.id);
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            if (compareId > 0) {
                jsonObject.put("parentId", compareId);
            }
            jsonObject.put("content", commentText);

        }catch (JSONException e) {
            e.printStackTrace();
            showCustomToast(getString(R.string.comment_failed));
            return;
        }
        String data = jsonObject.toString();
        // Posted with its own callback and an empty tag, so this reply never reaches the
        // activity's onRequestSuccess branches.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFClassroomDetailActivity.this, url, data, "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String jsonData, String urlStr) {
                try {
                    JSONObject jsonObject1 = new JSONObject(jsonData);
                    // optInt yields 0 when errorCode is absent, so a reply without that key counts
                    // as success.
                    if (jsonObject1.optInt("errorCode") == 0) {

                        Gson gson = new Gson();
                        if (!jsonObject1.isNull("comment")) {
                            Comment comment = gson.fromJson(jsonObject1.optJSONObject("comment").toString(), new TypeToken<Comment>(){}.getType());
                            if (classroomDetail != null) {
                                if (classroomDetail.comments == null) {
                                    classroomDetail.comments = new ArrayList<Comment>();
                                }
                            }else {
                                classroomDetail = new ClassroomDetail();
                                classroomDetail.comments = new ArrayList<>();
                            }
                            // The returned comment goes to index 0, which is list position 5,
                            // directly under the heading; the heading count rises by one.
                            classroomDetail.comments.add(0, comment);
                        }

                        adapter.notifyDataSetChanged();

                        showCustomToast(getString(R.string.comment_success));

                        // 通知改变

                        adapter.notifyDataSetChanged();
                    }else {
                            showCustomToast(getString(R.string.comment_failed));

                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                showCustomToast(getString(R.string.comment_failed));
            }
        }));
    }

    @Override
    protected void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 3 is the like bar: tapping it opens the like list for this classroom
                // id. Positions 0 to 2 and 4 do nothing.
                if (position == 3) {//like
                    Intent intent = PFClassroomLikeActivity.createIntent(context, Integer.valueOf(classroomId));
                    startActivity(intent);
                }else if (position - 5 >= 0) {
                    // Tapping a comment makes it the reply target unless its author is the
                    // logged-in user. Either way the input gets focus and the keyboard opens.
                    // Example: comment id "42" by user "9", tapped by user 7, sets replyToId to 42
                    // and the hint to "回复 nick: ".
                    Comment comment = classroomDetail.comments.get(position - 5);

                    String nickname = "";
                    if (comment.user != null && comment.user.nickname != null) {
                        nickname = comment.user.nickname;
                    }

                    // set replyto
                    // 本人不能回复
                    if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id)) {
                        replyToId = Integer.valueOf(comment.id);
                        String hint = "回复 " + nickname + ": ";
                        replyHint = hint;
                        replyHintLength = hint.length();
                        commentEdit.setHint(hint);
                    }

                    commentEdit.requestFocus();

                    InputMethodManager inputManager = (InputMethodManager)PFClassroomDetailActivity.this.getSystemService(PFClassroomDetailActivity.this.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(commentEdit, 0);

                }

            }
        });

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads ads and detail in parallel; comments follow only after the
                // detail reply.
                requestAdvertise();
                requestClassroomDetail();
            }
        });

        // Starts the first load as soon as the listeners are set.
        listView.autoRefresh();
    }

    private void requestAdvertise() {
        // classroomId must parse as an int; otherwise Integer.valueOf throws
        // NumberFormatException.
        String url = PFInterface.adsPostUrl(Integer.valueOf(classroomId));
        // The "Ad" tag routes the reply to the ad branch of onRequestSuccess.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFClassroomDetailActivity.this, url, 74, "Ad", 0, PFClassroomDetailActivity.this));
    }

    private void requestClassroomDetail() {
        String url = PFInterface.classroomDetailUrl(classroomId, AccountInfoManager.sharedManager().loginUserId());
        if (attachParam != null) {
            // Appends the attach string after "&" with no encoding; for example, base "u" with
            // "a=1" gives "u&a=1".
            url = String.format("%s&%s", url, attachParam);
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFClassroomDetailActivity.this, url, 74, "classroom", 0, PFClassroomDetailActivity.this));
    }

    private void requestComments() {
        // Needs the post id; an empty id skips the request entirely.
        if (!TextUtils.isEmpty(classroomDetail.id)) {

            int classroomId = Integer.parseInt(classroomDetail.id);

            int commentCount = 0;
            if (!TextUtils.isEmpty(classroomDetail.comment_num)) {
                commentCount = Integer.parseInt(classroomDetail.comment_num);
            }

            // With zero comments nothing is sent, so the list stays as the detail handler cleared
            // it.
            if (commentCount > 0) {
                // The parsed count is passed with 1 and 0L; for example, comment_num "12" gives
                // classroomCommentsUrl(id, 1, 12, 0L).
                String url = PFInterface.classroomCommentsUrl(classroomId, 1, commentCount, 0L);
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFClassroomDetailActivity.this, url, 74, "classroom_comments", 0, PFClassroomDetailActivity.this));
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // The header share button acts only once the detail has loaded and carries a share link.
        if (classroomDetail != null) {
            if (!TextUtils.isEmpty(classroomDetail.share_link)) {
                share.share(classroomDetail.share_link);
            }
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String jsonData, String urlStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // A reply with a non-zero errorCode is dropped without a message.
            if (jsonObject.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                // Branches on the tag given when the request started: "Ad", "classroom" or
                // "classroom_comments".
                if (instance.getTag().equals("Ad")) {
                    if (!jsonObject.isNull("ads")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("ads");
                        advertises = gson.fromJson(jsonArray.toString(), new TypeToken<ArrayList<AdvertiseEntity>>(){}.getType());

                        // Each TOP entry sets hasTopAd and topAd and notifies the adapter. MIDDLE
                        // entries only store midAd, and other positions are ignored. With several
                        // TOP entries, the last one wins.
                        for (AdvertiseEntity entity : advertises) {
                            if (entity.getPosition().equals("TOP")) {
                                hasTopAd = true;
                                topAd = entity;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }else if (entity.getPosition().equals("MIDDLE")) {
                                hasMidAd = true;
                                midAd = entity;
                            }
                        }


                    }
                }else if (instance.getTag().equals("classroom")) {
                    if (!jsonObject.isNull("post")) {
                        // A new object replaces the old one, so comments added locally and the
                        // like state are discarded on refresh.
                        classroomDetail = gson.fromJson(jsonObject.optJSONObject("post").toString(), new TypeToken<ClassroomDetail>(){}.getType());

                        if (classroomDetail.comments != null) {
                            // Comments embedded in the post are cleared, so the list shows only
                            // what the separate comment request returns.
                            classroomDetail.comments.clear();
                        }
                        adapter.notifyDataSetChanged();

                        if (classroomDetail != null && classroomDetail.title != null) {
                            header.setDefaultTitle(classroomDetail.title, "");
                        }

                        if (classroomDetail != null && !TextUtils.isEmpty(classroomDetail.share_link)) {
                            header.getmRightBtn().setVisibility(View.VISIBLE);
                            header.getmRightBtn().setText("");
                            header.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_dynamic_share, 0);
                        }

                        if (classroomDetail.link != null) {
                            Map<String, String> headers = WebViewActivity.buildRequestHeaders(context, classroomDetail.link);
                            // The page is loaded with the headers built by
                            // WebViewActivity.buildRequestHeaders for this link.
                            webView.loadUrl(classroomDetail.link, headers);
                        }

                        // Comments are fetched only after the detail, because requestComments
                        // reads its id and comment_num.
                        if (classroomDetail.comment_num != null) {
                            requestComments();
                        }
                    }
                }else if (instance.getTag().equalsIgnoreCase("classroom_comments")) {
                    ArrayList<Comment> comments = gson.fromJson(jsonObject.optJSONArray("comments").toString(), new TypeToken<ArrayList<Comment>>(){}.getType());
                    if (classroomDetail.comments == null) {
                        classroomDetail.comments = new ArrayList<Comment>();
                    }
                    // Clearing and refilling keeps the same list instance that the adapter reads.
                    classroomDetail.comments.clear();
                    classroomDetail.comments.addAll(comments);
                    // The list is redrawn as soon as the comments change.
                    adapter.notifyDataSetChanged();
                }
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // Stops the spinner for a failed ad, detail or comment-list request; no message is shown.
        listView.stopRefreshing();
    }

    /**
     * Called from the like bar. It proceeds only when the post is not already liked, no like is
     * pending, the web page has loaded and the user is logged in; otherwise it returns, or opens
     * phone login.
     */
    public void likeClassroom() {
        // Any non-empty visitor_like other than "0" counts as already liked here.
        if (!TextUtils.isEmpty(classroomDetail.visitor_like) && !classroomDetail.visitor_like.equalsIgnoreCase("0")) {
            // 已经赞
            return;
        }

        if (likeInProgress) {
            return;
        }

        if (!webPageLoaded) {
            return;
        }

        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this, PFPhoneLoginActivity.class);
            startActivity(intent);
        }else {
            // Set before the post is started, so a second tap during the request returns early.
            likeInProgress = true;
            String url = PFInterface.classroomLikeUrl();
            String param = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                jsonObject.put("postId", classroomDetail.id);

                param = jsonObject.toString();
            }catch (Exception e) {

            }

            // An empty param means the JSON body could not be built, and then nothing is posted.
            if (!param.equals("")) {
                putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFClassroomDetailActivity.this, url, param, "like", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String jsonData, String urlStr) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            if (jsonObject.optInt("errorCode") == 0) {
                                showCustomToast("成功");

                                // likeNum from the reply becomes the shown total. visitor_like
                                // becomes "liked", which the like row and the first check in this
                                // method both treat as liked.
                                classroomDetail.like_num = jsonObject.optString("likeNum");
                                classroomDetail.visitor_like = "liked";
                                PFClassroomDetailActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                // RESULT_OK tells the launching screen that the post changed.
                                PFClassroomDetailActivity.this.setResult(RESULT_OK);
                            }else {
                                showCustomToast("失败");
                            }

                        }catch (JSONException e) {
                            showCustomToast("失败");
                        }

                        likeInProgress = false;
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        showCustomToast("失败");
                        likeInProgress = false;
                    }
                }));
            }
        }
    }

    @Override
    public void onAdvertiseLoadSuccess(float v) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onAdvertiseLoadFailed() {

    }

    /**
     * Gson fills these fields from JSON keys of the same name, so "like_num" fills like_num.
     * Numeric values arrive as strings and are parsed where needed, as with id and comment_num.
     */
    class ClassroomDetail {
       public String id;
       public String user_id;
       public String title;
       public String description;
       public String cover;
       public String create_time;
       public String content;
       public String comment_num;
       public String like_num;
       public String visitor_like;
       public String visitor;
       public String link;
       public String share_link;
       public ArrayList<Comment> comments;
       public ArrayList<LikeUser> likeUsers;
       public User user;
    }

    /**
     * parent_id and parent together mark a reply, and parent carries the nickname of the user
     * being replied to.
     */
    class Comment {
        public String id;
        public String user_id;
        public String parent_id;
        public String create_time;
        public String content;
        public User user;
        public Parent parent;
    }

    class Parent {
        public String id;
        public String user_id;
        public String create_time;
        public String content;
        public String nickname;
        public String portrait;
        public String gender;
    }

    class User {
       public String nickname;
       public String portrait;
       public String gender;
    }

    class LikeUser {
       public String id;
       public String nickname;
       public String portrait;
       public String gender;
    }

    /**
     * Hides the keyboard only when the window's soft input mode isn't SOFT_INPUT_STATE_HIDDEN and
     * some view has focus.
     */
    private void hideSoftKeyboard() {
        if (getWindow().getAttributes().softInputMode !=
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the spinner and reloads the detail, whose URL uses the current login user id; ads are
     * not reloaded. LogoutReceiver below does the same.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listView.setRefreshing(true);
            requestClassroomDetail();
        }
    }
    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            listView.setRefreshing(true);
            requestClassroomDetail();
        }
    }

    /**
     * Created in onCreate if absent and nulled in onDestroy; share clicks use it.
     */
    private PFShare share = null;
    private boolean loadFailed;
    /**
     * Row 1 of the list; it holds the web view and is built once in initViews.
     */
    private View webViewContainer;
    private InputMethodManager inputMethodManager;
    private JsBridge webBridge;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK under request code 1 is handled, and the result is passed on to this
        // activity's own caller.
        if (resultCode == RESULT_OK && requestCode == PFClassroomDetailActivity.requestCode) {
            setResult(RESULT_OK);

            // Adds the returned count to comment_num; for example, "4" plus an extra of 2 becomes
            // "6", and a missing extra adds 0. Only the stored count changes, not the loaded list.
            Integer add = data.getIntExtra("comment", 0);

            Integer total = Integer.valueOf(classroomDetail.comment_num) + add;
            classroomDetail.comment_num = String.valueOf(total);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private RelativeLayout commentInputLayout = null;
    private EmojiEditText commentEdit = null;
    /**
     * Id of the comment being replied to, with 0 meaning none. Tapping another user's comment sets
     * it, and each send resets it.
     */
    private int replyToId = 0;
    private String replyHint = "";
    private int replyHintLength = 0;
}
