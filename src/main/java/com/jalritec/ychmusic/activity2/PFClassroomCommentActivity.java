/*
 * Shows the paged comments of one classroom post and lets a logged-in user post a comment or reply
 * to someone else's. Pull-to-refresh and load-more both call loadComments. Its responses arrive in
 * onRequestSuccess, which fills the shared PagedList that CommentAdapter renders. Tapping another
 * user's row stores that comment's id in replyToId, and sendComment sends it as parentId. On
 * success the returned comment is inserted at the top and the activity result carries how many
 * comments were posted on this screen. The postId extra must be positive, or no list request is
 * made.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class PFClassroomCommentActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * Post whose comments are listed and commented on; it is 0 when the intent lacks the extra,
     * which makes loadComments do nothing.
     */
    private int postId = 0;

    private InputMethodManager inputMethodManager;

    private PFHeader header = null;

    /**
     * Backing store for the list: CommentAdapter, the row click handler and the portrait click all
     * index pager.items by row position.
     */
    private PagedList pager = null;

    private SrlListView listView = null;
    private CommentAdapter adapter = null;

    private EmojiEditText commentInput = null;

    private Button sendButton = null;

    private LinearLayout emptyView = null;

    /**
     * Id of the comment being replied to, or 0 for a top-level comment; set by tapping another
     * user's row and reset when the input is emptied.
     */
    private int replyToId = 0;

    private int replyHintLength = 0;

    private String replyHint = "";

    /**
     * Counts only comments posted successfully from this screen, not loaded ones; sent back to the
     * caller in the result extra.
     */
    private int commentCount = 0;

    /**
     * Recorded in beforeTextChanged so afterTextChanged can tell an edit that emptied the field
     * from an edit on a field that was already empty.
     */
    private boolean inputWasEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        this.postId = intent.getIntExtra("postId", 0);

        setContentView(R.layout.activity_comments);

        initViews();
        // initEvents runs after initViews, so inputMethodManager is set only then; hideSoftInput
        // depends on it being non-null.
        initEvents();

        SoftKeyboardHelper.initKeyboardHelper(this);
    }

    @Override
    protected void initViews() {
        pager = new PagedList();

        header = (PFHeader) findViewById(R.id.work_comment_header);
        header.setDefaultTitle("评论", "");
        header.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as an index into pager.items, matching
                // getCount.
                Comment comment = (Comment) pager.items.get(i);
                String nickName = "";
                if (comment.user != null && comment.user.getNickname() != null) {
                    nickName = comment.user.getNickname();
                }

                // Tapping one's own comment only focuses the input; any other user's comment
                // becomes the reply target. user_id and id must be numeric strings or
                // Integer.valueOf throws NumberFormatException.
                if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id)) {
                    replyToId = Integer.valueOf(comment.id);
                    replyHint = "回复 " + nickName + ": ";
                    replyHintLength = replyHint.length();
                    commentInput.setHint(replyHint);
                }

                commentInput.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput opens the keyboard for the input, so the tap leaves it ready
                // for typing.
                inputMethodManager.showSoftInput(commentInput, 0);
            }
        });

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
        listView.autoRefresh();

        commentInput = (EmojiEditText) findViewById(R.id.comment_message);
        commentInput.setHint("评论");
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                inputWasEmpty = charSequence.length() > 0 ? false : true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When the last character is deleted (text non-empty before, empty now), the reply
                // target and hint revert to a plain comment. For example, deleting "ab" down to ""
                // resets them, but an edit on an already-empty field keeps the target. The
                // setText("") in sendComment also triggers this reset.
                if (commentInput.getText().toString().length() <= 0 && !inputWasEmpty) {
                    replyHintLength = 0;
                    replyToId = 0;
                    commentInput.setHint("评论");
                }
            }
        });

        sendButton = (Button) findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of hideSoftInput is ignored; the comment is sent whether or not the
                // keyboard was hidden.
                hideSoftInput();
                sendComment();
            }
        });

        emptyView = (LinearLayout) findViewById(R.id.comment_emptyview);
    }


    /**
     * Gson target for both the list response and the post response; field names match the JSON
     * keys. getView shows a row as a reply only when parent_id and parent are both present and
     * parent.nickname is non-null.
     */
    public static class Comment {
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        public String parent_id;
        public Parent parent;
    }

    /**
     * User object nested in a comment; getView reads its portrait and nickname, and the portrait
     * click passes the nickname to the profile screen.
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

        ;
    }

    /**
     * Renders pager.items. The lookups in this file read pager.items by position rather than
     * calling getItem.
     */
    private class CommentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CommentAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return pager.items.size();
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
            CommentHolder holder;
            // A recycled row is reused only if it carries a CommentHolder tag; otherwise a new row
            // is inflated and its child views are cached in a holder.
            if (view != null && view.getTag() != null) {
                holder = (CommentHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.list_comment_item, null);

                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) view.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) view.findViewById(R.id.work_comment_content);
                holder.date = (TextView) view.findViewById(R.id.work_comment_date);

                view.setTag(holder);
            }

            Comment comment = (Comment) pager.items.get(i);

            InstrumentedDraweeView photo = holder.photo;
            if (comment.user != null) {
                // The portrait is requested as a square sized to the small photo dimension; for
                // example, a 40px dimension yields a 40x40 Size.
                int width = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                PFInterface.Size size = new PFInterface.Size(width, width);
                String url = PFInterface.imageAttachmentUrl(comment.user.getPortrait(), size);
                Uri uri = Uri.parse(url);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                // Passing the old controller lets a recycled drawee reuse it instead of building a
                // fresh one.
                photo.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true).build());
                // The row position is stored under the view's own id as the key, so
                // iconClickListener can find the comment behind a tapped portrait.
                photo.setTag(photo.getId(), i);
            } else {
                photo.setController(null);
            }
            // The click listener is attached only when a user exists, which is what lets
            // iconClickListener dereference comment.user.
            photo.setOnClickListener(comment.user != null ? iconClickListener : null);

            if (comment.user != null && comment.user.getNickname() != null) {
                holder.nickname.setText(comment.user.getNickname());
            } else {
                holder.nickname.setText("");
            }

            if (comment.content != null) {
                if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
                    // Nickname and content are both HTML-escaped before Html.fromHtml, so
                    // characters such as < or & in them show as text. The int value of the color
                    // resource is placed in the font tag.
                    holder.comment.setText(Html.fromHtml("回复 <font color='" + getResources().getColor(R.color.black_deep) + "' >" + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content)));
                } else {
                    String content = comment.content;
                    holder.comment.setText(content);
                }
            } else {
                holder.comment.setText("");
            }

            if (comment.create_time != null) {
                holder.date.setText(DateUtil.friendlyTime(comment.create_time));
            } else {
                holder.date.setText("");
            }

            return view;
        }

        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only portrait views carry the position tag, so clicks on views with any other id
                // are ignored.
                if (view.getId() == R.id.work_comment_portrait) {
                    Comment comment = (Comment) pager.items.get((Integer) (view.getTag(view.getId())));
                    // user_id must parse as an integer; the nickname is passed along to the
                    // profile screen.
                    startActivity(PersonalInfoActivity.buildIntent(PFClassroomCommentActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
                }
            }
        };
    }

    /**
     * Child views of one list row, cached as that row's tag.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }


    /**
     * Returns false without acting when the window's softInputMode equals SOFT_INPUT_STATE_HIDDEN.
     * It returns true only when the input method reports that it hid the keyboard for the focused
     * view.
     */
    private boolean hideSoftInput() {
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            return false;
        }

        if (getCurrentFocus() != null) {
            if (inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                return true;
            }
        }

        return false;
    }

    private void sendComment() {
        // When no user is logged in, the phone login screen opens and nothing is sent; the typed
        // text stays in the field.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }

        String input = commentInput.getText().toString();
        // Accepts 1 to 200 characters. Empty input and longer input show the same warning toast;
        // for example, 201 characters is rejected.
        if (!input.isEmpty() && input.length() <= 200) {
            // replyToId is copied before setText(""), because clearing the field fires the
            // TextWatcher, which resets replyToId to 0.
            int parentId = this.replyToId;
            commentInput.setText("");

            String url = PFInterface.classroomCommentUrl();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("postId", postId);
                jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
                // parentId is sent only for replies; a top-level comment omits the key.
                if (parentId > 0) {
                    jsonObject.put("parentId", parentId);
                }
                jsonObject.put("content", input);
            } catch (JSONException e) {
                e.printStackTrace();
                showCustomToast(getString(R.string.comment_failed));

                return;
            }
            String body = jsonObject.toString();

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, body, "", new RoboSpiceInterface() {

                @Override
                public void onRequestSuccess(RoboSpiceInstance instance, String response, String urlStr) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int errorcode = json.optInt("errorCode");
                        // optInt yields 0 when errorCode is absent, so a response without it is
                        // handled as success.
                        if (errorcode == 0) {
                            Gson gson = new Gson();
                            if (!json.isNull("comment")) {
                                Comment comment = gson.fromJson(json.optJSONObject("comment").toString(),
                                        new TypeToken<Comment>() {
                                        }.getType());
                                // The new comment goes to the top of the list; if the response has
                                // no comment object, the adapter is only re-notified.
                                pager.items.add(0, comment);
                            }
                            adapter.notifyDataSetChanged();

                            hideEmptyView();

                            showCustomToast(getString(R.string.comment_success));

                            // 评论数量+1，并作为结果返回
                            commentCount++;
                            // Each success overwrites the result, so the caller sees the total
                            // posted here; for example, two posts give 2.
                            Integer result = commentCount;
                            Intent data = new Intent();
                            data.putExtra("comment", result);
                            setResult(Activity.RESULT_OK, data);
                        } else {
                            showCustomToast(getString(R.string.comment_failed));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        showCustomToast(getString(R.string.comment_failed));
                    }
                }

                @Override
                public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                    showCustomToast(getString(R.string.comment_failed));
                }
            }));
        } else {
            showCustomToast(getString(R.string.comment_empty_warn));
        }
    }

    @Override
    protected void initEvents() {
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    /**
     * Requests the page after pager.pageIndex, using the pager's page size and firstLoadTime. The
     * response comes back to this activity's onRequestSuccess tagged freshRequestTag. Nothing is
     * requested when postId is 0 or negative.
     */
    private void loadComments(int postId) {
        if (postId > 0) {
            String url = PFInterface.classroomCommentsUrl(postId, pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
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
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String urlStr) {
        try {
            JSONObject json = new JSONObject(response);
            int errorcode = json.optInt("errorCode");
            if (errorcode == 0) {
                // Only responses tagged freshRequestTag change the list; any other tag falls
                // through to the indicator stops.
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    ArrayList<Comment> comments;

                    if (!json.isNull("comments")) {
                        comments = gson.fromJson(json.optJSONArray("comments").toString(),
                                new TypeToken<List<Comment>>() {
                                }.getType());

                        // A cached response fills the list only if it is empty and never touches
                        // paging. It then stops the indicators and returns, leaving page state to
                        // non-cached responses.
                        if (instance.isPreCache()) {
                            if (pager.isEmpty()) {
                                pager.items = comments;
                                adapter.notifyDataSetChanged();
                            }

                            listView.stopRefreshing();
                            listView.finishLoadMore();

                            return;
                        }

                        // When pageIndex is 0 the page replaces the list; any later page is
                        // appended.
                        if (pager.pageIndex == 0) {
                            pager.items = comments;
                        } else {
                            pager.items.addAll(comments);
                        }

                        // onPageLoaded runs only for non-empty pages, so an empty page leaves the
                        // pager unchanged and the next load-more asks for the same page number.
                        if (comments.size() > 0) {
                            pager.onPageLoaded(json.optLong("time"));
                        }
                    }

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

        // Reached after non-zero errorCode responses and JSON parse errors too, so the refresh and
        // load-more indicators stop in those cases.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // On network failure the loaded list is kept; the empty view shows only if nothing was
        // loaded before.
        if (pager.items.size() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }

        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * The comment being replied to, embedded in a reply; getView reads only its nickname.
     */
    public static class Parent {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String nickname;
        public String gender;
        public String portrait;
    }
}
