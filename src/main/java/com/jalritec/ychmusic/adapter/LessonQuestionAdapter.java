/*
 * List adapter for QuestionBean rows: title, star rating, purchase count and a fixed-format price
 * in yuan, with each row's holder kept as its view tag.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalritec.common.NumberFormatUtil;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.ychmusic.R;

import java.util.List;

public class LessonQuestionAdapter extends BaseAdapter {
    private List<QuestionBean> questions;

    private Context context;
    public LessonQuestionAdapter(Context context,List<QuestionBean> questions) {
        this.context = context;
        this.questions = questions;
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
        // The holder is stored as the view's tag in its constructor and read back for recycled
        // rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lesson_question, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(questions.get(position));
        return convertView;
    }

    private class ViewHolder{
        /**
         * 课程标题
         */
        private TextView tvTitle;

        /**
         * 星级
         */
        private RatingBar rbStar;

        /**
         * 已购买人数
         */

        private TextView tvBuyNum;
        /**
         * 课程价格
         */
        private TextView tvPrice;

        private ViewHolder(View itemView) {
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            rbStar = (RatingBar) itemView.findViewById(R.id.rb_star);
            tvBuyNum = (TextView) itemView.findViewById(R.id.tv_buy_num);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            itemView.setTag(this);
        }

        private void bindData(QuestionBean bean){
            tvTitle.setText(bean.title);
            rbStar.setRating(bean.star);
            // e.g. purchased 12 shows " • 12人已购买".
            tvBuyNum.setText(" • " + bean.purchased + "人已购买");
            // Prefixed with ￥; the amount text comes from NumberFormatUtil.formatAmountFixed.
            tvPrice.setText(String.format("￥%s", NumberFormatUtil.formatAmountFixed(bean.price)));
        }
    }
}
