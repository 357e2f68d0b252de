/*
 * Binds lesson slices into horizontally scrolling 16:9 cards. Each card has a cover, a lock icon,
 * a title, and top-left and top-right tags. The parent RecyclerHeaderFooterAdapter calls bindData,
 * which casts the item and delegates to bindSlice. The card width is screen width / 2.5, and all
 * heights and tag widths are derived from it on every bind.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonSliceAdapter extends RecyclerHeaderFooterAdapter {
    /**
     * Used for screen width, density conversion and as the adapter's context.
     */
    private Context context;

    @Override
    public void bindData(BaseViewHolder holder, int position, Object item) {
        LessonSliceEntity lessonSliceEntity = (LessonSliceEntity) item;
        bindSlice(holder, position, lessonSliceEntity);
    }

    public LessonSliceAdapter(Context context, List data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_lesson_slice;
    }

    /**
     * Sizes the card, sets position-dependent padding, then fills image, lock, title and corner
     * tags from the entity.
     */
    public void bindSlice(BaseViewHolder holder, int i, LessonSliceEntity entity) {
        SimpleDraweeView dv_cover = (SimpleDraweeView) holder.getViewById(R.id.dv_cover);
        View v_gradual = holder.getViewById(R.id.v_gradual);
        ImageView iv_locked = (ImageView) holder.getViewById(R.id.iv_locked);
        TimeTextView tv_tag_l_t = (TimeTextView) holder.getViewById(R.id.tv_tag_l_t);
        SimpleDraweeView dv_tag_l_t = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_l_t);
        TimeTextView tv_tag_r_t = (TimeTextView) holder.getViewById(R.id.tv_tag_r_t);
        SimpleDraweeView dv_tag_r_t = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_r_t);
        TextView tv_title = (TextView) holder.getViewById(R.id.tv_title);

        // For example, a 1080 px screen gives 432 px per card. Params are only rewritten when they
        // differ.
        int width = (int) (DensityUtils.getScreenWidth(context) / 2.5f);
        if (holder.itemView.getLayoutParams().width != width) {
            holder.itemView.getLayoutParams().width = width;
        }

        // Integer arithmetic keeps a 16:9 cover; 432 px wide gives 9 × 432 / 16 = 243 px.
        // Multiplying before dividing avoids losing precision.
        int height = 9 * width / 16;
        // The gradient overlay is resized together with the cover, so checking the cover alone is
        // enough.
        if (dv_cover.getLayoutParams().height != height) {
            dv_cover.getLayoutParams().height = height;
            v_gradual.getLayoutParams().height = height;
        }

        // The last card gets a 10 dp right margin, and the others get 5 dp as the gap between
        // cards.
        if (i == getItemCount() - 1) {
            holder.itemView.setPadding(0, 0,
                    DensityUtils.dip2px(context, 10), 0);
        } else {
            holder.itemView.setPadding(0, 0,
                    DensityUtils.dip2px(context, 5), 0);
        }

        // "&size=400x" is appended as an extra query parameter, and decoding is capped at 400×400.
        DraweeLoader.loadImage(String.format("%s%s", entity.getImg_url(), "&size=400x"), dv_cover, new ResizeOptions(400, 400));
        // The lock is visible unless purchased parses to a positive number. A non-numeric string
        // throws NumberFormatException.
        iv_locked.setVisibility(TextUtils.isEmpty(entity.getPurchased()) || (Integer.valueOf(entity.getPurchased()) <= 0) ? View.VISIBLE : View.GONE);
        tv_title.setText(entity.getTitle());
        // Both corners start hidden, so a recycled holder shows only the tags this entity defines.
        tv_tag_l_t.setVisibility(View.GONE);
        dv_tag_l_t.setVisibility(View.GONE);
        tv_tag_r_t.setVisibility(View.GONE);
        dv_tag_r_t.setVisibility(View.GONE);
        if (entity.getTags() != null && entity.getTags().size() > 0) {
            // Indexed by the tag's position string; if positions repeat, the last tag wins.
            Map<String, SectionBean.TagBean> tagBeanMap = new HashMap<>();
            for (SectionBean.TagBean tagBean : entity.getTags()) {
                tagBeanMap.put(tagBean.position, tagBean);
            }
            SectionBean.TagBean tagTL = tagBeanMap.get("l_t");//左上tag
            if (tagTL != null) {
                CommonUtils2.bindTagView(tv_tag_l_t, dv_tag_l_t, tagTL);
            }

            SectionBean.TagBean tagTR = tagBeanMap.get("r_t");//右上tag
            if (tagTR != null) {
                CommonUtils2.bindTagView(tv_tag_r_t, dv_tag_r_t, tagTR);
            }

            // When both corners are present, each gets half of (width − 30 dp). For example, (432
            // − 90) / 2 = 171 px at density 3.
            int single_max_width = (width - DensityUtils.dip2px(context, 30)) / 2;
            if (tagTL != null && tagTR != null) {
                tv_tag_l_t.setMaxWidth(single_max_width);
                tv_tag_r_t.setMaxWidth(single_max_width);
            } else {
                // A single corner tag may use any width; this also clears a limit left on a
                // recycled view.
                tv_tag_l_t.setMaxWidth(Integer.MAX_VALUE);
                tv_tag_r_t.setMaxWidth(Integer.MAX_VALUE);
            }
        }
    }
}
