/*
 * A second list layout for QuestionBean rows, showing relative time, title, a status label, and
 * the avatar and nickname of one party. Rows are recycled through a ViewHolder in the view's tag.
 * The constructor's questionType chooses whether the addressed user or the asker is shown.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.question.PFQuestionStatus;

import java.util.List;

public class QuestionInfoAdapterV2 extends BaseAdapter {

    private Context context;
    private List<QuestionBean> questions;
    /**
     * Values 235 and 234 select to_user; any other value selects user.
     */
    private int questionType;

    public QuestionInfoAdapterV2(Context context, List<QuestionBean> questions, int questionType) {
        this.context = context;
        this.questions = questions;
        this.questionType = questionType;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_question_info_v2, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(questions.get(position));
        return convertView;
    }

    private class ViewHolder {
        private TextView tvTime;
        private TextView tvTitle;
        private SimpleDraweeView dvAvatar;
        private TextView tvState;
        private TextView tvName;

        private ViewHolder(View view) {
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            dvAvatar = (SimpleDraweeView) view.findViewById(R.id.dv_avatar);
            tvState = (TextView) view.findViewById(R.id.tv_state);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(this);
        }

        private void bindData(QuestionBean bean) {
            tvTime.setText(DateUtil.friendlyTime(bean.create_time));
            tvTitle.setText(bean.title);
            // The raw status string is passed to PFQuestionStatus.valueOf, and the label shown is
            // that result's toString.
            tvState.setText(PFQuestionStatus.valueOf(bean.status).toString());

            // Values 235 and 234 both show to_user's nickname and portrait; only the else branch
            // uses user.
            if (questionType == 235) {
                tvName.setText(bean.to_user.nickname);
                // The portrait number becomes an attachment URL with size=100x appended, and the
                // decode is capped at 100x100.
                DraweeLoader.loadImage(String.format("%s%s",
                                PFInterface.imageAttachmentUrl(String.valueOf(bean.to_user.portrait)),
                                "&size=100x"),
                        dvAvatar,
                        new ResizeOptions(100, 100));
            } else if (questionType == 234) {
                tvName.setText(bean.to_user.nickname);
                DraweeLoader.loadImage(String.format("%s%s",
                                PFInterface.imageAttachmentUrl(String.valueOf(bean.to_user.portrait)),
                                "&size=100x"),
                        dvAvatar,
                        new ResizeOptions(100, 100));

            } else {
                tvName.setText(bean.user.nickname);
                DraweeLoader.loadImage(String.format("%s%s",
                                PFInterface.imageAttachmentUrl(String.valueOf(bean.user.portrait)),
                                "&size=100x"),
                        dvAvatar,
                        new ResizeOptions(100, 100));
            }
        }
    }
}
