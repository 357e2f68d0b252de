/*
 * Binds concerts in a teacher's list. Each item is cast to a concert detail bean, and the row
 * shows its title, raw show_time string and location beside the concert icon, which is loaded as a
 * sized attachment image. The status view's visibility, label and background are set from where
 * the current time falls among the concert's begin, end and show times, with is_financing and
 * status choosing the wording.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;

import java.text.ParseException;
import java.util.List;

public class TeacherConcertAdapter extends RecyclerHeaderFooterAdapter {
    private Context context;

    public TeacherConcertAdapter(Context context, List data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.list_item_concert_order_teacher;
    }

    @Override
    public void bindData(BaseViewHolder baseViewHolder, int position, Object item) {
        // Items must be PFConcertDetailActivity.Bean; any other type throws a ClassCastException
        // here.
        fillView( baseViewHolder, position, (PFConcertDetailActivity.Bean )item);
    }

    public void fillView(BaseViewHolder holder, int position, final PFConcertDetailActivity.Bean post) {

        InstrumentedDraweeView photo =(InstrumentedDraweeView) holder.getViewById(R.id.photo);
        TextView mName = (TextView) holder.getViewById(R.id.name);
        TextView mStatus = (TextView) holder.getViewById(R.id.status);
        TextView mTime = (TextView) holder.findView(R.id.time);
        TextView mLocation = (TextView) holder.findView(R.id.place);

        mName.setText(post.title);
        // show_time is shown exactly as the bean holds it, while applyStatus parses the same
        // string into a time.
        mTime.setText(post.show_time);
        mLocation.setText(post.location);
        applyStatus(mStatus, post);

        // This truncated pixel size goes into the URL request; the decode itself is capped by the
        // 200 by 200 ResizeOptions.
        int size = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);

        DraweeLoader.loadImage(
                PFInterface.imageAttachmentUrl(Integer.valueOf(post.icon),
                        new PFInterface.Size(size, size)), photo,
                new ResizeOptions(200, 200));
    }

    private void applyStatus(TextView view, PFConcertDetailActivity.Bean item) {
        // Each of the three times falls back to 0 when parsing fails, and the failure is only
        // printed. An end_time of 0 makes the sale window empty, since no current time is below
        // it.
        long start = 0;
        try {
            start = DateFormats.dateFormat.parse(item.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long deadline = 0;
        try {
            deadline = DateFormats.dateFormat.parse(item.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long open = 0;
        try {
            open = DateFormats.dateFormat.parse(item.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The branches are checked in order. If show_time is earlier than end_time, the hidden
        // waiting window is empty, and a concert goes straight to the 已结束 check once end_time
        // passes.
        long currentTime = System.currentTimeMillis();

        // 未上架
        if (currentTime < start) {
            view.setVisibility(View.GONE);
        }
        // 上架
        else if (currentTime >= start && currentTime < deadline) {
            view.setVisibility(View.VISIBLE);
            if (("1").equals(item.is_financing)) {
                if(("FINANCING").equals(item.status))
                {
                    view.setText("筹资中");
                    view.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
                else
                {
                    view.setText("报名中");
                    view.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }

            } else {
                view.setText("报名中");
                view.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }
        }
        //等待开唱
        else if (currentTime >= deadline && currentTime < open) {
            view.setVisibility(View.GONE);
        }

        //已结束
        else if (("FINISHED").equals(item.status) || ("FAILED").equals(item.status)) {
            view.setVisibility(View.VISIBLE);
            view.setText("已结束");
            view.setBackgroundResource(R.drawable.shape_status_gray_bg);
        }
        //其他
        else {
            view.setVisibility(View.GONE);
        }
    }
}
