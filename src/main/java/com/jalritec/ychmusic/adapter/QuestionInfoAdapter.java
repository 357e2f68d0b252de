/*
 * Lists QuestionBean rows with a cover, title, names, status and price, through a ViewHolder kept
 * in the view's tag. The questionType given at construction stays fixed for the adapter's life. It
 * decides which user and which text each row shows.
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
import com.jalritec.model.question.QuestionBean;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class QuestionInfoAdapter extends BaseAdapter {

    private Context context;
    private List<QuestionBean> questions;
    /**
     * This value is compared with 235 and 234 in bindData; any other value uses the asker branch.
     */
    private int questionType;

    public QuestionInfoAdapter(Context context, List<QuestionBean> questions, int questionType) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_question_info, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(questions.get(position));
        return convertView;
    }

    private class ViewHolder {
        private SimpleDraweeView dvCover;
        private TextView tvTitle;
        private TextView tvName;
        private TextView tvPrice;
        private TextView tvTime;

        private ViewHolder(View view) {
            dvCover = (SimpleDraweeView) view.findViewById(R.id.dv_cover);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvPrice = (TextView) view.findViewById(R.id.tv_price);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            view.setTag(this);
        }

        private void bindData(QuestionBean bean) {
            DraweeLoader.loadImage(String.format("%s%s",
                            "",
                            "&size=600x"),
                    dvCover,
                    new ResizeOptions(600, 600));
            tvTitle.setText(bean.title);
            // Value 235 hides the name view and puts the to_user nickname in the time view. Value
            // 234 shows the status in the time view and the to_user nickname in the name view. Any
            // other value shows the status and the asker's nickname. The 235 and 234 branches need
            // to_user to be present; the last branch needs user.
            if (questionType == 235) {
                tvName.setVisibility(View.GONE);
                tvTime.setText(String.format("回答：%s", bean.to_user.nickname));
            } else if (questionType == 234) {
                tvTime.setText(bean.status);
                // Visibility is set in each branch because a recycled row may come from a bind
                // that hid the name view.
                tvName.setVisibility(View.VISIBLE);
                tvName.setText(String.format("回答：%s", bean.to_user.nickname));
            } else {
                tvTime.setText(bean.status);
                tvName.setVisibility(View.VISIBLE);
                tvName.setText(String.format("提问：%s", bean.user.nickname));
            }
            // The price is truncated, not rounded; for example, 9.9 shows as ￥9.
            tvPrice.setText(String.format("￥%s", (int) bean.price));
        }
    }
}
