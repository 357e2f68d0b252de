/*
 * Builds full-page advertisement banners with an optional image, a title, a description and a link
 * button. The constructor fixes the image's width-to-height ratio, and createView caches the child
 * views. UpdateUI casts each item to AdvertiseEntity and hands it to bindScreen, which records the
 * ad as read, sizes and loads the image, fills the texts and points the button at the ad's link.
 * createView must run before any binding.
 */
package com.jalritec.util.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Advertise banner holder.
 */
public class ScreenBannerHolder implements Holder {

    private SimpleDraweeView imageView;
    private TextView titleView;
    private EmojiTextView contentView;
    private Button linkButton;
    /**
     * Width divided by height of the image, used in bindScreen to derive the image height.
     */
    private float aspectRatio;

    @Override
    public void UpdateUI(Context context, int position, Object data) {
        bindScreen(context, position, (AdvertiseEntity) data);
    }

    public ScreenBannerHolder(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // A ratio of zero falls back to 16:9; without this, bindScreen would divide the width by
        // zero.
        if (aspectRatio == 0)
            this.aspectRatio = 1.7777778f;
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_screen_banner, null);

        imageView = (SimpleDraweeView) view.findViewById(R.id.dv_content);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        contentView = (EmojiTextView) view.findViewById(R.id.tv_content);
        linkButton = (Button) view.findViewById(R.id.btn_link);
        return view;
    }

    public void bindScreen(final Context context, final int position, final AdvertiseEntity data) {
        // The ad is marked read each time its page is bound, not when it is tapped.
        AccountInfoManager.sharedManager().saveAdsRead(true, data.getAd_id());

        // With no banner, the image is hidden and only the texts and button remain.
        if (TextUtils.isEmpty(data.getBanner()))
            imageView.setVisibility(View.GONE);
        else {
            imageView.setVisibility(View.VISIBLE);
            // The height is the image_width dimension divided by the ratio; for example, 720px at
            // a ratio of 1.5 gives 480px.
            int itemHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.image_width) / aspectRatio);
            // The height is changed in place on the existing layout params, and only when it
            // differs.
            if (imageView.getLayoutParams().height != itemHeight)
                imageView.getLayoutParams().height = itemHeight;
            DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(data.getBanner()), "&size=1000x"),
                    imageView, new ResizeOptions(1000, 1000));
        }
        titleView.setText(data.getTitle());
        contentView.setText(data.getDescription());
        // A new listener replaces the previous one on each bind, so a reused page opens the link
        // of the ad it now shows.
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlViewHelper.openLink(data.getLink(), context, false);
            }
        });
    }
}
