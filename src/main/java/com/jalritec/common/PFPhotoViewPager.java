/*
 * Image carousel container whose height is derived from its width using a ratio read from the w_h
 * attribute. setImages replaces its content with a ConvenientBanner of the given image URLs, which
 * auto-scrolls and loops when there is more than one image. Tapping a page opens a
 * PictureDetailPopupWindow at that position when the context is an Activity; otherwise it starts
 * PicDetailActivity with the URL list and the position.
 */
package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.util.CommonUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.banner.AdvertiseBannerHolder;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PicDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片多布局ViewPager<br/>
 * 可以设置宽高比属性<br/>
 * 
 */
public class PFPhotoViewPager extends RelativeLayout {
	/**
	 * Width divided by height, 1.0 by default, with 0 replaced by 16/9; a 1080-pixel-wide view
	 * with 16/9 gets 1080 / 1.777… = 607 pixels of height.
	 */
	private double ratio;

	private Context context;

	public PFPhotoViewPager(Context context) {
		this(context, null);
	}

	public PFPhotoViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PFPhotoViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PFPhotoViewPager, defStyle, 0);
		ratio = a.getFloat(R.styleable.PFPhotoViewPager_w_h,
				1.0f);
		if(ratio==0){
			ratio = 16/9.0f;
		}
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// When the layout changes, the layout params and this view's bounds are rewritten to the
		// derived height, then the children are laid out within that box.
		int height = (int) ((r - l) / ratio);
		if(changed){
			this.getLayoutParams().height = height;
			layout(l, t, r, t+height);
		}
		super.onLayout(changed, l, t, r, t+height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so the children get measured, and the measured height is then
		// replaced by width / ratio; a width of 720 with ratio 1.0 gives 720.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (width / ratio);
		if (ratio != Double.MAX_VALUE)
			setMeasuredDimension(width, height);
	}
	
	
	public void setImages(final String[] images){
		// A null or empty array hides the view and leaves any existing banner in place.
		if(images != null && images.length > 0){
			setVisibility(VISIBLE);
			final List<AdvertiseEntity> bannerData = new ArrayList<>();
			for (String image:images){
				AdvertiseEntity advertiseEntity = new AdvertiseEntity();
				advertiseEntity.setBanner(image);
				bannerData.add(advertiseEntity);
			}
			ConvenientBanner<AdvertiseEntity> banner = new ConvenientBanner<>(context);
			banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
            // With a single image the banner does not loop and both indicator drawables are
            // transparent.
            if (bannerData.size() > 1) {
				banner.setCanLoop(true);
				banner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
			} else {
				banner.setCanLoop(false);
				banner.setPageIndicator(new int[]{R.drawable.shape_indicator_transparent, R.drawable.shape_indicator_transparent});
			}
			banner.setcurrentitem(0);
			// Pages turn automatically every 3000 ms.
			banner.startTurning(3000);
            banner.setPages(new CBViewHolderCreator<AdvertiseBannerHolder>() {
                @Override
                public AdvertiseBannerHolder createHolder() {
                    return new AdvertiseBannerHolder();
                }
            }, bannerData);
			// Built once per setImages call and shared by every page tap; it stays null when the
			// context is not an Activity, which selects the Intent path below.
			final PictureDetailPopupWindow pictureDetailPopupWindow = context instanceof Activity ? new PictureDetailPopupWindow((Activity) context, CommonUtils2.buildImageUrls(images)) : null;
			banner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Rapid repeat taps, as judged by CommonUtils.isFastClick, and positions
                    // outside the list are ignored.
                    if (CommonUtils.isFastClick()) {
                        return;
                    }
                    if (position < 0 || bannerData.size() <= position) {
                        return;
                    }
                    if (pictureDetailPopupWindow == null) {
                        Intent intent = new Intent(context, PicDetailActivity.class);
                        intent.putExtra("pics", CommonUtils2.buildImageUrls(images));
                        intent.putExtra("position", position);
                        context.startActivity(intent);
                    } else {
                        pictureDetailPopupWindow.showPage(position);
                        pictureDetailPopupWindow.show();
                    }
                }
            });
			// The previous banner is removed first, so repeated calls do not stack banners.
			removeAllViews();
			addView(banner);
		}else {
			setVisibility(GONE);
		}
			
	}
}
