/*
 * Lists payment channels from PrepayInfo records, recycling rows through a ViewHolder stored in
 * the view's tag. Each row shows the channel icon, loaded as an attachment at 100x100, and a
 * title. A cash channel without a title shows the account's balance instead.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.PrepayInfo;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class PayChannelAdapter extends BaseAdapter {

    private Context context;
    private List<PrepayInfo> payChannels;

    public PayChannelAdapter(Context context, List<PrepayInfo> payChannels) {
        this.context = context;
        this.payChannels = payChannels;
    }

    @Override
    public int getCount() {
        return payChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return payChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_question_pay, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(payChannels.get(position));
        return convertView;
    }

    private class ViewHolder {
        private InstrumentedDraweeView dvIcon;
        private TextView tvTitle;

        private ViewHolder(View view) {
            dvIcon = (InstrumentedDraweeView) view.findViewById(R.id.pay_icon);
            tvTitle = (TextView) view.findViewById(R.id.pay_name);
            view.setTag(this);
        }

        private void bindData(PrepayInfo info) {
            // The icon id is turned into an attachment URL with a size=100x query parameter
            // appended, and the decode is resized to 100x100.
            DraweeLoader.loadImage(PFInterface.imageAttachmentUrl("" + info.getIcon()) + "&size=100x",
                    dvIcon,
                    new ResizeOptions(100, 100));
            // Only the CASH_RMB channel with an empty title uses the value from
            // AccountInfoManager. Any other channel, or a cash channel that has a title, shows its
            // title as is.
            if ("CASH_RMB".equals(info.getPay_channel())
                    && TextUtils.isEmpty(info.getTitle())) {
                tvTitle.setText(String.format("余额: %s", AccountInfoManager.sharedManager().userPropertyRMB()));
            } else {
                tvTitle.setText(info.getTitle());
            }
        }
    }
}
