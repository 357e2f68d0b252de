/*
 * Binds a vertical list of LessonEntity rows of two kinds: template rows that hold a SectionBean,
 * and album cards that hold an AlbumBean. bindViewType maps each position to view type 234 for
 * entries whose type is "template" and to 233 otherwise, and getItemLayoutId picks the layout from
 * that code. bindLessonItem dispatches either to bindTemplateRow, which builds a nested grid
 * RecyclerView through SectionListHelper, or to bindAlbumItem, which fills cover, tags,
 * difficulty, progress, price and group info. Both check the previous row's view type to decide on
 * the 10 dp divider, so a row's look depends on its neighbour's data.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.LessonEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.ui.customview.TextViewBorder;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.SectionListHelper;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonAdapter extends RecyclerHeaderFooterAdapter<LessonEntity> {

    private Context ctx;

    public LessonAdapter(Context context, List mData) {
        super(context, mData);
        ctx = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // 234 must match the code bindViewType returns for template entries; every other type,
        // including 233, uses the album layout.
        switch (viewType) {
            case 234:
                return R.layout.item_lesson_template;
            default:
                return R.layout.item_album;
        }
    }

    @Override
    protected int bindViewType(int position) {
        // The position counts the header when one is shown, so one is subtracted to index mData. A
        // negative result, as for the header itself or for the position - 1 calls from the bind
        // methods, is clamped to the first entry.
        if (mShowHeader) {
            position -= 1;
        }
        if (position < 0) {
            position = 0;
        }

        // Only negative positions are clamped; an index at or past the end of mData is passed to
        // get unchanged.
        LessonEntity lessonEntity = mData.get(position);
        String type = lessonEntity.getType();
        if ("template".equalsIgnoreCase(type)) {
            return 234;
        } else {
            return 233;
        }
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, LessonEntity item) {
        bindLessonItem(holder, position, item);
    }

    public void bindLessonItem(BaseViewHolder holder, int position, LessonEntity item) {
        // The view type is recomputed from the same position rather than read from the holder.
        int viewType = bindViewType(position);
        switch (viewType) {
            case 234:
                // An entry whose data does not match its view type is skipped, and the holder
                // keeps whatever it showed before.
                if (item.getData() instanceof SectionBean) {
                    SectionBean sectionBean = (SectionBean) item.getData();
                    bindTemplateRow(holder, position, sectionBean);
                }
                break;
            default:
                if (item.getData() instanceof AlbumBean) {
                    AlbumBean albumBean = (AlbumBean) item.getData();
                    bindAlbumItem(holder, position, albumBean);
                }
                break;
        }
    }

    private void bindTemplateRow(BaseViewHolder holder, int position, SectionBean sectionBean) {
        // buildSections takes a list, so the single SectionBean is wrapped in a one-item list.
        List rowData = new ArrayList();
        rowData.add(sectionBean);

        // For the first data row this yields the type of the row itself, because bindViewType
        // clamps -1 to 0; the first-row branch below covers that case.
        int lastViewType = bindViewType(position - 1);
        // Example: with a header, adapter position 3 gives dataPosition 2, while position 0 gives
        // -1, which is treated as 0.
        int dataPosition = (mShowHeader ? -1 : 0) + position;

        List<SectionBean.NearbyBean> rowSections = null;
        // The first row and a row after an album pass true, while a row right after another
        // template passes false. Consecutive templates therefore build their sections with that
        // flag off and without a divider between them.
        if ((dataPosition < 0 ? 0 : dataPosition) == 0) {
            holder.getViewById(R.id.v_divide_dp_10).setVisibility(View.GONE);
            // 是否显示title
            rowSections = SectionListHelper.buildSections(mContext, rowData, true);
        } else {
            if (lastViewType == 234) {
                holder.getViewById(R.id.v_divide_dp_10).setVisibility(View.GONE);
                // 是否显示title
                rowSections = SectionListHelper.buildSections(mContext, rowData, false);
            } else {
                holder.getViewById(R.id.v_divide_dp_10).setVisibility(View.VISIBLE);
                // 是否显示title
                rowSections = SectionListHelper.buildSections(mContext, rowData, true);
            }
        }

        RecyclerView recyclerView = (RecyclerView) holder.getViewById(R.id.rv_template);
        // A null or empty section list hides the grid entirely.
        if (rowSections != null && rowSections.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter and layout manager are created on every bind, so no grid state from a
            // recycled holder carries over; the click listener is built for this new adapter.
            RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> sectionAdapter = SectionListHelper.createSectionAdapter(mContext);
            sectionAdapter.setData(rowSections);
            sectionAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, sectionAdapter));
            RecyclerView.LayoutManager layoutManager = SectionListHelper.createGridLayoutManager(mContext, sectionAdapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(sectionAdapter);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void bindAlbumItem(BaseViewHolder holder, int position, AlbumBean albumBean) {
        int lastViewType = bindViewType(position - 1);
        int dataPosition = (mShowHeader ? -1 : 0) + position;

        // The divider is hidden on the first data row and between two album cards, and shown only
        // when the card follows a template row.
        if ((dataPosition < 0 ? 0 : dataPosition) == 0 || lastViewType == 233) {
            holder.getViewById(R.id.v_divide_dp_10).setVisibility(View.GONE);
        } else {
            holder.getViewById(R.id.v_divide_dp_10).setVisibility(View.VISIBLE);
        }

        // 封面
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

        // 难度
        RatingBar rb_difficulty = (RatingBar) holder.getViewById(R.id.rb_difficulty);
        ImageView ivStatus = (ImageView) holder.getViewById(R.id.status);
        TextView pay_title = (TextView) holder.findView(R.id.title);
        TextView pay_num = (TextView) holder.findView(R.id.num_yuedou);
        TextView difficultyText = holder.getTextView(R.id.difficulty);
        TextView joinNum = holder.getTextView(R.id.join_num);
        ProgressBar progressBar = (ProgressBar) holder.getViewById(R.id.progress_bar);
        TextViewBorder tvTitleTag = (TextViewBorder) holder.getViewById(R.id.tv_title_tag);

        // 原价
        TextView tv_price_origin = holder.getTextView(R.id.price_origin);

        // The cover spans the screen minus 16 dp at 16:9; on a 1080-px screen where 16 dp is 48
        // px, a width of 1032 gives a height of 1032 × 9 / 16 = 580 in integer math.
        int leftRightMargin = DensityUtils.dip2px(mContext, 16);
        int itemWidth = DensityUtils.getScreenWidth(mContext) - leftRightMargin;
        int itemHeight = itemWidth * 9 / 16;

        if (dvCover.getLayoutParams().height != itemHeight) {
            dvCover.getLayoutParams().height = itemHeight;
            vGradual.getLayoutParams().height = itemHeight;
            rlCover.getLayoutParams().height = itemHeight;
        }

        // 封面
        if (TextUtils.isEmpty(albumBean.cover_url)) {
            // The built URL is stored on the bean, so later binds of the same album reuse it
            // instead of building it again.
            albumBean.cover_url = PFInterface.imageAttachmentUrl(String.format("%s", albumBean.cover));
        }
        String cover = String.format("%s%s", albumBean.cover_url, "&size=600x");
        DraweeLoader.loadImage(cover, dvCover, new ResizeOptions(600, 600));

        // Cover tags and the gradient are reset because holders are recycled. Only tags present on
        // this album are bound again.
        vGradual.setVisibility(View.VISIBLE);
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
        if (albumBean.tags != null && albumBean.tags.size() > 0) {
            Map<String, SectionBean.TagBean> tagsPosition = new HashMap<>();
            for (SectionBean.TagBean tags : albumBean.tags) {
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
                CommonUtils2.bindTagView(tvTagLeftBottom, dvTagLeftBottom, leftBottomTag);
            }

            SectionBean.TagBean rightTopTag = tagsPosition.get("r_t");
            if (rightTopTag != null) {
                CommonUtils2.bindTagView(tvTagRightTop, dvTagRightTop, rightTopTag);
            }

            SectionBean.TagBean rightBottomTag = tagsPosition.get("r_b");
            if (rightBottomTag != null) {
                CommonUtils2.bindTagView(tvTagRightBottom, dvTagRightBottom, rightBottomTag);
            }

            // With itemWidth 1032 and 30 dp as 90 px, each tag of a left–right pair is capped at
            // (1032 - 90) / 2 = 471 px.
            int tagWidth = (itemWidth - DensityUtils.dip2px(mContext, 30)) / 2;
            // 左右标签显示时设置最大宽度
            // 上面最多放置两个tag
            if (lefTopTag != null && rightTopTag != null) {
                tvTagLeftTop.setMaxWidth(tagWidth);
                tvTagRightTop.setMaxWidth(tagWidth);
            } else {
                tvTagLeftTop.setMaxWidth(Integer.MAX_VALUE);
                tvTagRightTop.setMaxWidth(Integer.MAX_VALUE);
            }
            // Here the gradient is hidden when both bottom tags are present and shown otherwise.
            // When the album has no tags at all, the gradient stays shown from the reset above.
            if (leftBottomTag != null && rightBottomTag != null) {
                tvTagLeftBottom.setMaxWidth(tagWidth);
                tvTagRightBottom.setMaxWidth(tagWidth);
                vGradual.setVisibility(View.GONE);
            } else {
                tvTagLeftBottom.setMaxWidth(Integer.MAX_VALUE);
                tvTagRightBottom.setMaxWidth(Integer.MAX_VALUE);
                vGradual.setVisibility(View.VISIBLE);
            }

        }

        // A difficulty of zero or below hides the whole difficulty row, including the join count
        // shown in it; a positive value goes straight to the rating bar.
        if (albumBean.difficulty <= 0) {
            holder.findView(R.id.difficulty_layout).setVisibility(View.GONE);
        } else {
            holder.findView(R.id.difficulty_layout).setVisibility(View.VISIBLE);
            difficultyText.setText("难度");
            rb_difficulty.setVisibility(View.VISIBLE);
            rb_difficulty.setRating(albumBean.difficulty);
            joinNum.setText(String.format("%s人参与学习", albumBean.join_num));
        }

        // A negative progress hides the bar; otherwise progress is scaled by 100, so 0.35 becomes
        // 35.
        if (albumBean.progress < 0) {
            holder.findView(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            holder.findView(R.id.progress_layout).setVisibility(View.VISIBLE);
            progressBar.setProgress((int) (albumBean.progress * 100));
        }

        if (!TextUtils.isEmpty(albumBean.title)) {
            pay_title.setText(albumBean.title);
        } else {
            // Cleared explicitly so a recycled holder does not keep the previous album's title.
            pay_title.setText("");
        }

        // formatPrice is called before the emptiness check, so it receives the raw price string
        // even when that string is empty.
        pay_num.setText(String.format("%s%s", "￥", CommonUtils2.formatPrice(albumBean.price)));
        float price = 0;
        // An empty or null price counts as 0 and hides the amount; a non-numeric string makes
        // Float.valueOf throw NumberFormatException.
        if (!TextUtils.isEmpty(albumBean.price)) {
            price = Float.valueOf(albumBean.price);
        }
        pay_num.setVisibility(price > 0 ? View.VISIBLE : View.GONE);

        // The original-price text is cleared before bindPriceViews runs, so only what that call
        // writes is shown. The call also receives pay_num, so any visibility it sets there
        // overrides the one chosen above.
        tv_price_origin.setText("");
        CommonUtils2.bindPriceViews(albumBean.discount, pay_num, tv_price_origin, null, albumBean.price, albumBean.disc_begin, albumBean.disc_end);
        tv_price_origin.setVisibility(View.VISIBLE);

        // A non-null is_group above 0 marks a group course. Because this runs after the difficulty
        // block, it forces the difficulty row visible, hides the rating bar and replaces the label
        // with the chapter count, even when difficulty was 0 or below. A non-numeric is_group
        // makes Integer.valueOf throw.
        if (!(albumBean.is_group == null || Integer.valueOf(albumBean.is_group) <= 0)) {
            tvTitleTag.setVisibility(View.VISIBLE);
            holder.findView(R.id.difficulty_layout).setVisibility(View.VISIBLE);
            rb_difficulty.setVisibility(View.GONE);
            difficultyText.setText("课程" + albumBean.album_num + "章");
            joinNum.setText(String.format("%s人参与学习", albumBean.join_num));
        } else {
            tvTitleTag.setVisibility(View.GONE);
        }
    }
}
