/*
 * Binds cover cards for a horizontally scrolling row of SectionBean.DataBean items, each sized as
 * a fraction of the screen width. bindData forwards to bindSlideItem, which first works out card
 * width and cover height from widthRatio and heightRatio. It then sets padding by position, loads
 * the cover and the optional type icon, and fills title and detail. Last, it resets and rebinds up
 * to five cover tags keyed by their position string, filling them through CommonUtils2.bindTagView
 * and capping the widths of paired tags so two tags on one edge share the card width.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.SectionBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.CommonUtils2;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageSlideLandscapeAdapter extends RecyclerHeaderFooterAdapter<SectionBean.DataBean> {

    private Context ctx;
    /**
     * Divides the card width to get the cover height; 0 means the default of 2 is used at bind
     * time.
     */
    private float heightRatio;
    /**
     * Divides the usable screen width to get the card width, so 1.7 shows roughly 1.7 cards
     * across; 0 means the default of 1.7.
     */
    private float widthRatio;
    /**
     * Chooses circular rounding for the type icon instead of 1 dp corners.
     */
    private boolean circleCover;

    public ImageSlideLandscapeAdapter(Context context, List<SectionBean.DataBean> mData, float heightRatio, float widthRatio, boolean circleCover) {
        super(context, mData, false);
        ctx = context;
        this.heightRatio = heightRatio;
        this.widthRatio = widthRatio;
        this.circleCover = circleCover;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_img_slide_landscape;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, SectionBean.DataBean item) {
        bindSlideItem(holder, position, item);
    }

    public void bindSlideItem(BaseViewHolder holder, int position, SectionBean.DataBean item) {
        SimpleDraweeView dvCover = (SimpleDraweeView) holder.getViewById(R.id.dv_cover);
        View vGradual = holder.getViewById(R.id.v_gradual);
        RelativeLayout rlCover = (RelativeLayout) holder.getViewById(R.id.rl_tag_center);
        TimeTextView tvTagCenter = (TimeTextView) holder.getViewById(R.id.tv_tag_center);
        SimpleDraweeView dvTagCenter = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_center);
        TimeTextView tvTagLeftTop = (TimeTextView) holder.getViewById(R.id.tv_tag_l_t);
        SimpleDraweeView dvTagLeftTop = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_l_t);
        TimeTextView tvTagLeftBottom = (TimeTextView) holder.getViewById(R.id.tv_tag_l_b);
        SimpleDraweeView dvTagLeftBottom = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_l_b);
        TimeTextView tvTagRightTop = (TimeTextView) holder.getViewById(R.id.tv_tag_r_t);
        SimpleDraweeView dvTagRightTop = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_r_t);
        TimeTextView tvTagRightBottom = (TimeTextView) holder.getViewById(R.id.tv_tag_r_b);
        SimpleDraweeView dvTagRightBottom = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_r_b);
        SimpleDraweeView dvIcon = (SimpleDraweeView) holder.getViewById(R.id.dv_icon);
        TextView tvTitle = (TextView) holder.getViewById(R.id.tv_title);
        TextView tvDetail = (TextView) holder.getViewById(R.id.tv_detail);

        // The defaults are written back into the fields, so after the first bind a 0 passed to the
        // constructor is never seen again.
        if (widthRatio == 0) {
            widthRatio = 1.7f;
        }
        if (heightRatio == 0) {
            heightRatio = 2;
        }
        // The margin grows with widthRatio: 1.7 gives 10 + 0.7 × 6 = 14.2 dp. If that comes to 42
        // px on a 1080-px screen, itemWidth is (1080 - 42) / 1.7 = 610 after truncation, and
        // itemHeight with heightRatio 2 is 305.
        int leftRightMargin = DensityUtils.dip2px(ctx, 10 + (widthRatio - 1) * 6);

        int itemWidth = (int) ((DensityUtils.getScreenWidth(ctx) - leftRightMargin) / widthRatio);
        int itemHeight = (int) (itemWidth / heightRatio);

        if (holder.itemView.getLayoutParams().width != itemWidth) {
            holder.itemView.getLayoutParams().width = itemWidth;
        }

        // Cover, gradient and centre-tag container get the same height so the overlays line up
        // with the image; this is skipped when a recycled holder already has that height.
        if (dvCover.getLayoutParams().height != itemHeight) {
            dvCover.getLayoutParams().height = itemHeight;
            vGradual.getLayoutParams().height = itemHeight;
            rlCover.getLayoutParams().height = itemHeight;
        }

        // The last card gets 10 dp right padding to close the row; every other card uses 6 dp as
        // the gap to the next one.
        if (position == getItemCount() - 1) {
            holder.itemView.setPadding(0, 0, DensityUtils.dip2px(ctx, 10), DensityUtils.dip2px(ctx, 10));
        } else {
            holder.itemView.setPadding(0, 0, DensityUtils.dip2px(ctx, 6), DensityUtils.dip2px(ctx, 10));
        }

        // The size suffix is appended to the URL as is, and the decode is capped at 400×400.
        String size = String.format("%s%s", item.img, "&size=400x");
        DraweeLoader.loadImage(size, dvCover, new ResizeOptions(400, 400));

        // 课程类型icon
        if (TextUtils.isEmpty(item.icon)) {
            dvIcon.setVisibility(View.GONE);
        } else {
            dvIcon.setVisibility(View.VISIBLE);

            // Rounding is set on the hierarchy before loading, so the icon appears with the chosen
            // shape.
            RoundingParams svipParams;
            if (circleCover) {
                svipParams = RoundingParams.asCircle();
            } else {
                svipParams = RoundingParams.fromCornersRadius((float) DensityUtils.dip2px(ctx, 1));
            }
            dvIcon.getHierarchy().setRoundingParams(svipParams);

            String iconUrl = String.format("%s%s", item.icon, "&size=100x");
            DraweeLoader.loadImage(iconUrl, dvIcon, new ResizeOptions(100, 100));
        }

        // 标题
        if (TextUtils.isEmpty(item.title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(item.title);
        }

        // 详情
        if (TextUtils.isEmpty(item.detail)) {
            tvDetail.setVisibility(View.GONE);
        } else {
            tvDetail.setVisibility(View.VISIBLE);
            tvDetail.setText(item.detail);
        }

        // All tags and the gradient are hidden first because holders are recycled. Only positions
        // present in this item's tags are bound again below.
        vGradual.setVisibility(View.GONE);
        tvTagCenter.setVisibility(View.GONE);
        dvTagCenter.setVisibility(View.GONE);
        tvTagLeftTop.setVisibility(View.GONE);
        dvTagLeftTop.setVisibility(View.GONE);
        tvTagLeftBottom.setVisibility(View.GONE);
        dvTagLeftBottom.setVisibility(View.GONE);
        tvTagRightTop.setVisibility(View.GONE);
        dvTagRightTop.setVisibility(View.GONE);
        tvTagRightBottom.setVisibility(View.GONE);
        dvTagRightBottom.setVisibility(View.GONE);

        // 标签定位 center l_t,l_b,r_t,r_b
        if (item.tags != null && item.tags.size() > 0) {
            // A later tag with the same position replaces an earlier one, and tags whose position
            // matches none of the five keys are ignored.
            Map<String, SectionBean.TagBean> tagsPosition = new HashMap<>();
            for (SectionBean.TagBean tags : item.tags) {
                tagsPosition.put(tags.position, tags);
            }

            SectionBean.TagBean centerTag = tagsPosition.get("center");
            if (centerTag != null) {
                // 封面标签
                CommonUtils2.bindTagView(tvTagCenter, dvTagCenter, centerTag);
                // 仅显示icon不显示标题
                if (tvTagCenter.getVisibility() == View.VISIBLE && dvTagCenter.getVisibility() == View.VISIBLE) {
                    tvTagCenter.setVisibility(View.GONE);
                }
            }

            SectionBean.TagBean lefTopTag = tagsPosition.get("l_t");
            if (lefTopTag != null) {
                // 封面标签
                CommonUtils2.bindTagView(tvTagLeftTop, dvTagLeftTop, lefTopTag);
            }

            SectionBean.TagBean leftBottomTag = tagsPosition.get("l_b");
            if (leftBottomTag != null) {
                // The color string is written into the shared TagBean before binding, so the bean
                // keeps this value after the bind; the same happens for the r_b tag.
                leftBottomTag.color = "0:0:0:0";
                CommonUtils2.bindTagView(tvTagLeftBottom, dvTagLeftBottom, leftBottomTag);
            }

            SectionBean.TagBean rightTopTag = tagsPosition.get("r_t");
            if (rightTopTag != null) {
                CommonUtils2.bindTagView(tvTagRightTop, dvTagRightTop, rightTopTag);
            }

            SectionBean.TagBean rightBottomTag = tagsPosition.get("r_b");
            if (rightBottomTag != null) {
                rightBottomTag.color = "0:0:0:0";
                CommonUtils2.bindTagView(tvTagRightBottom, dvTagRightBottom, rightBottomTag);
            }

            // With an itemWidth of 610 and 30 dp equal to 90 px, each of two tags on one edge may
            // be at most (610 - 90) / 2 = 260 px wide.
            int tagWidth = (itemWidth - DensityUtils.dip2px(ctx, 30)) / 2;
            // 左右标签显示时设置最大宽度
            // 上面最多放置两个tag
            if (lefTopTag != null && rightTopTag != null) {
                tvTagLeftTop.setMaxWidth(tagWidth);
                tvTagRightTop.setMaxWidth(tagWidth);
            } else {
                // The cap is reset to no limit when only one tag sits on the edge, so a cap left
                // on a recycled holder by an earlier item does not clip it.
                tvTagLeftTop.setMaxWidth(Integer.MAX_VALUE);
                tvTagRightTop.setMaxWidth(Integer.MAX_VALUE);
            }
            if (leftBottomTag != null && rightBottomTag != null) {
                tvTagLeftBottom.setMaxWidth(tagWidth);
                tvTagRightBottom.setMaxWidth(tagWidth);
            } else {
                tvTagLeftBottom.setMaxWidth(Integer.MAX_VALUE);
                tvTagRightBottom.setMaxWidth(Integer.MAX_VALUE);
            }

            // The gradient is shown only when at least one bottom tag exists. It stays hidden
            // when the item has no tags.
            int gradualVisibility = leftBottomTag == null && rightBottomTag == null ? View.GONE : View.VISIBLE;
            vGradual.setVisibility(gradualVisibility);
        }
    }
}
