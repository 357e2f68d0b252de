/*
 * Binds a flat list of NearbyBean rows into a RecyclerView, where each row points at a SectionBean
 * and, for single-item templates, at one element of that section's datas. bindViewType turns an
 * adapter position into a numeric view type from the row's header flag and the section's style
 * string, getItemLayoutId maps that type to a layout, and bindData routes through bindItem to one
 * binder per template. Slide templates build a nested horizontal RecyclerView and store its scroll
 * position on the row, and the banner template builds a ConvenientBanner. The img_arrange binder
 * keeps divider state across binds in two fields, so its result depends on the order positions are
 * bound. Every tap target calls HtmlViewHelper.checkLink and opens the link only when that returns
 * true.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.SectionBean;
import com.jalritec.util.CommonUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.banner.RecommendBannerHolder;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Relies on the base class for mData, mShowHeader and mContext and for calling bindData with each
 * holder.
 */
public class SectionAdapter extends RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> {

    private Context context;
    /**
     * Maps an adapter position to that img_arrange cell's index within its run of consecutive
     * img_arrange rows. A later rebind of a mid-run position reuses the index instead of the
     * moving counter.
     */
    private SparseIntArray sectionPositions;
    /**
     * Running counter of img_arrange cells bound in a row. It is one field shared by every run in
     * the list, so its value follows bind order rather than list order.
     */
    private int consecutiveCount;

    /**
     * The raw List goes straight to the base class. This class only adds the context and the empty
     * divider-index map.
     */
    public SectionAdapter(Context context , List data){
        super(context,data);
        this.context = context;
        this.sectionPositions = new SparseIntArray();
    }

