/*
 * Binds concert order rows in a recycler list. Each item is cast to a trade-details bean, and the
 * row shows its concert title, quantity, total and order status, with the concert icon loaded as
 * an attachment image. A separate button shows the concert's sale phase, chosen by comparing the
 * current time with the concert's begin, end and show times. The status text's original colors are
 * cached on the view itself, so a recycled row can be restored after a paid order turned it red.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertTradeDetailsActivity;

import java.text.ParseException;
import java.util.List;

public class ConcertOrderAdapter extends RecyclerHeaderFooterAdapter {
    /**
     * Kept to resolve colors and dimensions during binding.
     */
    private Context context;

    public ConcertOrderAdapter(Context context, List data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.list_item_concert_order;
    }

    @Override
    public void bindData(BaseViewHolder baseViewHolder, int position, Object item) {
        // Each item must be a PFConcertTradeDetailsActivity.Bean; any other type fails here with a
        // ClassCastException.
        fillView( baseViewHolder, position, (PFConcertTradeDetailsActivity.Bean )item);
    }

    public void fillView(BaseViewHolder holder, int position, final PFConcertTradeDetailsActivity.Bean post) {

        InstrumentedDraweeView photo =(InstrumentedDraweeView) holder.getViewById(R.id.photo);
        TextView mName = (TextView) holder.getViewById(R.id.name);
        TextView mAgo = (TextView) holder.getViewById(R.id.num);
        TextView mPrice = (TextView) holder.getViewById(R.id.price);
        TextView mStatus = (TextView) holder.getViewById(R.id.status);
        Button mButton = (Button) holder.getViewById(R.id.button);

        mName.setText(post.concert.title);
        mAgo.setText(String.format("购买数量: %s",post.quantity));
        mPrice.setText(String.format("总价: %s",post.total_fee));
        String strStatus = PFGoodsOrderStatus.ValueOf(post.status).toString();
        mStatus.setText(strStatus);
        // Rows are recycled, so the default ColorStateList is saved under the status id only on
        // the first bind, before any red can be applied, and later binds restore from this tag.
        if (mStatus.getTag(R.id.status) == null) {
            mStatus.setTag(R.id.status, mStatus.getTextColors());
        }

        // A PAID order overrides the text with 已付款 in state_red. Every other status goes back to
        // the cached colors; without this, a reused row would keep the red of an earlier paid
        // order.
        if (PFGoodsOrderStatus.ValueOf(post.status) == PFGoodsOrderStatus.PAID) {
            mStatus.setText("已付款");
            mStatus.setTextColor(context.getResources().getColor(R.color.state_red));
        } else {
            mStatus.setTextColor((ColorStateList) mStatus.getTag(R.id.status));
        }

        applyStatus(mButton, post.concert);

        // getDimension returns pixels as a float and the cast truncates it. This size is requested
        // in the image URL, while the decode is separately limited to 200 by 200.
        int size = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);

        DraweeLoader.loadImage(
                PFInterface.imageAttachmentUrl(Integer.valueOf(post.concert.icon),
                        new PFInterface.Size(size, size)), photo,
                new ResizeOptions(200, 200));
    }

    private void applyStatus(TextView view, PFConcertDetailActivity.Bean item) {
        // A time that fails to parse stays 0 and the error is only logged. With an unparseable
        // begin_time, for example, the row is never treated as not yet listed.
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

        // With start 1000, deadline 2000 and open 3000: now 500 hides the button, and 1500 shows a
        // blue label. Now 2500 hides it. Now 3500 shows a gray 已结束 only when status is FINISHED or
        // FAILED, and otherwise hides it.
        long currentTime = System.currentTimeMillis();

        // 未上架
        if (currentTime < start) {
            view.setVisibility(View.GONE);
        }
        // 上架
        else if (currentTime >= start && currentTime < deadline) {
            view.setVisibility(View.VISIBLE);
            // Only is_financing "1" together with status FINANCING gives 筹资中. Every other case
            // inside the sale window reads 报名中, and both use the blue background.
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
