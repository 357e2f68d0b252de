/*
 * Binds lesson slices into a horizontal strip of cards. Each card gets a cover image, a lock icon,
 * a title, and up to three tags placed by position: centre, top-left and top-right. The parent
 * RecyclerHeaderFooterAdapter calls bindData, which casts the item and delegates to bindCreation.
 * Card width comes from the screen width, and cover height from the card width. Every bind resets
 * visibility and max widths, so recycled holders do not keep the previous entity's state.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class LessonCreationAdapter extends RecyclerHeaderFooterAdapter {
    /**
     * Kept for screen-width, density and resource lookups during binding.
     */
    private Context context;

    @Override
    public void bindData(BaseViewHolder holder, int position, Object item) {
        LessonSliceEntity sliceEntity = (LessonSliceEntity) item;
        bindCreation(holder, position, sliceEntity);
    }

    public LessonCreationAdapter(Context context, List data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_lesson_creation;
    }

    /**
     * Sizes the card, pads it by its position in the list, then fills the image, lock, title and
     * tags. All values come from the given entity.
     */
    public void bindCreation(BaseViewHolder holder, int i, LessonSliceEntity entity) {
        SimpleDraweeView dv_cover = (SimpleDraweeView) holder.getViewById(R.id.dv_cover);
        View v_gradual = holder.getViewById(R.id.v_gradual);
        RelativeLayout rl_tag_center = (RelativeLayout) holder.getViewById(R.id.rl_tag_center);
        TimeTextView tv_tag_center = (TimeTextView) holder.getViewById(R.id.tv_tag_center);
        SimpleDraweeView dv_tag_center = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_center);
        TimeTextView tv_tag_l_t = (TimeTextView) holder.getViewById(R.id.tv_tag_l_t);
        SimpleDraweeView dv_tag_l_t = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_l_t);
        TimeTextView tv_tag_r_t = (TimeTextView) holder.getViewById(R.id.tv_tag_r_t);
        SimpleDraweeView dv_tag_r_t = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_r_t);
        ImageView iv_locked = holder.getImageView(R.id.iv_locked);
        final TextView tv_title = (TextView) holder.getViewById(R.id.tv_title);
        View v_selected = holder.getViewById(R.id.v_selected);

        v_selected.setVisibility(entity.isSelected() ? View.VISIBLE : View.GONE);

        // The card is 1/2.5 of the screen width; for example, a 1080 px screen gives 432 px.
        int width = (int) (DensityUtils.getScreenWidth(context) / 2.5f);
        // Layout params are written only when they differ, so a holder that is already sized is
        // left untouched.
        if (holder.itemView.getLayoutParams().width != width) {
            holder.itemView.getLayoutParams().width = width;
        }

        // The cover area is half the card width, for example 432 px gives 216 px. The gradient,
        // centre-tag area and selection overlay all share that height.
        int height = (int) (width / 2f);
        // Only the cover's height is checked, because the four views are always resized together.
        if (dv_cover.getLayoutParams().height != height) {
            dv_cover.getLayoutParams().height = height;
            v_gradual.getLayoutParams().height = height;
            rl_tag_center.getLayoutParams().height = height;
            v_selected.getLayoutParams().height = height;
        }

        // The last card gets a 13 dp right margin to end the strip; every other card gets 8 dp as
        // the gap to its neighbour.
        if (i == getItemCount() - 1) {
            holder.itemView.setPadding(0, 0,
                    DensityUtils.dip2px(context, 13), 0);
        } else {
            holder.itemView.setPadding(0, 0,
                    DensityUtils.dip2px(context, 8), 0);
        }

        // The lock shows when purchased is empty or parses to 0 or less. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        iv_locked.setVisibility(TextUtils.isEmpty(entity.getPurchased()) || (Integer.valueOf(entity.getPurchased()) <= 0) ? View.VISIBLE : View.GONE);
        // Appends "&size=400x" directly, so img_url is expected to already carry a query string.
        // The decode is capped at 400×400.
        DraweeLoader.loadImage(String.format("%s%s", entity.getImg_url(), "&size=400x"), dv_cover, new ResizeOptions(400, 400));
        if (TextUtils.isEmpty(entity.getTitle())) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(entity.getTitle());
            // Line count is only known after the TextView has been laid out. The check therefore
            // runs one second later on the main looper: multi-line titles are left-aligned and
            // single-line titles are centred.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tv_title.getLineCount() > 1) {
                        tv_title.setGravity(Gravity.LEFT);
                    } else {
                        tv_title.setGravity(Gravity.CENTER);
                    }
                }
            }, 1000);
        }
        // Corner and centre tags start hidden so a recycled holder shows none unless this entity has
        // them.
        tv_tag_l_t.setVisibility(View.GONE);
        dv_tag_l_t.setVisibility(View.GONE);
        tv_tag_r_t.setVisibility(View.GONE);
        dv_tag_r_t.setVisibility(View.GONE);
        tv_tag_center.setVisibility(View.GONE);
        dv_tag_center.setVisibility(View.GONE);
        if (entity.getTags() != null && entity.getTags().size() > 0) {
            // Tags are keyed by their position string. If two tags share a position, the later one
            // in the list wins.
            Map<String, SectionBean.TagBean> tagBeanMap = new HashMap<>();
            for (SectionBean.TagBean tagBean : entity.getTags()) {
                tagBeanMap.put(tagBean.position, tagBean);
            }
            SectionBean.TagBean tagCenter = tagBeanMap.get("center");//居中tag
            if (tagCenter != null) {
                CommonUtils2.bindTagView(tv_tag_center, dv_tag_center, tagCenter);
                // When the binder makes both the text and the image visible for the centre tag,
                // the text is hidden so that only the image shows.
                if (tv_tag_center.getVisibility() == View.VISIBLE && dv_tag_center.getVisibility() == View.VISIBLE) {
                    tv_tag_center.setVisibility(View.GONE);
                }
            }
            SectionBean.TagBean tagTL = tagBeanMap.get("l_t");//左上tag
            if (tagTL != null) {
                CommonUtils2.bindTagView(tv_tag_l_t, dv_tag_l_t, tagTL);
            }

            SectionBean.TagBean tagTR = tagBeanMap.get("r_t");//右上tag
            if (tagTR != null) {
                CommonUtils2.bindTagView(tv_tag_r_t, dv_tag_r_t, tagTR);
            }

            // Each corner label gets half of the width left after 30 dp. For example, 432 px at
            // density 3 gives (432 − 90) / 2 = 171 px.
            int single_max_width = (width - DensityUtils.dip2px(context, 30)) / 2;
            // With only one corner tag, the limit is reset to unbounded, undoing a cap left on a
            // recycled holder.
            if (tagTL != null && tagTR != null) {
                tv_tag_l_t.setMaxWidth(single_max_width);
                tv_tag_r_t.setMaxWidth(single_max_width);
            } else {
                tv_tag_l_t.setMaxWidth(Integer.MAX_VALUE);
                tv_tag_r_t.setMaxWidth(Integer.MAX_VALUE);
            }
        }
    }
}
