/*
 * Shows the comment list for one song and lets the logged-in user post a comment or a reply. The
 * screen is opened with a song ID from createIntent. loadComments pages comments from the server,
 * and the replies land in onRequestSuccess or onRequestFailed, which fill commentData, the shared
 * list that CommentAdapter renders. Tapping a row sets replyToId, so the next post is sent with a
 * parentId, and a text watcher clears that reply state when the input is emptied. A successful
 * post is inserted at the top of the list without reloading it.
 */
package com.jalritec.ychmusic.activity;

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
import com.facebook.drawee.interfaces.DraweeController;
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
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFCommentsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface
{
    /**
     * Read from the intent extra in onCreate. A value of 0 means none was passed, and loadComments
     * then sends no request.
     */
    private int musicId = 0;                    //歌曲ID
    private PFHeader header = null;             //header
    /**
     * Shared by the adapter, the row click listener and both response paths. items is indexed
     * directly by list position, so it must stay in step with what getCount reports.
     */
    private PagedList<Comment> commentData = null;    //评论数据
    private SrlListView listView = null;                //列表
    private CommentAdapter adapter = null;              //适配器
    private EmojiEditText commentInput = null;          //评论输入框
    private Button sendButton = null;                   //发送按钮
    private LinearLayout emptyView = null;              //空列表显示
    /**
     * 0 means a plain comment, and any positive value is sent as parentId by sendComment.
     */
    private int replyToId = 0;                  //回复的评论ID
    private int replyPrefixLength = 0;          //回复时 前缀长度
    private String replyPrefix = "";            //回复时 前缀
    /**
     * Recorded before each edit and read after it, so the reply state is cleared only when the
     * input goes from non-empty to empty.
     */
    private boolean inputWasEmpty = false;      //修改前输入框是否为空

    private InputMethodManager inputMethodManager;  //软键盘


    /**
     * 实例化Intent
     *
     * @param context 上下文
     * @param musicId 音乐ID
     * @return Intent
     */
    public static Intent createIntent(Context context, int musicId)
    {
        Intent intent = new Intent();
        intent.setClass(context, PFCommentsActivity.class);
        // The key must match the one onCreate reads with getIntExtra.
        intent.putExtra("musicId", musicId);
        return intent;
    }

    /**
     * 获取上个页面传递的参数
     *
     * @param bundle bundle
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        musicId = getIntent().getIntExtra("musicId", 0);

        setContentView(R.layout.activity_comments);
        // initViews runs before initEvents, so inputMethodManager, which hideKeyboard needs, is
        // assigned after the views are wired but still before any click can arrive.
        initViews();
        initEvents();

        SoftKeyboardHelper.initKeyboardHelper(this);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews()
    {
        commentData = new PagedList<>();
        header = (PFHeader) findViewById(R.id.work_comment_header);
        header.setDefaultTitle(getString(R.string.comment_title), "");
        header.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position indexes commentData.items directly.
                Comment comment = commentData.items.get(position);
                String nickname = "";

                if (comment.user != null && comment.user.getNickname() != null)
                    nickname = comment.user.getNickname();

                // Tapping one's own comment sets no reply target, so any earlier target stays, but
                // the keyboard is still opened below. user_id is parsed to an int to compare it
                // with the logged-in ID.
                if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id))
                {
                    replyToId = Integer.valueOf(comment.id);
                    // The prefix goes only into the hint and never into the text, so the posted
                    // content carries no prefix. For nickname X the hint reads 回复 X: .
                    String prefix = "回复 " + nickname + ": ";

                    replyPrefix = prefix;
                    replyPrefixLength = prefix.length();
                    commentInput.setHint(prefix);
                }

                //强制弹出软键盘
                commentInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // showSoftInput opens the keyboard for the input even when it is already shown.
                imm.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The reset comes first so that the URL built in loadComments uses the reset
                // pageIndex and firstLoadTime.
                commentData.reset();
                loadComments(musicId);
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Load-more does not reset, so it asks for pageIndex + 1 and onRequestSuccess
                // appends the result.
                loadComments(musicId);
            }
        });
        // Starts the first load; its response arrives through onRequestSuccess.
        listView.autoRefresh();

        commentInput = (EmojiEditText) findViewById(R.id.comment_message);
        commentInput.setHint("评论");
        commentInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                inputWasEmpty = s.length() > 0 ? false : true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Fires on any change that leaves the input empty, including the setText("") in
                // sendComment, and puts the reply target and hint back to plain comment mode. A
                // change that was already empty before leaves them alone.
                if (commentInput.getText().toString().length() <= 0 && !inputWasEmpty)
                {
                    replyPrefixLength = 0;
                    replyToId = 0;
                    commentInput.setHint("评论");
                }
            }
        });

        sendButton = (Button) findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden before validation, so it closes even when the send is
                // refused.
                hideKeyboard();
                sendComment();
            }
        });

        emptyView = (LinearLayout) findViewById(R.id.comment_emptyview);
    }

    /**
     * 显示空白页
     */
    private void showEmptyView()
    {
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏空白页
     */
    private void hideEmptyView()
    {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 关闭键盘事件
     */
    private boolean hideKeyboard()
    {
        // Skips the call and returns false when the window's soft input mode is stateHidden or no
        // view has focus. Otherwise it returns what the input method manager reports.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
        {
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * 发表评论
     */
    private void sendComment()
    {
        //登录检测
        if (!AccountInfoManager.sharedManager().isUserLogined())
        {
            // When not logged in, opens the phone login screen and sends nothing. The typed text
            // stays in the box.
            startActivity(new Intent(PFCommentsActivity.this, PFPhoneLoginActivity.class));
            return;
        }

        String content = commentInput.getText().toString();

        //内容为空或超过200字
        if (content.isEmpty() || content.length() > 200)
        {
            showCustomToast(getString(R.string.comment_empty_warn));
            return;
        }
        // The reply ID is copied before the input is cleared, because setText("") fires the text
        // watcher, which resets replyToId to 0.
        int tmpReplyId = replyToId;

        commentInput.setText("");

        String url = PFInterface.musicCommentUrl();
        JSONObject root = new JSONObject();

        try
        {
            root.put("musicId", musicId);
            root.put("userId", AccountInfoManager.sharedManager().loginUserId());

            // parentId is sent only for replies; a plain comment omits it.
            if (tmpReplyId > 0)
                root.put("parentId", tmpReplyId);

            root.put("content", content);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            showCustomToast(getString(R.string.comment_failed));
            return;
        }
        String rootDataString = root.toString();

        // Uses its own callback rather than the activity's onRequestSuccess, so the list-loading
        // handler never sees this response.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, rootDataString, "", new RoboSpiceInterface()
        {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr)
            {
                try
                {
                    JSONObject comResult = new JSONObject(result);

                    if (comResult.optInt("errorCode") == 0)
                    {
                        Gson gson = new Gson();

                        // A success without a comment object still refreshes the list, hides the
                        // empty view and shows the success toast, but adds nothing.
                        if (!comResult.isNull("comment"))
                        {
                            Comment newComment = gson.fromJson(comResult.optJSONObject("comment").toString(), new TypeToken<Comment>()
                            {
                            }.getType());
                            // The new comment goes to index 0, so it shows at the top without a
                            // reload. Paging state is not touched.
                            commentData.items.add(0, newComment);
                        }

                        adapter.notifyDataSetChanged();

                        hideEmptyView();
                        showCustomToast(getString(R.string.comment_success));
                    }
                    else
                    {
                        showCustomToast(getString(R.string.comment_failed));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    showCustomToast(getString(R.string.comment_failed));
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, final String urlStr)
            {
                showCustomToast(getString(R.string.comment_failed));
            }
        }));
    }

    @Override
    protected void initEvents()
    {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 载入歌曲评论
     */
    private void loadComments(final int musicId)
    {
        // Nothing is sent for an ID of 0 or less.
        if (musicId > 0)
        {
            // Requests the page after pageIndex, using the list's page size and firstLoadTime.
            // After a reset, these are the reset values.
            String musicCommentUrl = PFInterface.musicCommentListUrl(musicId, commentData.pageIndex + 1, commentData.pageSize, commentData.firstLoadTime);
            // onRequestSuccess checks for the freshRequestTag tag before using the response.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFCommentsActivity.this, musicCommentUrl, 74, "freshRequestTag", 0, PFCommentsActivity.this));
        }
    }


    /**
     * 评论列表适配器
     */
    private class CommentAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public CommentAdapter()
        {
            this.mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount()
        {
            // The row count comes straight from commentData.items, so any change to items must be
            // followed by notifyDataSetChanged.
            return commentData.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CommentHolder holder;

            // Reuses the holder stored on a recycled row. Otherwise it inflates a new row and
            // caches its views in the tag.
            if (convertView != null && convertView.getTag() != null)
                holder = (CommentHolder) convertView.getTag();
            else
            {
                convertView = mInflater.inflate(R.layout.list_comment_item, null);

                holder = new CommentHolder();
                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
                holder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
                holder.date = (TextView) convertView.findViewById(R.id.work_comment_date);
                convertView.setTag(holder);
            }

            Comment comment = commentData.items.get(position);

            //头像
            InstrumentedDraweeView imageView = holder.photo;

            if (comment.user != null)
            {
                // The same pixel value is used for width and height, so the avatar is requested as
                // a square at the small photo size.
                int photoWH = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
                String PhotoUrl = comment.user.getPortrait();
                String imageUrl = PFInterface.imageAttachmentUrl(PhotoUrl, new PFInterface.Size(photoWH, photoWH));
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build();
                // Passing the old controller lets Fresco reuse it when the row is recycled.
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(imageView.getController()).setControllerListener(imageView.getListener()).setAutoPlayAnimations(true).build();
                imageView.setController(controller);
                // Stores the row position under the view's ID key for iconClickListener. The null
                // tag in the else branch stops a click from opening a profile for a comment that
                // has no user.
                imageView.setTag(imageView.getId(), position);
            }
            else
            {
                imageView.setController(null);
                imageView.setTag(imageView.getId(), null);
            }
            imageView.setOnClickListener(iconClickListener);

            //名字
            if (comment.user != null && comment.user.getNickname() != null)
                holder.nickname.setText(comment.user.getNickname());
            else
                holder.nickname.setText("");

            //评论
            if (comment.content != null)
            {
                // Shown as a reply only when parent_id, parent and the parent's nickname are all
                // present. Otherwise the content is shown as plain text.
                if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null)
                {
                    // The nickname and content are HTML-escaped before Html.fromHtml, so any
                    // markup typed by users shows as text and only the font tag is interpreted.
                    holder.comment.setText(Html.fromHtml("回复 <font color='" + getResources().getColor(R.color.black_deep) + "' >" + TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content)));
                }
                else
                {
                    String content = comment.content;
                    holder.comment.setText(content);
                }
            }
            else
                holder.comment.setText("");

            //时间
            if (comment.create_time != null)
                holder.date.setText(DateUtil.friendlyTime(comment.create_time));
            else
                holder.date.setText("");

            return convertView;
        }

        /**
         * 头像跳转
         */
        View.OnClickListener iconClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.work_comment_portrait)
                {
                    Object tag = v.getTag(v.getId());
                    if (tag == null)
                        return;
                    int pos = (Integer) tag;
                    Comment comm = commentData.items.get(pos);
                    // comm.user is non-null here because getView sets the tag only when the user
                    // exists. user_id is parsed to an int for the profile screen.
                    startActivity(PersonalInfoActivity.buildIntent(PFCommentsActivity.this, Integer.valueOf(comm.user_id), comm.user.getNickname()));
                }
            }
        };
    }

    class CommentHolder
    {
        InstrumentedDraweeView photo;
        TextView nickname;      //名字
        EmojiTextView comment;  //评论
        TextView date;          //日期
    }

    @Override
    public void onLeftClicked()
    {
        // The left header button closes the screen.
        finish();
    }


    @Override
    public void onRightClicked()
    {

    }

    /**
     * 评论列表请求返回
     *
     * @param instance
     * @param result
     * @param jsonKey
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr)
    {
        // Uses a response only when errorCode is 0 and the tag is freshRequestTag. Any other
        // response, including bad JSON, leaves the list unchanged but still reaches the calls
        // below that stop the refresh and load-more indicators.
        try
        {
            JSONObject root = new JSONObject(result);

            if (root.optInt("errorCode") == 0 && instance.getTag().equalsIgnoreCase("freshRequestTag"))
            {
                Gson gson = new Gson();

                if (!root.isNull("comments"))
                {
                    ArrayList<Comment> playListCommentsTmp = gson.fromJson(root.optJSONArray("comments").toString(), new TypeToken<List<Comment>>()
                    {
                    }.getType());

                    // A pre-cached response fills the list only while it is still empty, and it
                    // returns before onPageLoaded, so it never counts as a loaded page.
                    if (instance.isPreCache())
                    {
                        if (commentData.isEmpty())
                        {
                            commentData.items = playListCommentsTmp;
                            adapter.notifyDataSetChanged();
                        }

                        listView.stopRefreshing();
                        listView.finishLoadMore();
                        return;
                    }

                    // A page index of 0 means nothing has loaded since the last reset, so this
                    // page replaces the list; later pages are appended.
                    if (commentData.pageIndex == 0)
                    {
                        commentData.items = playListCommentsTmp;
                    }
                    else
                    {
                        commentData.items.addAll(playListCommentsTmp);
                    }

                    // An empty page does not advance paging. For example, with pageIndex 2, an
                    // empty reply leaves it at 2, so the next load-more asks for page 3 again. The
                    // response time goes to onPageLoaded.
                    if (playListCommentsTmp.size() > 0)
                    {

                        commentData.onPageLoaded(root.optLong("time"));
                    }
                }
                adapter.notifyDataSetChanged();

                // The empty view follows the list size after every used list response, including
                // one that added nothing.
                if (commentData.items.size() == 0)
                    showEmptyView();
                else
                    hideEmptyView();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, final String urlStr)
    {
        {
            // A failed load keeps whatever is already listed; the empty view shows only when the
            // list has no items.
            if (commentData.items.size() == 0)
                showEmptyView();
            else
                hideEmptyView();
            listView.stopRefreshing();
            listView.finishLoadMore();
        }
    }

    /**
     * 类说明：评论结构
     */
    public class Comment implements Serializable
    {
        /**
         * Field names match the server's JSON keys because Gson maps them by name. getView still
         * null-checks each field before using it.
         */
        public String id = "";
        public String user_id = "";
        public String content = "";
        public String create_time = "";
        public CommentUser user = null;
        /**
         * Set for replies; parent carries the replied-to user's data, of which only the nickname
         * is shown.
         */
        public String parent_id;
        public Parent parent;
    }

    public class Parent
    {
        public String id;
        public String user_id;
        public String content;
        public String create_time;
        public String gender;
        public String portrait;
        public String nickname;
    }

    /**
     * 类说明：评论用户数据
     */
    public class CommentUser implements Serializable
    {
        /**
         * Filled by Gson from the comment's user object and read through the getters below.
         */
        String nickname = "";
        String gender = "";
        String portrait = "";

        public String getNickname()
        {
            return nickname;
        }

        public String getGender()
        {
            return gender;
        }

        public String getPortrait()
        {
            return portrait;
        }
    }
}
