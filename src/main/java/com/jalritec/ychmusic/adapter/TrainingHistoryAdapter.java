/*
 * Lists training records, each showing a date, a duration in minutes or seconds, and an optional
 * event icon and text. The constructor registers a click handler that maps the clicked position to
 * a record, skipping the header when it is shown. The handler opens the event's link through
 * HtmlViewHelper when the record has an event with a non-empty link.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.TrainingRecordEntity;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;
import org.kobjects.htmlview.HtmlViewHelper;

public class TrainingHistoryAdapter extends RecyclerHeaderFooterAdapter{

    public TrainingHistoryAdapter(final Context context, List data) {
        super(context, data);
        setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // With a header shown, row positions are one ahead of data indexes, e.g. position
                // 3 reads record 2.
                int p = isShowHeader() ? position - 1 : position;
                TrainingRecordEntity record = (TrainingRecordEntity) getData().get(p);
                // Clicks on records without an event, or with an empty link, do nothing.
                if (!(record.getEvent()==null)&& !TextUtils.isEmpty(record.getEvent().getLink())) {
                    HtmlViewHelper.openLink(record.getEvent().getLink(),context, false);
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_training_history;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, Object object) {
        bindRecord(holder,position, (TrainingRecordEntity) object);
    }
    public void bindRecord(BaseViewHolder converter,int position,TrainingRecordEntity record){
        TextView tv_date=converter.getTextView(R.id.tv_date);
        TextView tv_duration=converter.getTextView(R.id.tv_duration);
        SimpleDraweeView dv_event_icon=(SimpleDraweeView) converter.findView(R.id.dv_event_icon);
        TextView tv_event_content=(TextView) converter.findView(R.id.tv_event_content);
        // Keeps the first ten characters of create_time; an empty or null value leaves the date
        // blank.
        tv_date.setText(TextUtils.isEmpty(record.getCreate_time()) ? "" :record.getCreate_time().substring(0,10));
        int durationInt=record.getDuration();
        String duration="";
        // Durations of 60 seconds or more show whole minutes by integer division, e.g. 150 gives
        // 150 / 60 = 2 minutes and the remaining 30 seconds are dropped; shorter durations show
        // seconds, e.g. 45 seconds.
        if (durationInt>=60){
            durationInt=record.getDuration()/60;
            duration=String.valueOf(durationInt);
            duration=String.format("%s%s",duration,"分钟");
        }else {
            durationInt=record.getDuration();
            duration=String.valueOf(durationInt);
            duration=String.format("%s%s",duration,"秒");
        }
        tv_duration.setText(duration);
        // Records without an event show no icon and no content.
        if (record.getEvent()==null) {
            // Clearing the image and text here stops a recycled row from keeping the previous
            // record's event.
            dv_event_icon.setImageURI((Uri) null);
            tv_event_content.setText("");
            return;
        }
        // icon_url is used as given, with "&size=100x" appended, and the image is decoded at 100
        // by 100 pixels.
        DraweeLoader.loadImage(String.format("%s%s",record.getEvent().getIcon_url(), "&size=100x"),dv_event_icon,new ResizeOptions(100, 100));
        tv_event_content.setText(record.getEvent().getContent());

    }

}
