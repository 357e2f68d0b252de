/*
 * Pages through a list of image strings, one full-screen zoomable image per page. Each page is
 * sized to the screen and gets a rotating spinner while its image loads. For a string containing
 * "http" whose full image is not yet in the disk cache, the page first loads a reduced version
 * with "&size=400x" appended and shows a "view original" control. Tapping that control reloads the
 * unsuffixed string and keeps the reduced image on screen until the original arrives. Both load
 * paths share the loader singleton and wrap the image in a PhotoViewAttacher.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {

	private Context context;
	private List<String> pics;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	public PhotoPagerAdapter(Context context, List<String> pics) {
		this.context = context;
		this.pics = pics;
		imageLoader = ImageLoader.getInstance();
		// One placeholder covers the loading, empty and failed states. Memory caching is off, so
		// full-screen bitmaps are kept only in the disk cache. considerExifParams lets EXIF
		// orientation rotate the decoded image.
		displayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.pic_bg_moren).showImageOnFail(R.drawable.pic_bg_moren).showImageOnLoading(R.drawable.pic_bg_moren)
			.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).cacheOnDisk(true).cacheInMemory(false)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	
	// Spinner animation: one full turn per second about the view's centre, repeated without end.
	// Each loading callback starts its own copy, because clearAnimation ends the animation it
	// clears, and a shared one would stop the spinners of other pages too.
	private RotateAnimation newLoadingAnimation() {
		RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(1000);
		return animation;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// The view is inflated without attaching it, because it is added to the container by hand
		// further down in this method.
		View view = LayoutInflater.from(context).inflate(R.layout.item_pager_pic, container, false);
		final ImageView ivPic = (ImageView) view.findViewById(R.id.iv_pic);
		final ImageView ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
		final TextView tvViewOriginal = (TextView) view.findViewById(R.id.tv_view_original);
		
		// The layout params are changed in place so the image view covers the whole screen before
		// anything is loaded into it.
		ViewGroup.LayoutParams params=ivPic.getLayoutParams();
		params.width  = DensityUtils.getScreenWidth(context);
		params.height = DensityUtils.getScreenHeight(context);
		
		//拿到URL
		String picUrl = pics.get(position);
		// This is a plain substring test, so any string containing "http" takes the remote path.
		// The disk cache is looked up with the unsuffixed string, so it finds only an original
		// that was loaded full size earlier, for example through the control.
		if(pics.get(position).contains("http")){
			File file = imageLoader.getDiskCache().get(picUrl);
			if(file != null && file.exists() && file.isFile()){
				tvViewOriginal.setVisibility(View.GONE);
			}
			else{
				tvViewOriginal.setVisibility(View.VISIBLE);
				tvViewOriginal.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						tvViewOriginal.setVisibility(View.GONE);
						// This reads the unsuffixed string from pics, not picUrl. The drawable
						// currently shown becomes the loading image, so the reduced picture stays
						// visible while the original downloads.
						loadImageWithDrawable(pics.get(position), ivPic, ivLoading, ivPic.getDrawable());
					}
				});
				// For example "x?id=7" becomes "x?id=7&size=400x". The reduced image is cached
				// under that suffixed key, apart from the original.
				picUrl += "&size=400x";
			}
		}
		else{
			picUrl = pics.get(position);
		}
		loadImage(picUrl, ivPic, ivLoading);
		// Position 0 in the container does not affect paging, because isViewFromObject matches the
		// returned view itself.
		container.addView(view, 0);
		return view;
	}
	
	//加载图片，加载过程中显示传入的图片
	private void loadImageWithDrawable(String url, final ImageView ivPic, final ImageView ivLoading, Drawable drawable){
		// The attacher makes the image zoomable. update() in the complete and failed callbacks
		// recalculates its bounds for the newly set drawable.
		final PhotoViewAttacher attacher = new PhotoViewAttacher(ivPic);
		// The options are rebuilt on every call because the loading image is the drawable passed
		// in, which differs per page.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.pic_bg_moren).showImageOnFail(R.drawable.pic_bg_moren).showImageOnLoading(drawable)
		.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).considerExifParams(true).cacheOnDisk(true).cacheInMemory(false)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(url, ivPic, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				ivLoading.setVisibility(View.VISIBLE);
				ivLoading.startAnimation(newLoadingAnimation());
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				attacher.update();
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				attacher.update();
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				// Unlike the complete and failed callbacks, a cancelled load only hides the
				// spinner and leaves the attacher as it was.
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
			}
		});
	}
	
	private void loadImage(String url, final ImageView ivPic, final ImageView ivLoading){
		// This is the same listener flow as loadImageWithDrawable, but it uses the shared options
		// with the fixed placeholder.
		final PhotoViewAttacher attacher = new PhotoViewAttacher(ivPic);
		imageLoader.displayImage(url, ivPic, displayOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
				ivLoading.setVisibility(View.VISIBLE);
				ivLoading.startAnimation(newLoadingAnimation());
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				attacher.update();
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				attacher.update();
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object given here is the page view that instantiateItem returned.
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page's key object is its own view, so this is an identity-style match.
		return arg0.equals(arg1);
	}

}
