/*
 * Lists the comments of one weike post and lets the user post a comment or a reply. The intent
 * supplies the post id, an optional list of preloaded comments that fill the PagedList before any
 * network reply, and an optional click index. Pull-to-refresh resets the pager and load-more
 * requests the next page. Both paths go through onRequestSuccess, which replaces or appends items
 * and advances the pager, while a pre-cache reply only fills a list that is still empty. Tapping
 * another user's comment sets parentId and a reply hint, so the next send is posted as a reply.
 * Clearing the input falls back to a top-level comment. A successful send puts the returned
 * comment at the top and sets a result holding the number of comments sent in this session.
 */
package com.jalritec.ychmusic.activity2.classroom;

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
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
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

public class PFWeikeCommentActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface {
    /**
     * Comes from the "postId" extra with a default of 0, and loadComments requests nothing unless
     * it is positive.
     */
    private int postId = 0;
    private PFHeader header = null;
    /**
     * Holds the items the adapter shows. The network handlers may replace the items list as a
     * whole or append to it, and both the click handler and the adapter index it by list position.
     */
    private PagedList<Comment> pager = null;

    private SrlListView listView = null;
    private CommentAdapter adapter = null;
    private EmojiEditText messageEdit = null;
    private Button sendButton = null;
    private LinearLayout emptyView = null;

    /**
     * 0 means a top-level comment. A positive value is the id of the comment being answered and is
     * sent as "parentId".
     */
    private int parentId = 0;
    private int hintLength = 0;
    private String hintText = "";
    /**
     * Counts only comments successfully sent from this activity instance, and is returned to the
     * caller in the "comment" result extra.
     */
    private int commentCount = 0;
    /**
     * Set in beforeTextChanged so that afterTextChanged can tell a change from non-empty to empty
     * apart from an edit of an already empty field.
     */
    private boolean wasEmpty = false;

    /**
     * Assigned in initEvents, which runs after initViews, and read by hideSoftInput when the send
     * button is pressed.
     */
    private InputMethodManager inputMethodManager;

