/*
 * List adapter that renders each CommentBean as one line of text: the commenter's nickname, then "
 * 回复 " and the parent nickname when it replies to someone, then a full-width colon and the
 * content. Both names are coloured black_deep, and the holder is kept as the row view's tag.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.CommentBean;
import com.jalritec.ychmusic.R;

import java.util.List;

public class DynamicCommentAdapter extends BaseAdapter {
    private Context context;
    private List<CommentBean> comments;

    public DynamicCommentAdapter(Context context, List<CommentBean> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The ViewHolder constructor stores itself as the tag, which the else branch reads back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dynamic_comment, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(comments.get(position));
        return convertView;
    }

    private class ViewHolder {
        /**
         * 评论的文字
         */
        private EmojiTextView tvContent;

        private ViewHolder(View itemView) {
            tvContent = (EmojiTextView) itemView.findViewById(R.id.tv_content);
            itemView.setTag(this);
        }

        private void bindData(CommentBean bean) {
            // Clearing first is required because the appends below would add to a recycled row's
            // previous comment.
            tvContent.setText("");
            SpannableString userName = new SpannableString(bean.user.getNickname());
            // The span covers the whole name and is exclusive at both ends, so text appended after
            // it is not coloured.
            userName.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_deep)), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContent.append(userName);
            // The reply part appears only when a parent exists with a non-empty nickname, e.g. "A
            // 回复 B：hi"; otherwise the line is "A：hi".
            if (bean.parent != null && !TextUtils.isEmpty(bean.parent.nickname)) {
                tvContent.append(" 回复 ");
                SpannableString replyName = new SpannableString(bean.parent.nickname);
                replyName.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.black_deep)), 0, replyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvContent.append(replyName);
            }
            // A null content prints as "null" through String.format.
            tvContent.append(String.format("：%s", bean.content));
        }
    }
}
