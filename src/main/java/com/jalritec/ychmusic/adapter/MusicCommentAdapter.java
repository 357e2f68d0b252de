/*
 * Renders comment rows through LayoutBaseAdapter, which supplies the list_music_comment_item
 * layout and calls bindItem with each CommentBean. bindItem fills the portrait, nickname, content
 * and relative time, and formats replies with the parent's nickname. Portrait taps go to whatever
 * MusicCommentListener is registered at click time.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.DateUtil;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.CommentBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class MusicCommentAdapter extends LayoutBaseAdapter<CommentBean> {

    public MusicCommentAdapter(Context context, List<CommentBean> datas) {
        super(context, datas, R.layout.list_music_comment_item);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, final CommentBean commentBean, int position) {
        InstrumentedDraweeView portraitView = (InstrumentedDraweeView) holder.findView(R.id.work_comment_portrait);
        TextView nicknameView = (TextView) holder.findView(R.id.work_comment_nickname);
        EmojiTextView contentView = (EmojiTextView) holder.findView(R.id.work_comment_content);
        TextView dateView = (TextView) holder.findView(R.id.work_comment_date);

        if (commentBean.user != null) {
            PFFrescoUtils.loadVectorFromAttachment(commentBean.user.getPortrait(), portraitView, getContext());
        }
        // The click handler is replaced on every bind, so a recycled row reports the comment it
        // currently shows. The nickname argument is null when the comment has no user.
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserPortraitClicked(Integer.valueOf(commentBean.user_id), commentBean.user != null ? commentBean.user.getNickname() : null);
                }
            }
        });

        if (commentBean.user != null && commentBean.user.getNickname() != null) {
            nicknameView.setText(commentBean.user.getNickname());
        }

        if (commentBean.content != null) {
            // A reply prefix needs parent_id, parent and the parent's nickname; if any of them is
            // missing, the raw content is shown. Both nickname and content are HTML-escaped before
            // Html.fromHtml, so markup typed by users appears as text and only the font tag styles
            // the nickname.
            if (commentBean.parent_id == null || commentBean.parent == null || commentBean.parent.nickname == null) {
                contentView.setText(commentBean.content);
            } else {
                contentView.setText(Html.fromHtml("回复 <font color='" + getContext().getResources().getColor(R.color.white) + "' >" + TextUtils.htmlEncode(commentBean.parent.nickname) + "</font> : " + TextUtils.htmlEncode(commentBean.content)));
            }
        }

        if (commentBean.create_time != null) {
            dateView.setText(DateUtil.friendlyTime(commentBean.create_time));
        }
    }

    /**
     * The listener is read when the portrait is clicked, so it can be set after binding; clicks do
     * nothing while it is null.
     */
    MusicCommentListener listener;

    public void setListener(MusicCommentListener musicCommentListener) {
        this.listener = musicCommentListener;
    }

    public interface MusicCommentListener {
        void onUserPortraitClicked(int user_id, String nickname);
    }
}