    public static Intent createIntent(Context context, int postId,
                                      ArrayList<Comment> comments) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeCommentActivity.class);
        intent.putExtra("postId", postId);
        intent.putParcelableArrayListExtra("COMMENTS", comments);
        return intent;
    }

    /**
     * Defaults to -1 when the shorter createIntent overload is used.
     */
    private int clickIndex = -1;

    public static Intent createIntent(Context context, int postId,
                                      ArrayList<Comment> comments, int clickIndex) {
        Intent intent = new Intent();
        intent.setClass(context, PFWeikeCommentActivity.class);
        intent.putExtra("postId", postId);
        intent.putParcelableArrayListExtra("COMMENTS", comments);
        intent.putExtra("clickIndex", clickIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new PagedList<>();
        Intent intent = getIntent();
        postId = intent.getIntExtra("postId", 0);
        clickIndex = intent.getIntExtra("clickIndex", -1);
        // The items list is replaced only when the extra is present; otherwise the pager keeps the
        // list it was created with.
        if(intent.hasExtra("COMMENTS")) {
            pager.items = intent.getParcelableArrayListExtra("COMMENTS");
        }
        // The layout must be set before initViews, because initViews looks up every view in it.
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
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list position indexes pager.items directly, and a null user or nickname
                // gives an empty name in the hint.
                Comment comment = pager.items.get(position);
                String nickname = "";
                if (comment.user != null && comment.user.getNickname() != null) {
                    nickname = comment.user.getNickname();
                }
                // Only comments by someone else become a reply target, and user_id must parse as
                // an integer. Tapping one's own comment keeps the current parentId and hint and
                // only focuses the input.
                if (AccountInfoManager.sharedManager().loginUserId() != Integer
                        .valueOf(comment.user_id)) {
                    parentId = Integer.valueOf(comment.id);
                    String hint = "回复 " + nickname + ": ";
                    hintText = hint;
                    hintLength = hint.length();
                    messageEdit.setHint(hint);
                }
                messageEdit.requestFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(messageEdit, 0);

            }
        });

        // Resetting first makes the refresh start again from the pager's initial page state
        // instead of continuing after the last loaded page.
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.reset();
                loadComments(postId);
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments(postId);
            }
        });
        // Starts the list's refresh as soon as the screen opens.
        listView.autoRefresh();

        // The item click listener above dereferences messageEdit only when a row is tapped, which
        // happens after this assignment.
        messageEdit = (EmojiEditText) findViewById(R.id.comment_message);
        messageEdit.setHint("留言");
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                wasEmpty = s.length() > 0 ? false : true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Resets the reply target when the user deletes all the text. Example: the hint
                // reads a reply, the user types "hi" and then deletes both characters. Before the
                // last deletion the length is 1, so wasEmpty is false, and afterwards the length
                // is 0, so parentId and hintLength go back to 0.
                if (messageEdit.getText().toString().length() <= 0
                        && !wasEmpty) {
                    hintLength = 0;
                    parentId = 0;
                    messageEdit.setHint("评论");
                }
            }
        });
        sendButton = (Button) findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the send, and that happens whether or not the
                // content passes validation.
                hideSoftInput();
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

    private boolean hideSoftInput() {
        boolean result = false;
        // Hides the keyboard only when the window's soft input mode is not the hidden state and
        // some view has focus. The result is whether the input method reported hiding it.
        if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                && (getCurrentFocus() != null))
            result = inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        return result;
    }

    private void sendComment() {
        // A user who is not logged in is sent to phone login, the typed text stays in place and
        // nothing is posted.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this,
                    PFPhoneLoginActivity.class);
            startActivity(intent);
        } else {
            String content = messageEdit.getText().toString();
            // Empty text and text over 200 characters get the same warning, while exactly 200
            // characters is accepted.
            if (content.isEmpty() || content.length() > 200) {
                showCustomToast(getString(R.string.comment_empty_warn));
            } else {
                // The reply target is copied before the text is cleared. setText("") on non-empty
                // text fires the TextWatcher, which sets parentId back to 0.
                int parenId = parentId;

                messageEdit.setText("");
                String url = PFInterface.weikeCommentUrl();
                JSONObject json = new JSONObject();
                try {
                    json.put("weikeId", postId);
                    json.put("userId", AccountInfoManager.sharedManager().loginUserId());
                    // "parentId" is added only for replies, so a top-level comment omits the key.
                    if (parenId > 0) {
                        json.put("parentId", parenId);
                    }
                    json.put("content", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                    return;
                }
                String bodyStr = json.toString();

                // Uses its own callback instead of the activity's onRequestSuccess, so the post
                // reply is never parsed as a page of comments.
                RoboSpiceInstance instance = RoboSpiceManager
                        .getInstance()
                        .startPostRequest(PFWeikeCommentActivity.this, url,
                                bodyStr, "", new RoboSpiceInterface() {
                                    @Override
                                    public void onRequestSuccess(
                                            RoboSpiceInstance instance,
                                            String response,
                                            String urlStr) {
                                        try {
                                            JSONObject json = new JSONObject(
                                                    response);
                                            if (json.optInt("errorCode") == 0) {
                                                Gson gson = new Gson();
                                                if(!json.isNull("comment")) {
                                                    Comment comment = gson.fromJson(json.optJSONObject("comment").toString(), new TypeToken<Comment>() {
                                                    }.getType());
                                                    // The new comment goes in at index 0, so it shows at
                                                    // the top of the list.
                                                    pager.items.add(0, comment);
                                                }
                                                adapter.notifyDataSetChanged();
                                                hideEmptyView();
                                                showCustomToast(getString(R.string.comment_success));
                                                // The result is set again after each success, so the
                                                // caller receives the running total. For example,
                                                // two successful sends return 2.
                                                commentCount += 1;
                                                Integer count = commentCount;
                                                Intent intent = new Intent();
                                                intent.putExtra("comment", count);
                                                setResult(RESULT_OK, intent);
                                            } else {
                                                showCustomToast(getString(R.string.comment_failed));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            showCustomToast(getString(R.string.comment_failed));
                                        }

                                    }

                                    @Override
                                    public void onRequestFailed(
                                            RoboSpiceInstance instance,
                                            String urlStr) {
                                        showCustomToast(getString(R.string.comment_failed));
                                    }
                                });
                putNetworkTask(instance);
            }
        }
    }

    @Override
    protected void initEvents() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void loadComments(int postId) {
        if (postId > 0) {
            // Asks for page pageIndex + 1 with the pager's page size and first-load time, so a
            // fresh pager with pageIndex 0 requests page 1.
            String url = PFInterface.weikeCommentsUrl(postId, pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this,
                    url, 74, "freshRequestTag", 0, this);
            putNetworkTask(instance);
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
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String urlStr) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("errorCode") == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if(!json.isNull("comments")) {
                        ArrayList<Comment> cs = gson.fromJson(json.optJSONArray("comments").toString(), new TypeToken<List<Comment>>() {
                        }.getType());
                        // A pre-cache reply only fills an empty list, then stops the indicators
                        // and returns without touching the pager or the empty view. Paging
                        // advances only from the network reply.
                        if (instance.isPreCache()) {
                            if(pager.isEmpty()){
                                pager.items = cs;
                                adapter.notifyDataSetChanged();
                            }

                            listView.stopRefreshing();
                            listView.finishLoadMore();
                            return;
                        } else {
                            // Page 0 replaces the list (a refresh), and any later page is
                            // appended. For example, with pageIndex 2 the third page is added
                            // after the existing items.
                            if (pager.pageIndex == 0) {
                                pager.items = cs;
                            } else {
                                pager.items.addAll(cs);
                            }
                            // The pager advances only on a non-empty page, using the server "time"
                            // value (0 from optLong when it is absent). An empty page leaves the
                            // index unchanged.
                            if (cs.size() > 0)
                                pager.onPageLoaded(json.optLong("time"));
                        }
                    }
                    // The empty view follows the item count after every parsed reply, including a
                    // reply with no "comments" key.
                    adapter.notifyDataSetChanged();
                    if (pager.items.size() == 0) {
                        showEmptyView();
                    } else {
                        hideEmptyView();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The refresh and load-more indicators are stopped after a normal reply, an error code and
        // a JSON parse error alike.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // A failure keeps the current items and only shows the empty view when there are none.
        if (pager.items.size() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * The Parcel constructor reads the fields in exactly the order writeToParcel writes them.
     * Changing one side without the other would shift every later field.
     */
    public static class Comment implements Parcelable {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(user_id);
            dest.writeString(content);
            dest.writeString(create_time);
            // user is written with writeSerializable, and the Parcel constructor reads it back
            // with readSerializable and casts it to CommentUser.
            dest.writeSerializable(user);
            dest.writeString(parent_id);
            // parent is written as a nested Parcelable and read back with Parent's class loader.
            dest.writeParcelable(parent, 0);

        }

        public Comment() {

        }

        protected Comment(Parcel in) {
            id = in.readString();
            user_id = in.readString();
            content = in.readString();
            create_time = in.readString();
            user = (CommentUser) in.readSerializable();
            parent_id = in.readString();
            parent = in.readParcelable(Parent.class.getClassLoader());
        }

        public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
            public Comment createFromParcel(Parcel source) {
                return new Comment(source);
            }

            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };
    }

    /**
     * The comment being answered. The adapter uses its nickname to render the "reply to" prefix.
     */
    public static class Parent implements Parcelable {

        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String nickname;
        public String gender;
        public String portrait;

        public Parent() {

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
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
        }

        /**
         * Reads the seven strings in the same order writeToParcel writes them.
         */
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
            public Parent createFromParcel(Parcel source) {
                return new Parent(source);
            }

            public Parent[] newArray(int size) {
                return new Parent[size];
            }
        };
    }

    /**
     * Filled by Gson from each comment's "user" object, and its getters feed the adapter's
     * nickname and portrait.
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

    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }

    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        /**
         * Each portrait carries its row position as a tag keyed by the view's id. This listener
         * reads the position back, looks up the comment and opens that user's profile, so user_id
         * must parse as an integer.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.work_comment_portrait) {
                    Comment comment = pager.items.get((Integer) v.getTag(v.getId()));
                    String nickname = comment.user != null ? comment.user.getNickname() : "";
                    startActivity(PersonalInfoActivity.buildIntent(PFWeikeCommentActivity.this, Integer.valueOf(comment.user_id), nickname));
                }
            }
        };

        @Override
        public int getCount() {
            return pager.items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up through pager.items by position, not through getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentHolder holder;
            // A recycled row is reused only when it already carries a holder tag; otherwise a new
            // row is inflated and its views are cached in a holder.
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
            Comment comment = pager.items.get(position);
            InstrumentedDraweeView photo = holder.photo;
            // The portrait is requested as a square at the small photo dimension. Passing the old
            // controller lets Fresco reuse it, and a comment without a user clears the image.
            if(comment.user != null) {
                String url = comment.user.getPortrait();
                int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(url, new PFInterface.Size(size, size)))).build();

                photo.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true).build());
            } else {
                photo.setController(null);
            }
            // The position tag is rewritten on every bind, so a recycled row's click points at the
            // comment now shown in that row.
            photo.setTag(photo.getId(), position);
            photo.setOnClickListener(iconClickListener);

            if(comment.user != null && comment.user.getNickname() != null) {
                String nickname = comment.user.getNickname();
                holder.nickname.setText(nickname);
            } else {
                holder.nickname.setText("");
            }
            if (comment.content != null) {
                // A reply shows the parent's nickname in the black_deep color, followed by the
                // content. Both are HTML-encoded, so markup typed by users is shown as text and
                // not parsed by Html.fromHtml.
                if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
                    String content = "回复 " + "<font color='"
                            + getResources().getColor(
                            R.color.black_deep) + "' >"
                            + TextUtils.htmlEncode(comment.parent.nickname) + "</font>" + " : "
                            + TextUtils.htmlEncode(comment.content);
                    holder.comment.setText(Html.fromHtml(content));
                } else {
                    String content = comment.content;
                    holder.comment.setText(content);
                }
            }
            // DateUtil.friendlyTime formats the create_time string for display.
            if (comment.create_time != null) {
                holder.date.setText(DateUtil.friendlyTime(comment.create_time));
            }
            return convertView;
        }
    }
}
