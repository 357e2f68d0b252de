/*
 * Builds recommendation banner pages: a cover image plus up to five positioned tags, one in the
 * centre and one in each corner, each made of a TimeTextView title paired with an image.
 * createView inflates the layout and caches every child view in fields, so it must run before
 * UpdateUI. UpdateUI casts the item to SectionBean.DataBean and passes it to bindSection.
 * bindSection loads the cover, resets all tags and the gradient, then picks tags by their position
 * string and caps title widths when two tags share a row.
 */
package com.jalritec.util.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.SectionBean;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Recommend banner holder.
 */
public class RecommendBannerHolder implements Holder {

    /**
     * Holds the centre tag's title and image; it is cached here but bindSection never changes its
     * visibility.
     */
    private android.widget.RelativeLayout tagContainer;
    private SimpleDraweeView imageView;
    /**
     * Gradient strip shown over the cover only while at least one bottom tag is present.
     */
    private View divider;
    private TimeTextView centerTitle;
    private SimpleDraweeView centerImage;
    private TimeTextView leftTopTitle;
    private SimpleDraweeView leftTopImage;
    private TimeTextView leftBottomTitle;
    private SimpleDraweeView leftBottomImage;
    private TimeTextView rightTopTitle;
    private SimpleDraweeView rightTopImage;
    private TimeTextView rightBottomTitle;
    private SimpleDraweeView rightBottomImage;

    @Override
    public void UpdateUI(Context context, int position, Object data) {
        bindSection(context, position, (SectionBean.DataBean) data);
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recommend_banner, null);

        imageView = (SimpleDraweeView) view.findViewById(R.id.dv_cover);
        divider = view.findViewById(R.id.v_gradual);

        tagContainer = (android.widget.RelativeLayout) view.findViewById(R.id.rl_tag_center);
        centerTitle = (TimeTextView) view.findViewById(R.id.tv_tag_center);
        centerImage = (SimpleDraweeView) view.findViewById(R.id.dv_tag_center);
        leftTopTitle = (TimeTextView) view.findViewById(R.id.tv_tag_l_t);
        leftTopImage = (SimpleDraweeView) view.findViewById(R.id.dv_tag_l_t);
        leftBottomTitle = (TimeTextView) view.findViewById(R.id.tv_tag_l_b);
        leftBottomImage = (SimpleDraweeView) view.findViewById(R.id.dv_tag_l_b);
        rightTopTitle = (TimeTextView) view.findViewById(R.id.tv_tag_r_t);
        rightTopImage = (SimpleDraweeView) view.findViewById(R.id.dv_tag_r_t);
        rightBottomTitle = (TimeTextView) view.findViewById(R.id.tv_tag_r_b);
        rightBottomImage = (SimpleDraweeView) view.findViewById(R.id.dv_tag_r_b);

        return view;
    }

    /**
     * Pages reuse the same views, so every tag, the centre one included, and the bottom gradient
     * are hidden first and only tags present in data are shown again.
     */
    public void bindSection(final Context context, final int position, final SectionBean.DataBean data) {
        // data.img is used as given, with only the size parameter appended, and decoding is
        // resized to 1000 by 1000.
        DraweeLoader.loadImage(String.format("%s%s", data.img, "&size=1000x"), imageView, new ResizeOptions(1000, 1000));

        divider.setVisibility(View.GONE);
        centerTitle.setVisibility(View.GONE);
        centerImage.setVisibility(View.GONE);
        leftTopTitle.setVisibility(View.GONE);
        leftTopImage.setVisibility(View.GONE);
        leftBottomTitle.setVisibility(View.GONE);
        leftBottomImage.setVisibility(View.GONE);
        rightTopTitle.setVisibility(View.GONE);
        rightTopImage.setVisibility(View.GONE);
        rightBottomTitle.setVisibility(View.GONE);
        rightBottomImage.setVisibility(View.GONE);

        // With null or empty tags, every tag and the gradient stay hidden from the reset above.
        if (data.tags != null && data.tags.size() > 0) {
            // Tags are keyed by position; if two share a position, the later one in the list wins,
            // and tags whose position matches none of the five keys are never shown.
            Map<String, SectionBean.TagBean> tagMap = new HashMap<>();
            for (SectionBean.TagBean bean: data.tags) {
                tagMap.put(bean.position, bean);
            }

            SectionBean.TagBean centerBean = tagMap.get("center");
            if (centerBean != null) {
                CommonUtils2.bindTagView(centerTitle, centerImage, centerBean);
                // bindTagView decides which of title and image become visible; if it shows both
                // for the centre tag, only the image is kept.
                if (centerTitle.getVisibility() == View.VISIBLE && centerImage.getVisibility() == View.VISIBLE) {
                    centerTitle.setVisibility(View.GONE);
                }
            }

            SectionBean.TagBean leftTopBean = tagMap.get("l_t");
            if (leftTopBean != null) {
                CommonUtils2.bindTagView(leftTopTitle, leftTopImage, leftTopBean);
            }

            SectionBean.TagBean leftBottomBean = tagMap.get("l_b");
            if (leftBottomBean != null) {
                // Bottom tags get the color string '0:0:0:0' before binding; this writes into the
                // TagBean held by data, so the value stays on that object for later bindings.
                leftBottomBean.color = "0:0:0:0";
                CommonUtils2.bindTagView(leftBottomTitle, leftBottomImage, leftBottomBean);
            }

            SectionBean.TagBean rightTopBean = tagMap.get("r_t");
            if (rightTopBean != null) {
                CommonUtils2.bindTagView(rightTopTitle, rightTopImage, rightTopBean);
            }

            SectionBean.TagBean rightBottomBean = tagMap.get("r_b");
            if (rightBottomBean != null) {
                rightBottomBean.color = "0:0:0:0";
                CommonUtils2.bindTagView(rightBottomTitle, rightBottomImage, rightBottomBean);
            }

            // Half of the screen width left after 30dp is taken off; for example, a 1080px screen
            // where dpToPx(30) returns 90 gives (1080 - 90) / 2 = 495px per title.
            int itemWidth = (DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 30)) / 2;
            // Titles are capped only when both tags of a row exist, so they fit side by side.
            // Otherwise the cap is lifted with Integer.MAX_VALUE, because a reused page may still
            // carry a cap from an earlier item.
            if (leftTopBean != null && rightTopBean != null) {
                leftTopTitle.setMaxWidth(itemWidth);
                rightTopTitle.setMaxWidth(itemWidth);
            } else {
                leftTopTitle.setMaxWidth(Integer.MAX_VALUE);
                rightTopTitle.setMaxWidth(Integer.MAX_VALUE);
            }
            if (leftBottomBean != null && rightBottomBean != null) {
                leftBottomTitle.setMaxWidth(itemWidth);
                rightBottomTitle.setMaxWidth(itemWidth);
            } else {
                leftBottomTitle.setMaxWidth(Integer.MAX_VALUE);
                rightBottomTitle.setMaxWidth(Integer.MAX_VALUE);
            }
            //底部tag为空时隐藏渐变
            divider.setVisibility(leftBottomBean == null && rightBottomBean == null
                    ? View.GONE : View.VISIBLE);
        }
    }
}
