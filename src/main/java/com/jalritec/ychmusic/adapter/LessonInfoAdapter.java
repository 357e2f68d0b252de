/*
 * List adapter for lesson records (BhvRecordEntity). Each row shows a cover image, title, detail
 * and the first 16 characters of the creation time. The price is shown only when lessonType is
 * 234: visible for a positive price, INVISIBLE (keeping its space) for zero or less, and GONE for
 * every other type.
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
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.model.BhvRecordEntity;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

/**
 * 课程列表
 */
public class LessonInfoAdapter extends BaseAdapter {
    private List<BhvRecordEntity> entries;
    private Context context;
    private int lessonType;
    public LessonInfoAdapter(Context context, List<BhvRecordEntity> entries,int lessonType) {
        this.context = context;
        this.entries = entries;
        this.lessonType = lessonType;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The ViewHolder constructor sets itself as the view's tag, which recycled rows read
            // back.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lesson_info, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(entries.get(position));
        return convertView;
    }

    private class ViewHolder{
        /**
         * 圆角图片
         */
        private SimpleDraweeView dvCover;
        /**
         * 课程标题
         */
        private TextView tvTitle;
        /**
         * 课程描述
         */
        private TextView tvDetail;
        /**
         * 课程价格
         */
        private TextView tvPrice;

        /**
         * 学习时间
         */
        private TextView tvTime;

        private ViewHolder(View itemView) {
            dvCover = (SimpleDraweeView) itemView.findViewById(R.id.dv_cover);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvDetail = (TextView) itemView.findViewById(R.id.tv_detail);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            itemView.setTag(this);
        }

        private void bindData(BhvRecordEntity entity) {
            // Appends "&size=600x" to the image URL as is and decodes it at 600x600.
            DraweeLoader.loadImage(String.format("%s%s", entity.getImg_url(), "&size=600x"), dvCover, new ResizeOptions(600, 600));
            tvTitle.setText(entity.getTitle());
            tvDetail.setText(entity.getDetail());
            // Keeps the first 16 characters; a shorter create_time throws
            // StringIndexOutOfBoundsException.
            tvTime.setText(entity.getCreate_time().substring(0,16));
            // The visibility is set twice; the later branch overrides this one for type 234 with a
            // price of zero or less, giving INVISIBLE.
            if(lessonType == 234){
                tvPrice.setVisibility(View.VISIBLE);
            }else {
                tvPrice.setVisibility(View.GONE);
            }
            // The text is set for every row, even when the price view is hidden.
            tvPrice.setText(String.format("￥%s", NumberFormatUtil.formatWithDigits(entity.getPrice(), 2)));
            if(lessonType == 234 && entity.getPrice() <= 0){
                tvPrice.setVisibility(View.INVISIBLE);
            }else if(lessonType == 234){
                tvPrice.setVisibility(View.VISIBLE);
            }
        }
    }
}
