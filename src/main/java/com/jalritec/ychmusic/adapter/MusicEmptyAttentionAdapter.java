/*
 * Binds MusicBean work rows, each with a type icon, title, price, play count, cover image and an
 * author header with a follow button. bindItem reads the author fields straight from the bean's
 * user, so that user must be present. Follow taps go to the package-visible listener with the
 * author's user id.
 */
package com.jalritec.ychmusic.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.model.MusicBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

public class MusicEmptyAttentionAdapter extends LayoutBaseAdapter<MusicBean> {

    public interface MusicEmptyAttentionAdapterListener {
        void onPatatteion(int userId);
    }

    protected MusicEmptyAttentionAdapter() {
        super(null, null, 0);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, final MusicBean musicBean, int position) {
        ImageView statusView = (ImageView) holder.findView(R.id.status);
        TextView titleView = (TextView) holder.findView(R.id.title);
        TextView numViewView = (TextView) holder.findView(R.id.num_view);
        TextView yuedouView = (TextView) holder.findView(R.id.num_yuedou);

        // A positive video value picks the video icon; any other value picks the audio icon.
        statusView.setImageResource(musicBean.video > 0 ? R.drawable.icon_shouye_shipin_1 : R.drawable.icon_shouye_yinpin_1);
        if (!TextUtils.isEmpty(musicBean.title)) {
            titleView.setText(musicBean.title);
        } else {
            // The title is set explicitly so a recycled row does not keep the previous title.
            titleView.setText("");
        }
        yuedouView.setText(musicBean.price + "约豆");
        // The price label is always built but is shown only when price is above zero.
        yuedouView.setVisibility(musicBean.price > 0 ? View.VISIBLE : View.GONE);
        numViewView.setText(NumberFormatUtil.formatCount(musicBean.play_num) + "播放");


        InstrumentedDraweeView photoView = (InstrumentedDraweeView) holder.findView(R.id.photo);

        // 图片载入
        int photoSize = (int) getContext().getResources().getDimension(R.dimen.photo_banner_size_normal);

        // A full URL takes precedence; otherwise the attachment id img is loaded.
        if (musicBean.img_url != null) {
            Uri.parse(musicBean.img_url);
            PFFrescoUtils.loadImageFromUrl(musicBean.img_url, photoView);
        } else {
            PFFrescoUtils.loadVectorFromAttachment("" + musicBean.img, photoView, getContext());
        }

        if (musicBean.img_width > 0 && musicBean.img_height > 0) {
            // The ratio is width over height with a floor of 0.67. For example, 300x600 gives 0.5
            // and is raised to 0.67, while 800x600 stays 1.33. Missing sizes fall back to a
            // square.
            photoView.setAspectRatio(Math.max(musicBean.img_width * 1.0f / musicBean.img_height, 0.67f));
        } else {
            photoView.setAspectRatio(1.0f);
        }


        // 头像部分
        InstrumentedDraweeView avatarView = (InstrumentedDraweeView) holder.findView(R.id.avatar);
        TextView topicNameView = (TextView) holder.findView(R.id.topic_name);
        TextView topicSubView = (TextView) holder.findView(R.id.topic_sub);
        TextView payAttentionView = (TextView) holder.findView(R.id.pay_attention);
        ImageView userIconView = (ImageView) holder.findView(R.id.user_icon);

        payAttentionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPatatteion(musicBean.user_id);
                }
            }
        });
        topicNameView.setText(musicBean.user.nickname);
        topicSubView.setText(DateUtil.friendlyTime(musicBean.create_time));

        PFFrescoUtils.loadVectorFromAttachment("" + musicBean.user.portrait, avatarView, getContext());
        // The teacher badge shows only when is_teacher is non-empty and parses to 1. The emptiness
        // check keeps Integer.valueOf from receiving an empty string.
        if(!TextUtils.isEmpty(musicBean.user.is_teacher) && Integer.valueOf(musicBean.user.is_teacher)==1){
            userIconView.setVisibility(View.VISIBLE);
        }else{
            userIconView.setVisibility(View.GONE);
        }
    }

    /**
     * This field is package-private. The follow button's handler reads it at click time and does
     * nothing while it is null.
     */
    MusicEmptyAttentionAdapterListener listener;
}
