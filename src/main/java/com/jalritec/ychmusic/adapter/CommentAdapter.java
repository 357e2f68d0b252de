/*
 * Binds a comment list where each CommentBean's type picks its row: types 10 and 11 render a
 * section title, and any other type renders a full comment row. bindViewType maps an adapter
 * position to a data index by skipping the optional header, and bindComment reuses it to choose
 * which views to fill. Comment rows show the author's portrait, nickname, friendly time and text.
 * Replies also show the quoted parent comment, and tapping the portrait opens the author's
 * profile.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.CommentBean;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.List;

public class CommentAdapter extends RecyclerHeaderFooterAdapter {

    private List<CommentBean> comments;

    public CommentAdapter(Context context, List comments) {
        super(context, comments);
        this.comments = comments;
    }


    // View types 10 and 11 are the "teacher comments" and "all comments" section titles
    @Override
    public int getItemLayoutId(int viewType) {
        if (viewType!=10&&viewType!=11){
            return R.layout.list_item_music_comment;
        }else return R.layout.list_item_music_teacher_comment_title;
    }

    @Override
    protected int bindViewType(int position) {
        // When mShowHeader is set, position 0 is the header, so the data index is position minus
        // one; the header position itself (-1) is clamped to index 0, e.g. position 0 with a
        // header reads mData.get(0).
        int p = mShowHeader ? position - 1 : position;
        p = p >= 0 ? p : 0;
        CommentBean commentBean = (CommentBean) mData.get(p);
        return commentBean.type;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, Object object) {
        bindComment(holder,position, (CommentBean) object);
    }

    public void bindComment(BaseViewHolder converter, int position, final CommentBean comment){
        int viewtype=bindViewType(position);
        if(viewtype!=10&&viewtype!=11){
            InstrumentedDraweeView user_portrait=(InstrumentedDraweeView) converter.getViewById(R.id.user_portrait);
            EmojiTextView nickname=(EmojiTextView)converter.getViewById(R.id.nickname);
            TextView time=converter.getTextView(R.id.time);
            EmojiTextView comment_content=(EmojiTextView)converter.getViewById(R.id.comment_content);
            // The user's portrait field is parsed as an integer attachment id.
            DraweeLoader.loadImage(PFInterface.attachmentDownloadUrlWithNoSize(Integer.valueOf(comment.user.getPortrait())), user_portrait);
            nickname.setText(comment.user.getNickname());
            time.setText(DateUtil.friendlyTime(comment.create_time));
            comment_content.setText(comment.content);
            if (comment.parent!=null){
                // The three user-supplied strings are HTML-encoded before going into
                // Html.fromHtml, so only the font tag is markup; a reply renders as its own text
                // followed by " ||nickname: parent text" in the black_light colour.
                comment_content.setText(Html.fromHtml(
                        TextUtils.htmlEncode(String.valueOf(comment.content))
                                +"<font color='"+mContext.getResources().getColor(R.color.black_light)+"' > ||"+ TextUtils.htmlEncode(String.valueOf(comment.parent.nickname))+": "+ TextUtils.htmlEncode(String.valueOf(comment.parent.content)) +"</font>"));
            }
            user_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent= PersonalInfoActivity.buildIntent(
                            mContext,Integer.valueOf(comment.user_id),comment.user.getNickname());
                    // Needed so startActivity works when mContext is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });

        }else {
            TextView tv_title=converter.getTextView(R.id.title);
            // The divider is set visible on every title bind.
            converter.findView(R.id.divide).setVisibility(View.VISIBLE);
            tv_title.setText(viewtype==10?"老师评论":"全部评论");

        }

    }
}