    /**
     * Also called by bindItem and by bindImgArrange for neighbour positions, so it must stay a
     * pure lookup with no side effects.
     */
    @Override
    protected int bindViewType(int position) {
        // With a header shown, adapter positions run one ahead of data indices. Position 0 is
        // then the header slot and reads no item.
        int index = position + (mShowHeader ? -1 : 0);
        // With the header shown, position 0 also reports 233, the same value as a section header
        // row.
        if (index < 0) {
            return 233;
        }
        // The style is read before the header check, so it is fetched for header rows too, even
        // though only non-header rows use it.
        String style = mData.get(index).getSectionBean().style;
        // 233 为分组头部，234~240 按 style 区分，未知 style 按 standard 处理
        if(mData.get(index).isHeader()){
            return 233;
        }else{
            // Matching ignores case, so "IT_LR" or "It_Lr" gives 236. For example, with the header
            // shown, position 3 reads mData index 2.
            if(style.equalsIgnoreCase("standard")) {
                return 234;
            }else if(style.equalsIgnoreCase("it_ud")) {
                return 235;
            }else if (style.equalsIgnoreCase("it_lr")){
                return 236;
            }else if (style.equalsIgnoreCase("img_arrange")){
                return 237;
            }else if (style.equalsIgnoreCase("img_slide")){
                return 238;
            }else if (style.equalsIgnoreCase("img_slide_landscape")){
                return 239;
            }else if (style.equalsIgnoreCase("icon_slide_landscape")){
                return 240;
            }else{
                return 234;
            }
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // Starts from the standard layout, so 234 and any type outside 233 to 240 inflate the same
        // layout that bindItem's default branch binds.
        int layoutId = R.layout.item_template_standard;
        switch (viewType) {
            case 233:
                layoutId = R.layout.item_template_header;
                break;
            case 234:
                layoutId = R.layout.item_template_standard;
                break;
            case 236:
                layoutId = R.layout.item_template_it_lr;
                break;
            case 235:
                layoutId = R.layout.item_template_it_ud;
                break;
            case 237:
                layoutId = R.layout.item_template_img_arrange;
                break;
            case 238:
                layoutId = R.layout.item_template_img_slid;
                break;
            case 239:
                layoutId = R.layout.item_template_img_slid_landscape;
                break;
            case 240:
                layoutId = R.layout.item_template_icon_slid_landscape;
                break;
            default:
                break;
        }
        return layoutId;
    }
    @Override
    public void bindData(BaseViewHolder holder, int position, SectionBean.NearbyBean item) {
        // All binding work goes through bindItem, which recomputes the view type from the position
        // instead of reading the holder's type.
        bindItem(holder, position, item);
    }
    public void bindItem(BaseViewHolder holder, int position, SectionBean.NearbyBean item) {

        // A Java switch jumps to the matching case whatever the textual order, so the default
        // placed second still catches only 234 and unmatched values.
        switch (bindViewType(position)) {
            case 233:
                bindHeader(holder, item);
                break;
            default:
                bindStandard(holder, item);
                break;
            case 236:
                bindItLeftRight(holder, item);
                break;
            case 235:
                bindItUpDown(holder, item);
                break;
            case 237:
                bindImgArrange(holder, item,position);
                break;
            case 238:
                bindBanner(holder, item);
                break;
            case 239:
                bindImgSlideLandscape(holder, item);
                break;
            case 240:
                bindIconSlideLandscape(holder, item);
                break;
        }
    }

    // 左右icon
    private void bindIconSlideLandscape(BaseViewHolder holder, final SectionBean.NearbyBean item) {

        // A new layout manager and inner adapter are created on every bind, so a recycled row
        // shows only the current section's items.
        RecyclerView recyclerView = (RecyclerView) holder.getViewById(R.id.rv_content);

        List<SectionBean.DataBean> dataBeanList = item.getSectionBean().datas;

        // A null or empty datas list hides the inner list and skips all adapter setup.
        if (dataBeanList != null && dataBeanList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // 不能滚动到空白页
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            final LinearLayoutManager llManager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(llManager);
            recyclerView.setHasFixedSize(true);
            boolean hasMore;
            // hasMore is true only when both options and options.more are present. The inner
            // adapter receives its inverse as the third argument.
            if (item.getSectionBean().options == null || item.getSectionBean().options.more == null) {
                hasMore = false;
            }else {
                hasMore = true;
            }
            final IconSlideLandscapeAdapter iconSlideLandscapeAdapter = new IconSlideLandscapeAdapter(mContext,dataBeanList,!hasMore);

            // 有查看所有
            if(!hasMore){
                // With no "more" entry the footer is hidden. Otherwise a footer view inflated
                // without a parent is passed to showFooter below.
                iconSlideLandscapeAdapter.hideFooter();
            }else{
                View view = LayoutInflater.from(mContext).inflate(R.layout.footer_icon_slide_landscape, null);
                RelativeLayout rl_icon_slide_landscape = (RelativeLayout) view.findViewById(R.id.rl_icon_slide_landscape);
                DraweeView dvMore = (DraweeView) view.findViewById(R.id.dv_more);
                TextView tvMore = (TextView) view.findViewById(R.id.tv_title);

                // Example: with a screen width of 1080 and dip2px(context, 100f) returning 300,
                // width is 780 and each footer square is 780 / 4 = 195.
                int width = DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 100f);
                int footerItemSize = width / 4;
                // The view is freshly inflated, so this compares against the layout file's sizes.
                // tvMore's width is set only when the icon size differs.
                if (dvMore.getLayoutParams().width != footerItemSize ||
                    dvMore.getLayoutParams().height != footerItemSize){
                    dvMore.getLayoutParams().width = footerItemSize;
                    dvMore.getLayoutParams().height = footerItemSize;
                    tvMore.getLayoutParams().width = footerItemSize;
                }

                iconSlideLandscapeAdapter.showFooter(view);
                // 文字
                if(TextUtils.isEmpty(item.getSectionBean().options.more.title)){
                    tvMore.setVisibility(View.GONE);
                }else {
                    tvMore.setVisibility(View.VISIBLE);
                    tvMore.setText(item.getSectionBean().options.more.title);
                }

                // 图片
                DraweeLoader.loadImage(String.format("%s%s", item.getSectionBean().options.more.icon, "&size=200x"), dvMore,new ResizeOptions(200,200));
                // 点击事件
                rl_icon_slide_landscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // options.more.link is read at tap time from the row bean, not copied at
                        // bind time. An empty link does nothing.
                        if (!TextUtils.isEmpty(item.getSectionBean().options.more.link)) {
                            if (HtmlViewHelper.checkLink(item.getSectionBean().options.more.link, mContext, false)) {
                                HtmlViewHelper.openLink(item.getSectionBean().options.more.link, mContext, false);
                            }
                        }
                    }
                });
            }

            iconSlideLandscapeAdapter.setOnItemClickListener(new OnItemClickListener2()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    // The list comes from the inner adapter at tap time, and positions at or past
                    // its size are ignored.
                    List<SectionBean.DataBean> dataBeanList = iconSlideLandscapeAdapter.getData();
                    if(dataBeanList != null && dataBeanList.size() > position){
                        SectionBean.DataBean dataBean = dataBeanList.get(position);
                        if (!TextUtils.isEmpty(dataBean.link)) {
                            if (HtmlViewHelper.checkLink(dataBean.link, mContext, false)) {
                                HtmlViewHelper.openLink(dataBean.link, mContext, false);
                            }
                        }
                    }
                }
                @Override
                public void onItemLongClick(View view, int position)
                {
                    // 长按
                }
            });

            recyclerView.setAdapter(iconSlideLandscapeAdapter);
            // The item keeps the horizontal scroll position so a recycled row reopens where it was
            // left. The position is restored here and saved when scrolling stops, and only a
            // non-negative value from llManager.findFirstCompletelyVisibleItemPosition() is stored.
            recyclerView.scrollToPosition(item.getFirstCompletelyVisibleItemPosition());

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The position is saved only once scrolling settles, so intermediate positions
                    // during a fling are never stored.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (llManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                            item.setFirstCompletelyVisibleItemPosition(llManager.findFirstCompletelyVisibleItemPosition());
                        }
                    }
                }
            });
        } else {
            recyclerView.setVisibility(View.GONE);
        }

    }
    // 左右大图
    private void bindImgSlideLandscape(BaseViewHolder holder, final SectionBean.NearbyBean item) {

        // Same nested-list scheme as the icon row, with no footer. Sizing is handed to
        // ImageSlideLandscapeAdapter.
        RecyclerView recyclerView = (RecyclerView) holder.getViewById(R.id.rv_content);

        List<SectionBean.DataBean> dataBeanList = item.getSectionBean().datas;

        if (dataBeanList != null && dataBeanList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            // 不能滚动到空白页
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            final LinearLayoutManager llManager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(llManager);
            recyclerView.setHasFixedSize(true);
            boolean iconCircle = false;
            // 初始化设置
            float W_H = 2f;
            float col = 1.7f;
            // The defaults survive when options is null or a value is not positive. For example,
            // options.col 0 keeps 1.7, while getW_H() 1.5 replaces 2.
            if (item.getSectionBean().options != null) {
                W_H = item.getSectionBean().options.getW_H() > 0 ? item.getSectionBean().options.getW_H() : W_H; // 长宽比
                col = item.getSectionBean().options.col > 0 ? item.getSectionBean().options.col : col;           // 显示几个
                iconCircle = item.getSectionBean().options.icon_circle;
            }
            final ImageSlideLandscapeAdapter imgSlideLandscapeAdapter = new ImageSlideLandscapeAdapter(mContext,dataBeanList,W_H,col,iconCircle);
            imgSlideLandscapeAdapter.setOnItemClickListener(new OnItemClickListener2()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    List<SectionBean.DataBean> dataBeanList = imgSlideLandscapeAdapter.getData();
                    if(dataBeanList != null && dataBeanList.size() > position){
                        SectionBean.DataBean dataBean = dataBeanList.get(position);
                        if (!TextUtils.isEmpty(dataBean.link)) {
                            if (HtmlViewHelper.checkLink(dataBean.link, mContext, false)) {
                                HtmlViewHelper.openLink(dataBean.link, mContext, false);
                            }
                        }
                    }
                }
                @Override
                public void onItemLongClick(View view, int position)
                {
                    // 长按
                }
            });

            recyclerView.setAdapter(imgSlideLandscapeAdapter);
            // Restores the column saved by the idle-scroll listener below, as in the icon row.
            recyclerView.scrollToPosition(item.getFirstCompletelyVisibleItemPosition());

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (llManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                            item.setFirstCompletelyVisibleItemPosition(llManager.findFirstCompletelyVisibleItemPosition());
                        }
                    }
                }
            });
        } else {
            recyclerView.setVisibility(View.GONE);
        }

    }
    // banner
    private void bindBanner(BaseViewHolder holder, final SectionBean.NearbyBean item) {

        // Declared final because the click listener reads it later.
        final List<SectionBean.DataBean> dataBeanList = item.getSectionBean().datas;
        // The banner layout's root is cast to FrameLayout and used directly as the banner's
        // container.
        final FrameLayout adVertical = (FrameLayout) holder.itemView;

        if (dataBeanList != null && dataBeanList.size() > 0) {
            adVertical.setVisibility(View.VISIBLE);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) adVertical.getLayoutParams();

            // 初始化设置
            float W_H = 2f;
            if (item.getSectionBean().options != null) {
                W_H = item.getSectionBean().options.getW_H() > 0 ? item.getSectionBean().options.getW_H() : W_H; // 长宽比
            }

            // The height follows the screen width over the ratio. For example, 1080 / 2 gives 540,
            // and with W_H 1.5 it gives 720, truncated to int.
            int itemHeight = (int) (DensityUtils.getScreenWidth(context) / W_H);
            if (layoutParams.height != itemHeight) {
                layoutParams.height = itemHeight;
            }
            // A new banner is built on every bind. removeAllViews below drops the previous one, so
            // the container holds one banner at a time.
            ConvenientBanner convenientBanner = new ConvenientBanner(context);
            convenientBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            // Several pages loop with visible dots. A single page does not loop, and both of its
            // indicator states use the same drawable.
            if(dataBeanList.size() > 1){
                convenientBanner.setCanLoop(true);
                convenientBanner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
            }else{
                convenientBanner.setCanLoop(false);
                convenientBanner.setPageIndicator(new int[]{R.drawable.shape_indicator_transparent, R.drawable.shape_indicator_transparent});
            }
            convenientBanner.setcurrentitem(0);
            // Auto-turn interval of 5000 ms, started before the pages are set.
            convenientBanner.startTurning(5000);
            convenientBanner.setPages(
                    new CBViewHolderCreator<RecommendBannerHolder>() {
                        @Override
                        public RecommendBannerHolder createHolder() {
                            return new RecommendBannerHolder();
                        }
                    }, dataBeanList);


            convenientBanner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Returns early whenever CommonUtils.isFastClick() reports true, dropping that
                    // tap.
                    if(CommonUtils.isFastClick()) return;
                    // Guards both ends of the index before reading the captured list.
                    if(position >= 0 && dataBeanList.size() > position){
                        SectionBean.DataBean dataBean = dataBeanList.get(position);
                        if (!TextUtils.isEmpty(dataBean.link)) {
                            if (HtmlViewHelper.checkLink(dataBean.link, context, false)) {
                                HtmlViewHelper.openLink(dataBean.link, context, false);
                            }
                        }
                    }
                }
            });

            adVertical.removeAllViews();
            adVertical.addView(convenientBanner);
        } else {
            adVertical.setVisibility(View.GONE);
        }
    }
    private void bindImgArrange(BaseViewHolder holder, final SectionBean.NearbyBean item, int position) {

        SimpleDraweeView dv_cover = (SimpleDraweeView) holder.getViewById(R.id.dv_cover);
        View v_gradual = holder.getViewById(R.id.v_gradual);
        View v_left  = holder.getViewById(R.id.v_left);
        View v_right = holder.getViewById(R.id.v_right);
        // 居中
        RelativeLayout rl_tag_center = (RelativeLayout) holder.getViewById(R.id.rl_tag_center);
        TimeTextView tv_tag_center = (TimeTextView) holder.getViewById(R.id.tv_tag_center);
        SimpleDraweeView dv_tag_center = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_center);
        // 左上
        TimeTextView tv_tag_l_t = (TimeTextView) holder.getViewById(R.id.tv_tag_l_t);
        SimpleDraweeView dv_tag_l_t = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_l_t);
        // 左下
        TimeTextView tv_tag_l_b = (TimeTextView) holder.getViewById(R.id.tv_tag_l_b);
        SimpleDraweeView dv_tag_l_b = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_l_b);
        // 右上
        TimeTextView tv_tag_r_t = (TimeTextView) holder.getViewById(R.id.tv_tag_r_t);
        SimpleDraweeView dv_tag_r_t = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_r_t);
        // 右下
        TimeTextView tv_tag_r_b = (TimeTextView) holder.getViewById(R.id.tv_tag_r_b);
        SimpleDraweeView dv_tag_r_b = (SimpleDraweeView) holder.getViewById(R.id.dv_tag_r_b);
        SimpleDraweeView dv_icon = (SimpleDraweeView) holder.getViewById(R.id.dv_icon);
        TextView tv_title = (TextView) holder.getViewById(R.id.tv_title);
        TextView tv_detail = (TextView) holder.getViewById(R.id.tv_detail);

        // 初始化设置
        float w_h = 2f;
        // Defaults are a ratio of 2 and one column. Options replace them only with positive
        // values.
        float col = 1f;
        boolean iconCircle = false;
        if (item.getSectionBean().options != null) {
            w_h = item.getSectionBean().options.getW_H() > 0 ? item.getSectionBean().options.getW_H() : w_h;  // 长宽比
            col = item.getSectionBean().options.col > 0 ? item.getSectionBean().options.col : col;             // 显示几个
            iconCircle = item.getSectionBean().options.icon_circle;
        }

        // Example: col 2 subtracts dip2px(26). If the screen is 1080 and that returns 78, the
        // container is 1002, itemWidth is 501 and itemHeight is (int) 250.5 = 250.
        int containerWidth = DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 20f + (col - 1) * 6f);
        int itemWidth  = (int) (containerWidth / col);
        int itemHeight = (int) (itemWidth / w_h);
        // The gradient and the centred tag box are kept the same height as the cover. All three
        // are written only when the cover's height changes.
        if (dv_cover.getLayoutParams().height != itemHeight) {
            dv_cover.getLayoutParams().height = itemHeight;
            v_gradual.getLayoutParams().height = itemHeight; // 渐变图和封面一样高
            rl_tag_center.getLayoutParams().height = itemHeight; // 居中标签和封面一样高
        }
        // 分割线逻辑
        int aa_count = sectionPositions.get(position);
        // Only positions with a neighbour on both sides compare neighbour types. The first and
        // last adapter positions take the fixed branches below.
        if (position > 0 && position < getItemCount() - 1) {
            if (bindViewType(position  - 1) == 237) {
                if(bindViewType(position + 1) == 237){
                    consecutiveCount++;
                    // A cached index wins over the counter, so scrolling back to a mid-run cell
                    // keeps the divider it first got.
                    if (aa_count == 0) {
                        aa_count = consecutiveCount;
                    }
                    if(col == 1){
                        v_left.setVisibility(View.VISIBLE);
                        v_right.setVisibility(View.VISIBLE);
                    }else{
                        // col is a float, so the remainder is too. With col 2, index 2 gives 0
                        // (right divider only) and index 3 gives 1 (left only). With col 1.7,
                        // index 3 gives 1.3, so both are hidden.
                        if (aa_count % col == 0) {
                            v_left.setVisibility(View.GONE);
                            v_right.setVisibility(View.VISIBLE);
                        } else if (aa_count % col == 1) {
                            v_left.setVisibility(View.VISIBLE);
                            v_right.setVisibility(View.GONE);
                        } else {
                            v_left.setVisibility(View.GONE);
                            v_right.setVisibility(View.GONE);
                        }
                    }
                }else{
                    // Last cell of a run: the counter and the index reset to 0, and only the right
                    // divider shows.
                    aa_count = consecutiveCount = 0;
                    v_left.setVisibility(View.GONE);
                    v_right.setVisibility(View.VISIBLE);
                }
            }else{
                if(bindViewType(position + 1) == 237){
                    // First cell of a run: the counter restarts at 1, matching the "remainder 1"
                    // pattern of left divider only.
                    aa_count = consecutiveCount = 1;
                    v_left.setVisibility(View.VISIBLE);
                    v_right.setVisibility(View.GONE);
                }else{
                    // An img_arrange cell with no img_arrange neighbour shows both dividers.
                    aa_count = consecutiveCount = 0;
                    v_left.setVisibility(View.VISIBLE);
                    v_right.setVisibility(View.VISIBLE);
                }
            }
        }else {
            // Position 0 opens a run at index 1. The last adapter position stores 0. Both use
            // right-only dividers when col is not 1.
            if (position <= 0) {
                aa_count = consecutiveCount = 1;
                if(col == 1){
                    v_left.setVisibility(View.VISIBLE);
                    v_right.setVisibility(View.VISIBLE);
                }else{
                    v_left.setVisibility(View.GONE);
                    v_right.setVisibility(View.VISIBLE);
                }
            } else {
                aa_count = consecutiveCount = 0;
                if(col == 1){
                    v_left.setVisibility(View.VISIBLE);
                    v_right.setVisibility(View.VISIBLE);
                }else{
                    v_left.setVisibility(View.GONE);
                    v_right.setVisibility(View.VISIBLE);
                }
            }
        }
        // 保存位置
        sectionPositions.put(position, aa_count);


        // 文字部分
        SectionBean.DataBean dataBean = item.getSectionBean().datas.get(item.getDataBeanIndex());
        // 加载封面底图
        DraweeLoader.loadImage(String.format("%s%s", dataBean.img, "&size=600x"),dv_cover,new ResizeOptions(600,600));

        if(TextUtils.isEmpty(dataBean.icon)){
            dv_icon.setVisibility(View.GONE);
        }else{
            dv_icon.setVisibility(View.VISIBLE);
            // A circle when options ask for it, otherwise corners rounded by dip2px(context, 1).
            RoundingParams roundingParams = iconCircle ? RoundingParams.asCircle() : RoundingParams.fromCornersRadius(DensityUtils.dip2px(context,1f));
            dv_icon.getHierarchy().setRoundingParams(roundingParams);
            DraweeLoader.loadImage(String.format("%s%s", dataBean.icon, "&size=100x"), dv_icon, new ResizeOptions(100, 100));
        }

        if(TextUtils.isEmpty(dataBean.title)){
            tv_title.setVisibility(View.GONE);
        }else{
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(dataBean.title);
        }
        if(TextUtils.isEmpty(dataBean.detail)){
            tv_detail.setVisibility(View.GONE);
        }else{
            tv_detail.setVisibility(View.VISIBLE);
            tv_detail.setText(dataBean.detail);
        }


        // 标签重置
        tv_tag_center.setVisibility(View.GONE);
        dv_tag_center.setVisibility(View.GONE);
        v_gradual.setVisibility(View.GONE);
        tv_tag_l_t.setVisibility(View.GONE);
        dv_tag_l_t.setVisibility(View.GONE);
        tv_tag_l_b.setVisibility(View.GONE);
        dv_tag_l_b.setVisibility(View.GONE);
        tv_tag_r_t.setVisibility(View.GONE);
        dv_tag_r_t.setVisibility(View.GONE);
        tv_tag_r_b.setVisibility(View.GONE);
        dv_tag_r_b.setVisibility(View.GONE);

        if(dataBean.tags != null && dataBean.tags.size() > 0){

            // 角标处理
            Map<String, SectionBean.TagBean> tagMap = new HashMap<>();
            for (SectionBean.TagBean tag : dataBean.tags) {
                tagMap.put(tag.position, tag);
            }

            // center
            SectionBean.TagBean tag_center = tagMap.get("center");
            if (tag_center != null) {
                CommonUtils2.bindTagView(tv_tag_center, dv_tag_center, tag_center);
                // When bindTagView shows both text and image for the centre tag, the text is
                // hidden so only the image remains.
                if(tv_tag_center.getVisibility() == View.VISIBLE && dv_tag_center.getVisibility() == View.VISIBLE){
                    tv_tag_center.setVisibility(View.GONE);
                }
            }

            // 左上
            SectionBean.TagBean tag_l_t = tagMap.get("l_t");
            if (tag_l_t != null) {
                CommonUtils2.bindTagView(tv_tag_l_t, dv_tag_l_t, tag_l_t);
            }
            // 左下
            SectionBean.TagBean tag_l_b = tagMap.get("l_b");
            if (tag_l_b != null) {
                // This overwrites color on the tag bean itself, so the change stays in the model
                // after binding. The right-bottom tag gets the same treatment.
                tag_l_b.color = "0:0:0:0";
                CommonUtils2.bindTagView(tv_tag_l_b, dv_tag_l_b, tag_l_b);
            }
            // 右上
            SectionBean.TagBean tag_r_t = tagMap.get("r_t");
            if (tag_r_t != null) {
                CommonUtils2.bindTagView(tv_tag_r_t, dv_tag_r_t, tag_r_t);
            }
            // 右下
            SectionBean.TagBean tag_r_b = tagMap.get("r_b");
            if (tag_r_b != null) {
                tag_r_b.color = "0:0:0:0";
                CommonUtils2.bindTagView(tv_tag_r_b, dv_tag_r_b, tag_r_b);
            }


            // 两个文字都显示时要省略
            int tagShowSize = (itemWidth - DensityUtils.dip2px(context, 30f)) / 2;

            // 做左，有左和右就两个都限制，如果只有做上就全宽
            if(tag_l_t != null && tag_r_t != null){
                tv_tag_l_t.setMaxWidth(tagShowSize);
                tv_tag_r_t.setMaxWidth(tagShowSize);
            }else{
                tv_tag_l_t.setMaxWidth(Integer.MAX_VALUE);
                tv_tag_r_t.setMaxWidth(Integer.MAX_VALUE);
            }
            // 左下 右下 角标
            if(tag_l_b != null && tag_r_b != null){
                tv_tag_l_b.setMaxWidth(tagShowSize);
                tv_tag_r_b.setMaxWidth(tagShowSize);
            }else{
                tv_tag_l_b.setMaxWidth(Integer.MAX_VALUE);
                tv_tag_r_b.setMaxWidth(Integer.MAX_VALUE);
            }
            // 渐变层
            v_gradual.setVisibility(tag_l_b == null && tag_r_b == null ? View.GONE : View.VISIBLE);
        }
    }
    private void bindItLeftRight(BaseViewHolder holder, final SectionBean.NearbyBean item) {
        // Single-item binders use findView, while bindImgArrange uses getViewById. Both come from
        // the base holder.
        SimpleDraweeView dv_icon = (SimpleDraweeView) holder.findView(R.id.dv_icon);
        TextView tv_title = (TextView) holder.findView(R.id.tv_title);
        SectionBean.DataBean dataBean = item.getSectionBean().datas.get(item.getDataBeanIndex());
        // Without an icon the title is centred with dip2px(13) on both sides. With an icon the
        // title is vertically centred and gets a smaller left padding of dip2px(10).
        if(TextUtils.isEmpty(dataBean.icon)){
            dv_icon.setVisibility(View.GONE);
            tv_title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            tv_title.setPadding(DensityUtils.dip2px(context, 13), 0, DensityUtils.dip2px(context, 13), 0);
        }else{
            dv_icon.setVisibility(View.VISIBLE);
            tv_title.setGravity(Gravity.CENTER_VERTICAL);
            tv_title.setPadding(DensityUtils.dip2px(context, 10), 0, DensityUtils.dip2px(context, 13), 0);
            boolean iconCircle = false;
            if (item.getSectionBean().options != null) {
                iconCircle = item.getSectionBean().options.icon_circle;
            }
            // Non-circle icons use a corner radius of dip2px(context, 0).
            RoundingParams roundingParams = iconCircle ? RoundingParams.asCircle() : RoundingParams.fromCornersRadius(DensityUtils.dip2px(context, 0));
            dv_icon.getHierarchy().setRoundingParams(roundingParams);
            DraweeLoader.loadImage(String.format("%s%s", dataBean.icon, "&size=100x"), dv_icon,new ResizeOptions(100,100));
        }
        if(TextUtils.isEmpty(dataBean.title)){
            tv_title.setVisibility(View.GONE);
        }else{
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(dataBean.title);
        }
    }
    private void bindItUpDown(BaseViewHolder holder, final SectionBean.NearbyBean item) {
        SimpleDraweeView dv_icon = (SimpleDraweeView) holder.findView(R.id.dv_icon);
        TextView tv_title = (TextView) holder.findView(R.id.tv_title);
        // Reads the same single data element as the other one-item templates.
        SectionBean.DataBean dataBean = item.getSectionBean().datas.get(item.getDataBeanIndex());
        if (TextUtils.isEmpty(dataBean.icon)) {
            dv_icon.setVisibility(View.GONE);
            tv_title.setPadding(0, 0, 0, 0);
        } else {
            dv_icon.setVisibility(View.VISIBLE);
            // The top padding separates the title from the icon above it. Without an icon the
            // padding is reset to zero for recycled views.
            tv_title.setPadding(0,DensityUtils.dip2px(context, 10), 0, 0);
            boolean iconCircle = false;
            if (item.getSectionBean().options != null) {
                iconCircle = item.getSectionBean().options.icon_circle;
            }
            RoundingParams roundingParams = iconCircle ? RoundingParams.asCircle() : RoundingParams.fromCornersRadius(DensityUtils.dip2px(context,0));
            dv_icon.getHierarchy().setRoundingParams(roundingParams);
            DraweeLoader.loadImage(String.format("%s%s", dataBean.icon, "&size=100x"), dv_icon, new ResizeOptions(100, 100));
        }
        if (TextUtils.isEmpty(dataBean.title)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(dataBean.title);
        }
    }

    private void bindStandard(BaseViewHolder holder, final SectionBean.NearbyBean item) {

        SimpleDraweeView dv_icon = (SimpleDraweeView) holder.findView(R.id.dv_icon);
        ImageView iv_arrow = (ImageView) holder.findView(R.id.iv_arrow);
        TextView tv_detail_right  = (TextView) holder.findView(R.id.tv_detail_right);
        TextView tv_title         = (TextView) holder.findView(R.id.tv_title);
        TextView tv_detail_down   = (TextView) holder.findView(R.id.tv_detail_down);

        // The row shows datas at getDataBeanIndex. The indicator flag alone decides the arrow.
        SectionBean.DataBean dataBean = item.getSectionBean().datas.get(item.getDataBeanIndex());
        if(TextUtils.isEmpty(dataBean.icon)){
            dv_icon.setVisibility(View.GONE);
        }else{
            dv_icon.setVisibility(View.VISIBLE);
            boolean iconCircle = false;
            if (item.getSectionBean().options != null) {
                iconCircle = item.getSectionBean().options.icon_circle;
            }
            RoundingParams roundingParams = iconCircle ? RoundingParams.asCircle() : RoundingParams.fromCornersRadius(DensityUtils.dip2px(context,0));
            dv_icon.getHierarchy().setRoundingParams(roundingParams);
            DraweeLoader.loadImage(String.format("%s%s", dataBean.icon, "&size=100x"), dv_icon,new ResizeOptions(100,100));
        }
        iv_arrow.setVisibility(dataBean.indicator ? View.VISIBLE : View.GONE);
        // 默认false下
        boolean tdLr = false;
        if (item.getSectionBean().options != null) {
            tdLr = item.getSectionBean().options.td_lr;
        }
        // An empty detail hides both detail views whatever td_lr says. Otherwise td_lr true puts
        // the detail at the right and false puts it below the title.
        if(TextUtils.isEmpty(dataBean.detail)){
            tv_detail_right.setVisibility(View.GONE);
            tv_detail_down.setVisibility(View.GONE);
        }else if (tdLr) {
            tv_detail_right.setVisibility(View.VISIBLE);
            tv_detail_down.setVisibility(View.GONE);
            tv_detail_right.setText(dataBean.detail);
        }else {
            tv_detail_right.setVisibility(View.GONE);
            tv_detail_down.setVisibility(View.VISIBLE);
            tv_detail_down.setText(dataBean.detail);
        }
        if(TextUtils.isEmpty(dataBean.title)){
            tv_title.setVisibility(View.GONE);
        }else{
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(dataBean.title);
        }
    }

    private void bindHeader(BaseViewHolder holder, final SectionBean.NearbyBean item) {
        // Every header row sets the divider, content and click listener, so a recycled header
        // carries nothing from the previous section.
        View divide      = holder.findView(R.id.v_divide_dp_10);
        RelativeLayout rl_content  = (RelativeLayout) holder.findView(R.id.rl_content);
        SimpleDraweeView dv_icon = (SimpleDraweeView) holder.findView(R.id.dv_icon);
        TextView tv_more   = (TextView) holder.findView(R.id.tv_more);
        TextView tv_title  = (TextView) holder.findView(R.id.tv_title);

        if(item.getSectionBean().margin_top){
            divide.setVisibility(View.VISIBLE);
        }else{
            divide.setVisibility(View.GONE);
        }

        // A null header leaves only the optional top divider visible.
        if(item.getSectionBean().header == null){
            rl_content.setVisibility(View.GONE);
        }else{
            rl_content.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(item.getSectionBean().header.icon)){
                dv_icon.setVisibility(View.GONE);
            }else{
                dv_icon.setVisibility(View.VISIBLE);
                DraweeLoader.loadImage(String.format("%s%s", item.getSectionBean().header.icon, "&size=100x"), dv_icon,new ResizeOptions(100,100));
            }
            if(TextUtils.isEmpty(item.getSectionBean().header.title)){
                tv_title.setVisibility(View.GONE);
            }else{
                tv_title.setVisibility(View.VISIBLE);
                tv_title.setText(item.getSectionBean().header.title);
            }
            if(item.getSectionBean().header.more == null){
                // The listener is cleared so a recycled header cannot open the previous section's
                // link.
                rl_content.setOnClickListener(null);
                tv_more.setVisibility(View.GONE);
            }else {

                // An empty "more" title hides tv_more, but the whole content row still opens the
                // link.
                if(TextUtils.isEmpty(item.getSectionBean().header.more.title)){
                    tv_more.setVisibility(View.GONE);
                }else{
                    tv_more.setVisibility(View.VISIBLE);
                    if(item.getSectionBean().header.more.indicator){
                        // Passing 0 for the other sides sets no drawable there, so the arrow
                        // appears only at the end of the text.
                        tv_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pic_arrow_0_hd, 0);
                    }else{
                        tv_more.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    tv_more.setText(item.getSectionBean().header.more.title);
                }

                rl_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is read when tapped. An empty link or a failed checkLink leaves
                        // the tap without effect.
                        if (!TextUtils.isEmpty(item.getSectionBean().header.more.link)) {
                            if (HtmlViewHelper.checkLink(item.getSectionBean().header.more.link, context, false)) {
                                HtmlViewHelper.openLink(item.getSectionBean().header.more.link, context, false);
                            }
                        }
                    }
                });
            }
        }

    }
}
