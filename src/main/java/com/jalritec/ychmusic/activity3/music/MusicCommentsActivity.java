/*
 * Shows the comments on one music item, whose id comes from the intent extra "musicId" and is 0 if
 * absent, in a window pinned to the bottom of the screen. MusicCommentPresenter supplies pages
 * through pull-to-refresh and load-more, and posts new comments or replies from the input.
 * parentId names the comment being replied to, 0 for a top-level comment. Tapping another user's
 * comment sets it and the hint, and emptying a non-empty input resets both. The presenter is
 * created before initEvents, whose autoRefresh calls it, and its requests are cancelled in
 * onDestroy.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.model.CommentBean;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.MusicCommentAdapter;
import com.jalritec.ychmusic.presenter.MusicCommentPresenter;

import java.util.List;

public class MusicCommentsActivity extends BaseActivity<MusicCommentPresenter> implements CommentView, MusicCommentAdapter.MusicCommentListener {

    private SrlListView listView;
    private LinearLayout emptyView;
    private MusicCommentAdapter commentAdapter;
    private int musicId;
    private Button sendButton;
    private EmojiEditText messageInput;
    private InputMethodManager inputMethodManager;
    /**
     * Whether the text was empty just before the current edit; afterTextChanged compares it with
     * the new text.
     */
    private boolean isInputEmpty;
    /**
     * Sent with each post; 0 marks a top-level comment.
     */
    private int parentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_comments);
        musicId = getIntent().getIntExtra("musicId", 0);
        presenter = new MusicCommentPresenter(this, musicId);
        initViews();
        initEvents();
        getWindow().setGravity(Gravity.BOTTOM);
    }


    @Override
    protected void initViews() {
        listView = (SrlListView) findViewById(R.id.lv_content);
        commentAdapter = new MusicCommentAdapter(this,null);
        commentAdapter.setListener(this);
        listView.setAdapter(commentAdapter);
        messageInput = (EmojiEditText) findViewById(R.id.comment_message);
        messageInput.setHint("评论");
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("MusicCommentsActivity", "beforeTextChanged " + s);
                if (s.length() <= 0) {
                    isInputEmpty = true;
                } else {
                    isInputEmpty = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("MusicCommentsActivity", "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {


                // Fires only when text goes from non-empty to empty, e.g. deleting the last
                // character or the clear after sending, which drops the reply target and restores
                // the hint.
                if (messageInput.getText().toString().length() <= 0 && !isInputEmpty) {
                    parentId = 0;
                    messageInput.setHint("评论");
                }
                Log.i("MusicCommentsActivity", "afterTextChanged str = " + messageInput.getText().toString() + ", parentId = " + parentId);
            }
        });
        sendButton = (Button) findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                sendComment();
            }
        });
        emptyView = (LinearLayout) findViewById(R.id.comment_emptyview);
    }

    private boolean hideKeyboard() {
        // The && chain returns false without calling the input manager when the soft input mode is
        // STATE_HIDDEN or nothing has focus.
        return getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null && inputMethodManager
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendComment() {
        // Guests go to the login screen and keep their typed text.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this,
                    PFPhoneLoginActivity.class);
            startActivity(intent);
            return;
        }
        String message = messageInput.getText().toString();
        // Accepts 1 to 200 characters; both empty and over-long text get the same warning.
        if (message.isEmpty() || message.length() > 200) {
            showCustomToast(getString(R.string.comment_empty_warn));
        } else {
            presenter.postComment(message,parentId);
            // Clearing runs the watcher, which resets parentId to 0 for the next comment.
            messageInput.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        presenter.cancelAll();
        super.onDestroy();
    }

    @Override
    protected void initEvents() {

        // hideKeyboard and the item click use this manager, so it must be set before the send
        // button or the list can be tapped.
        inputMethodManager = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's comment supplies the reply target and the nickname for the
                // hint.
                CommentBean comment = (CommentBean) parent.getItemAtPosition(position);
                String replyTo = "";
                if (comment.user != null && comment.user.getNickname() != null) {
                    replyTo = comment.user.getNickname();
                }
                // Tapping your own comment leaves the previous parentId and hint unchanged, but
                // still focuses the input and shows the keyboard.
                if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id).intValue()) {
                    // Later posts reply to this comment until the input is emptied or another
                    // comment is tapped.
                    parentId = Integer.valueOf(comment.id);
                    String hoff = "回复 " + replyTo + ": ";
                    messageInput.setHint(hoff);
                }
                messageInput.requestFocus();
                inputMethodManager.showSoftInput(messageInput, 0);
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                presenter.refresh();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                presenter.loadMore();
            }
        });
        // Starts the first page load once all listeners are set.
        listView.autoRefresh();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showCommentList(List<CommentBean> commentBeans) {
        // Both indicators stop whatever the result; a null list keeps the comments already shown.
        listView.stopRefreshing();
        listView.finishLoadMore();
        if (commentBeans != null) {
            commentAdapter.setData(commentBeans);
        }
    }

    @Override
    public void hideLoading() {
        // Shows the empty view; showLoading hides it again.
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onUserPortraitClicked(int userId, String nickName) {
        startActivity(PersonalInfoActivity.buildIntent(MusicCommentsActivity.this,userId,nickName));
    }
}
