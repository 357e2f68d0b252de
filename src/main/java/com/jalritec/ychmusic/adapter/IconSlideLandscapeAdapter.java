/*
 * Binds one square icon tile per SectionBean.DataBean in a horizontally scrolling row, using the
 * item_icon_slide_landscape layout. bindData forwards to bindIconItem, which sizes the avatar from
 * the screen width and pads the tile by its position. It then loads the icon with a size suffix
 * appended to its URL and fills the title and the first tag that has text.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.SectionBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class IconSlideLandscapeAdapter extends RecyclerHeaderFooterAdapter<SectionBean.DataBean> {

    private Context ctx;
    /**
     * When true, the last tile also gets right padding, so the row ends with a margin.
     */
    private boolean fillLastRow;

    public IconSlideLandscapeAdapter(Context context, List mData, boolean fillLastRow) {
        super(context, mData, false);
        ctx = context;
        this.fillLastRow = fillLastRow;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_icon_slide_landscape;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, SectionBean.DataBean item) {
        bindIconItem(holder, position, item);
    }

    public void bindIconItem(BaseViewHolder holder, int position, SectionBean.DataBean item) {
        SimpleDraweeView dvAvatar = (SimpleDraweeView) holder.getViewById(R.id.dv_avatar);
        TextView tvName = holder.getTextView(R.id.tv_name);
        TextView tvTag = holder.getTextView(R.id.tv_tag);

        // Four tiles share the screen width minus 100 dp; at density 3 on a 1080-px screen that is
        // (1080 - 300) / 4 = 195 px per side. Layout params are only rewritten when they differ,
        // so a recycled holder that is already sized skips the change.
        int padding = 100;
        int itemSize = (DensityUtils.getScreenWidth(ctx) - DensityUtils.dip2px(ctx, padding)) / 4;
        if (dvAvatar.getLayoutParams().width != itemSize || dvAvatar.getLayoutParams().height != itemSize) {
            dvAvatar.getLayoutParams().width = itemSize;
            dvAvatar.getLayoutParams().height = itemSize;
            tvName.getLayoutParams().width = itemSize;
        }

        // Without fillLastRow even the last tile gets zero right padding; between tiles the next
        // tile's 10 dp left padding forms the gap.
        if (position == getItemCount() - 1 && fillLastRow) {
            holder.itemView.setPadding(DensityUtils.dip2px(ctx, 10), DensityUtils.dip2px(ctx, 10), DensityUtils.dip2px(ctx, 10), DensityUtils.dip2px(ctx, 10));
        } else {
            holder.itemView.setPadding(DensityUtils.dip2px(ctx, 10), DensityUtils.dip2px(ctx, 10), 0, DensityUtils.dip2px(ctx, 10));
        }

        String size = String.format("%s%s", item.icon, "&size=200x");
        DraweeLoader.loadImage(size, dvAvatar, new ResizeOptions(200, 200));

        // 标题
        if (TextUtils.isEmpty(item.title)) {
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(item.title);
        }

        // Hidden first so a recycled holder never keeps a tag from another item; it only becomes
        // visible when a tag with text is found below.
        tvTag.setVisibility(View.GONE);

        // 显示第一个非空标签
        if (item.tags != null && item.tags.size() > 0) {
            SectionBean.TagBean topTag = null;
            for (SectionBean.TagBean tags : item.tags) {
                if (!TextUtils.isEmpty(tags.tag)) {
                    topTag = tags;
                    break;
                }
            }

            if (topTag != null) {
                tvTag.setVisibility(View.VISIBLE);
                tvTag.setText(topTag.tag);
            }
        }
    }

}
