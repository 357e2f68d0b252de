/*
 * Shows a concert's comments in a pull-to-refresh, load-more list and lets the user post new
 * comments or replies. onCreate reads the post id, an optional extra query fragment and optional
 * preloaded comments from the intent, builds the views and starts an automatic refresh. Each
 * refresh or load-more calls loadComments, whose JSON response arrives in onRequestSuccess and
 * replaces or extends commentPager.items. Tapping another user's row turns the input into a reply
 * (replyId), which sendComment sends as parentId; a successful post puts the returned comment at
 * the top and sets an activity result. The adapter reads commentPager.items directly, so every
 * change to that list is followed by notifyDataSetChanged, and Comment, Parent and CommentUser are
 * the Gson models, with Comment and Parent also Parcelable.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PagedList;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SoftKeyboardHelper;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own RoboSpiceInterface for the comment-list GET requests, while
 * sendComment's POST uses a separate anonymous callback, so the onRequestSuccess below only
 * receives list loads.
 */
public class PFConcertCommentActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    /**
     * Assigned in initEvents, which onCreate runs after initViews; hideSoftKeyboard dereferences
     * it, so the send button only works once initEvents has run.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Stays 0 when the intent lacks the extra, and loadComments then requests nothing because it
     * requires a positive id.
     */
    private int postId = 0;
    private PFHeader header = null;
    private PagedList commentPager = null;
    private SrlListView listView = null;
    private CommentAdapter adapter = null;
    private EmojiEditText commentInput = null;
    private Button sendButton = null;
    private LinearLayout emptyView = null;
    /**
     * Id of the comment being replied to; 0 means a top-level comment. A row tap sets it, and the
     * text watcher clears it when the input becomes empty.
     */
    private int replyId = 0;
    /**
     * Length of the reply hint, e.g. "回复 " (3 chars) + "Ann" (3) + ": " (2) gives 8.
     */
    private int replyPrefixLength = 0;
    private String replyHint = "";
    /**
     * Number of comments posted successfully in this activity, returned to the caller in the
     * result intent.
     */
    private int commentCount = 0;
    /**
     * Written in beforeTextChanged so afterTextChanged can tell text that just became empty from
     * an edit that was already on empty text.
     */
    private boolean inputWasEmpty = false;
    private int clickIndex = -1;
    /**
     * Extra query fragment appended to the list URL; getStringExtra yields null when absent, which
     * TextUtils.isEmpty in loadComments accepts.
     */
    private String attach = "";

    public static Intent createIntent(Context context, int postId, String attach) {
        Intent intent = new Intent();
        intent.setClass(context, PFConcertCommentActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("attach", attach);
        return intent;
    }

    /**
     * The comments travel as a parcelable list and onCreate installs them as the pager's items; no
     * "attach" extra is set, so attach ends up null.
     */
    public static Intent createIntentWithComments(Context context, int postId, ArrayList<Comment> comments) {
        Intent intent = new Intent();
        intent.setClass(context, PFConcertCommentActivity.class);
        intent.putExtra("postId", postId);
        intent.putParcelableArrayListExtra("COMMENTS", comments);
        return intent;
    }

    /**
     * The "postId" extra holds the given opusId; clickIndex is read back in onCreate, with -1 when
     * absent.
     */
    public static Intent createIntentWithCommentsAndIndex(Context context, int opusId, ArrayList<Comment> comments, int clickIndex) {
        Intent intent = new Intent();
        intent.setClass(context, PFConcertCommentActivity.class);
        intent.putExtra("postId", opusId);
        intent.putParcelableArrayListExtra("COMMENTS", comments);
        intent.putExtra("clickIndex", clickIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before reading the intent because preloaded comments are assigned straight into
        // its items.
        commentPager = new PagedList<Comment>();

        Intent intent = getIntent();
        postId = intent.getIntExtra("postId", 0);
        attach = intent.getStringExtra("attach");
        clickIndex = intent.getIntExtra("clickIndex", -1);

        if (intent.hasExtra("COMMENTS")) {
            // Replaces the pager's list object with the list read from the intent rather than
            // copying into it.
            commentPager.items = intent.getParcelableArrayListExtra("COMMENTS");
        }

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_comments);
        initViews();
        initEvents();

        SoftKeyboardHelper.initKeyboardHelper(this);
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.work_comment_header);
        header.setDefaultTitle("留言", "");
        header.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        // Rows by the logged-in user only focus the input and keep the current reply target; rows
        // by anyone else switch the input to a reply to that comment.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Comment comment = (Comment) commentPager.items.get(position);
                String commentNickname = "";
                if (comment.user != null && comment.user.getNickname() != null) {
                    commentNickname = comment.user.getNickname();
                }
                // The boxed Integer unboxes for the != comparison; Integer.valueOf throws
                // NumberFormatException if user_id is not numeric.
                if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id)) {
                    replyId = Integer.valueOf(comment.id);
                    replyHint = "回复 " + commentNickname + ": ";
                    replyPrefixLength = replyHint.length();
                    commentInput.setHint(replyHint);
                }
                // The input gets focus and the keyboard in both cases, so tapping one's own
                // comment still opens the editor.
                commentInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentInput, 0);
            }
        });

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging so the following load starts from the pager's initial page, which
                // onRequestSuccess then treats as a replacement rather than an append.
                commentPager.reset();
                loadComments(postId);
            }
        });

        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No reset here, so the request asks for pageIndex+1 and the result is appended.
                loadComments(postId);
            }
        });

        // Triggers the first load; it runs before commentInput is looked up, which is fine because
        // only listeners are touched until a response arrives.
        listView.autoRefresh();

        commentInput = (EmojiEditText) findViewById(R.id.comment_message);
        commentInput.setHint("留言");
        // Resets the reply target when the text is cleared. Example: hint "回复 Ann: ", user types
        // "x" then deletes it; before the delete the length is 1 so inputWasEmpty is false,
        // afterwards the text is empty, so replyId and replyPrefixLength go to 0 and the hint
        // changes.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s.length() <= 0) {
                    inputWasEmpty = true;
                } else {
                    inputWasEmpty = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (commentInput.getText().toString().length() <= 0) {
                    if (!inputWasEmpty) {
                        replyPrefixLength = 0;
                        replyId = 0;
                        commentInput.setHint("评论");
                    }
                }
            }
        });

        sendButton = (Button) findViewById(R.id.comment_send_btn);
        // The keyboard is hidden before sendComment runs, whatever the outcome of validation.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                sendComment();
            }
        });

        emptyView = (LinearLayout) findViewById(R.id.comment_emptyview);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Returns false without acting when the window's soft input mode equals
     * SOFT_INPUT_STATE_HIDDEN or nothing has focus; otherwise returns what hideSoftInputFromWindow
     * reports.
     */
    private boolean hideSoftKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }


    /**
     * Users who are not logged in are sent to the phone login screen and their typed text stays in
     * the input; otherwise the text is checked, sent as JSON and, on success, shown at the top.
     */
    private void sendComment() {
        if (AccountInfoManager.sharedManager().isUserLogined() == false) {
            Intent intent = new Intent(PFConcertCommentActivity.this, PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            String message = commentInput.getText().toString();
            // Empty text or more than 200 characters only shows a warning toast and sends nothing.
            if (message.isEmpty() || message.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
                return;
            }

            // Must be copied before setText(""), because clearing the input fires the text
            // watcher, which sets replyId back to 0.
            int parentId = replyId;
            // The input is cleared before the request, so the text is not put back if the post
            // fails.
            commentInput.setText("");

            String url = PFInterface.concertCommentUrl();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("concertId", postId);
                jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                // parentId is sent only for replies; a top-level comment omits the key.
                if (parentId > 0) {
                    jsonObject.put("parentId", parentId);
                }

                jsonObject.put("content", message);

            } catch (JSONException e) {
                e.printStackTrace();
                showCustomToast(getString(R.string.comment_failed));
                return;
            }

            String body = jsonObject.toString();
            // A separate callback keeps the post response away from the list handler, which would
            // otherwise try to parse it as a comment page.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, body, "", new RoboSpiceInterface() {
                @Override
                public void onRequestSuccess(RoboSpiceInstance requester, String result, String urlStr) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int errorCode = object.optInt("errorCode");
                        if (errorCode == 0) {
                            Gson gson = new Gson();
                            // The returned comment goes to index 0 so it appears first; if the
                            // response has no "comment", the list is unchanged but success is
                            // still reported and counted.
                            if (!object.isNull("comment")) {
                                Comment comment = gson.fromJson(object.optJSONObject("comment").toString(), new TypeToken<Comment>() {
                                }.getType());
                                commentPager.items.add(0, comment);
                            }
                            adapter.notifyDataSetChanged();
                            hideEmptyView();
                            showCustomToast(getString(R.string.comment_success));
                            // The result is set again after each success, so the last one wins;
                            // after two posts the "comment" extra is 2.
                            commentCount++;
                            Integer count = commentCount;
                            Intent commentIntent = new Intent();
                            commentIntent.putExtra("comment", count);
                            PFConcertCommentActivity.this.setResult(Activity.RESULT_OK, commentIntent);
                        } else {
                            showCustomToast(getString(R.string.comment_failed));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showCustomToast(getString(R.string.comment_failed));
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance requester, String urlStr) {
                    showCustomToast(getString(R.string.comment_failed));
                }
            }));
        }
    }

    @Override
    protected void initEvents() {

        // Cached so hideSoftKeyboard does not look up the service on each send.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Requests the page after the pager's current index with its page size and firstLoadTime; with
     * attach "a=b" a URL U becomes "U&a=b". The "freshRequestTag" tag is what onRequestSuccess
     * checks.
     */
    private void loadComments(int postId) {
        if (postId > 0) {
            String url = PFInterface.concertCommentsUrl(postId, commentPager.pageIndex+1, commentPager.pageSize, commentPager.firstLoadTime);

            if (!TextUtils.isEmpty(attach)) {
                url = String.format("%s&%s", url, attach);
            }
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance requester, String result, String urlStr) {
        try {
            JSONObject object = new JSONObject(result);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                // Responses with a nonzero errorCode or a different tag skip all list updates and
                // only stop the indicators below.
                if (requester.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("comments")) {
                        ArrayList<Comment> oldComments = gson.fromJson(object.optJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                        }.getType());
                        // A response the requester marks as pre-cache fills the list only while
                        // the pager is empty, and returns early without changing the page state or
                        // the empty view.
                        if (requester.isPreCache()) {
                            if (commentPager.isEmpty()) {
                                commentPager.items = oldComments;
                                adapter.notifyDataSetChanged();
                            }

                            listView.stopRefreshing();
                            listView.finishLoadMore();
                            return;
                        } else {
                            // Page index 0 means a fresh load, so the list is replaced; later
                            // pages are appended.
                            if (commentPager.pageIndex == 0) {
                                commentPager.items = oldComments;
                            } else {
                                commentPager.items.addAll(oldComments);
                            }

                            // Only a non-empty page advances the pager, passing the server's
                            // "time" (0 if absent, via optLong); after an empty page the next
                            // load-more asks for the same page again.
                            if (oldComments.size() > 0) {
                                commentPager.onPageLoaded(object.optLong("time"));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // The empty view follows the final item count, including when the response had
                    // no "comments" key.
                    if (commentPager.items.size() == 0) {
                        showEmptyView();
                    } else {
                        hideEmptyView();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after success, server errors and JSON parse errors alike, so both indicators
        // always stop.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance requester, String urlStr) {
        // A failed load keeps the items already shown and only updates the empty view and
        // indicators.
        if (commentPager.items.size() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * Child views of one row, cached as the row view's tag so recycled rows skip findViewById.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }

    /**
     * Reads commentPager.items directly, so its count and rows always reflect whatever list object
     * the pager currently holds.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        /*The number of items in the list is determined by the number of comments in our Pager variable.*/
        @Override
        public int getCount() {
            return commentPager.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * One listener shared by all rows; the row position comes from the tag keyed by the
         * portrait's id, which getView refreshes on every bind, and opens that commenter's
         * profile.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.work_comment_portrait) {
                    Comment comment = (Comment) commentPager.items.get((int) v.getTag(v.getId()));
                    Intent intent = PersonalInfoActivity.buildIntent(PFConcertCommentActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname());
                    startActivity(intent);
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentHolder holder;

            // Inflates a new row when there is nothing to recycle or the recycled view lacks a
            // holder tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_comment_item, null);
                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
                holder.date = (TextView) convertView.findViewById(R.id.work_comment_date);

                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }

            Comment comment = (Comment) commentPager.items.get(position);
            final InstrumentedDraweeView portrait = holder.photo;
            if (comment.user != null) {
                // The dimension resource is converted to pixels and used for both width and height
                // of the requested portrait.
                int optimalPortraitSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(optimalPortraitSize, optimalPortraitSize)));
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                // Passing the old controller lets Fresco reuse the recycled row's controller
                // instead of building from scratch.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(portrait.getController())
                        .setControllerListener(portrait.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                portrait.setController(controller);
                // Keyed by the view id so the position tag does not collide with the view's plain
                // tag; updating it on each bind keeps recycled rows pointing at their current
                // comment.
                portrait.setTag(portrait.getId(), position);
            } else {
                // Clears the image so a recycled row does not keep another user's portrait.
                portrait.setController(null);
            }

            // Rows without a user get no click listener, so iconClickListener never sees a comment
            // whose user is null.
            portrait.setOnClickListener(comment.user != null ? iconClickListener : null);

            if (comment.user != null && comment.user.getNickname() != null) {
                holder.nickname.setText(comment.user.getNickname());
            } else {
                holder.nickname.setText("");
            }

            if (comment.content != null) {
                if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
                    // Both the parent nickname and the content are HTML-encoded before
                    // Html.fromHtml, so only the font tag added here is treated as markup.
                    String orgContent = "回复 <font color='" + getResources().getColor(R.color.black_deep) + "' >" + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content);
                    holder.comment.setText(Html.fromHtml(orgContent));
                } else {
                    String orgContent = comment.content;

                    holder.comment.setText(orgContent);

                }
            } else {
                holder.comment.setText("");
            }
            if (comment.create_time != null) {
                // DateUtil.friendlyTime formats the raw create_time string; a null time shows an
                // empty date.
                holder.date.setText(DateUtil.friendlyTime(comment.create_time));
            } else {
                holder.date.setText("");
            }
            return convertView;
        }
    }

    /**
     * The parent comment a reply answers; writeToParcel and the Parcel constructor must keep the
     * same order of the seven strings or fields come back shifted.
     */
    public static class Parent implements Parcelable {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String nickname;
        public String gender;
        public String portrait;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        public Parent() {
        }

        protected Parent(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
        }

        public static final Parcelable.Creator<Parent> CREATOR = new Parcelable.Creator<Parent>() {
            @Override
            public Parent createFromParcel(Parcel source) {
                return new Parent(source);
            }

            @Override
            public Parent[] newArray(int size) {
                return new Parent[size];
            }
        };
    }

    /**
     * Fields default to empty strings, while parent_id and parent default to null, which getView
     * treats as a top-level comment. The user is written with writeSerializable, which is why
     * CommentUser implements Serializable.
     */
    public static class Comment implements Parcelable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;

        public Comment() {
        }

        protected Comment(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.content = in.readString();
            this.create_time = in.readString();
            // Reads must follow the exact order of writeToParcel: four strings, the serializable
            // user, parent_id, then the parcelable parent.
            this.user = (CommentUser) in.readSerializable();
            this.parent_id = in.readString();
            this.parent = in.readParcelable(Parent.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.content);
            dest.writeString(this.create_time);
            dest.writeSerializable(this.user);
            dest.writeString(this.parent_id);
            // A null parent is written as null and readParcelable returns null for it, so
            // top-level comments survive the round trip.
            dest.writeParcelable(this.parent, 0);
        }

        public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
            @Override
            public Comment createFromParcel(Parcel source) {
                return new Comment(source);
            }

            @Override
            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };
    }

    /**
     * Filled by Gson from the "user" object of each comment; its three string fields default to
     * empty strings.
     */
    public class CommentUser implements Serializable {
        String nickname = "";
        String gender = "";
        String portrait = "";

        public String getNickname() {
            return nickname;
        }

        public String getGender() {
            return gender;
        }

        public String getPortrait() {
            return portrait;
        }
    }
}
