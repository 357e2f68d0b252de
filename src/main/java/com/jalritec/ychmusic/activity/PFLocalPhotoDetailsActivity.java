/*
 * Full-screen pager over photos given as paths or URLs, with an "n/total" counter in the header
 * and a delete button. onCreate reads the album array and the start index, builds the shared
 * display options and attaches SamplePagerAdapter; onPageSelected keeps index and the title in
 * step. onRightClicked removes the current photo from the local array, broadcasts its index as
 * NOTIFICATION_PHOTO_DELETE and rebuilds the adapter. Each page loads its image through Universal
 * Image Loader, showing a sector progress view while loading and a toast if loading fails.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.common.HackyViewPager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timqi.sectorprogressview.SectorProgressView;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PFLocalPhotoDetailsActivity extends BaseActivity implements
    ViewPager.OnPageChangeListener, PFHeader.PFHeaderListener {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	SamplePagerAdapter pagerAdapter;
	private HackyViewPager viewPager;
	PFHeader header;
	private String[] album;
	int index = 0;
	private DisplayImageOptions displayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Images are cached on disk but not in memory and decoded as RGB_565, which uses two bytes
		// per pixel instead of ARGB_8888's four.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_load_hd)
				.showImageOnFail(R.drawable.ic_delete)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		album = getIntent().getStringArrayExtra("album");
		index = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_pflocal_photo_details);
		header = (PFHeader) findViewById(R.id.photo_header);
		// With no album, the header keeps its default title and gets no delete listener.
		if (album != null) {
			header.setDefaultTitle(String.format("%d/%d", index + 1, album.length), "");
			header.setRightButtonSrc(R.drawable.btn_shanchu_2_1);
			header.setListener(this);
		}
		viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new SamplePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		viewPager.setClickable(true);
		// false jumps straight to the starting photo without a scroll animation.
		viewPager.setCurrentItem(index, false);
		viewPager.setOnPageChangeListener(this);
		overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom,
				R.anim.hold);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold,
				R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {

	}

	@Override
	public void onPageSelected(int position) {
		// onRightClicked deletes the photo at index, so it must follow the visible page.
		index = position;
		if (album != null) {
			header.setDefaultTitle(String.format("%d/%d", position + 1, album.length), "");
		}
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {

			if (album != null && album.length > index) {
				ArrayList<String> urlList = new ArrayList<String>();
				// For example, with three photos and index 1, the new array holds the old entries
				// 0 and 2.
				for (int i = 0; i < album.length; i++) {
					if (i != index)
						urlList.add(album[i]);
				}
				album = new String[urlList.size()];
				urlList.toArray(album);
				Intent intent = new Intent(
						"NOTIFICATION_PHOTO_DELETE");
				// The broadcast index is the removed photo's position before index is adjusted
				// below.
				intent.putExtra("index", index);
				sendBroadcast(intent);
				// Deleting the last of three photos (index 2) moves to index 1, the new last one.
				// Deleting index 0 stays at 0, which now shows the former second photo.
				if(index != 0)
				    index--;
				// A new adapter is set instead of notifying the old one, so every page is rebuilt
				// from the shortened array.
				pagerAdapter = new SamplePagerAdapter();
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(index, false);
				header.setDefaultTitle(String.format("%d/%d", index + 1,
						album.length), "");
				// Deleting the only photo leaves an empty album and closes the screen.
				if(album.length == 0)
					finish();
			} else
				finish();


	}

	public static Intent createIntent(Context context, String[] urlList, int pos) {
		Intent intent = new Intent();
		intent.setClass(context, PFLocalPhotoDetailsActivity.class);
		intent.putExtra("album", urlList);
		intent.putExtra("index", pos);
		return intent;
	}
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return album.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			String url = album[position];
			View imageLayout = getLayoutInflater().inflate(R.layout.pro_imageshow, container, false);
			PhotoView imageView = (PhotoView)imageLayout.findViewById(R.id.image);
			imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float v, float v1) {
					Log.i("PhotoDetailsActivity", "viewTap");
					onBackPressed();
				}
			});
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float v, float v1) {
					Log.i("PhotoDetailsActivity", "photoTap");
					onBackPressed();
				}
			});

			final SectorProgressView spv = (SectorProgressView) imageLayout.findViewById(R.id.spv);
			String webLink ;
			if(!url.contains("file://") && !url.contains("res://") && !url.contains("http"))
				webLink =  String.format("file://%s",url);
			else
				webLink = url;

			imageLoader.displayImage(webLink, imageView, displayOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spv.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Each failure type is mapped to its own user-facing message for the
							// toast.
							switch (failReason.getType()) {
								case IO_ERROR:
									message = "下载错误";
									break;
								case DECODING_ERROR:
									message = "图片无法显示";
									break;
								case NETWORK_DENIED:
									message = "网络有问题，无法下载";
									break;
								case OUT_OF_MEMORY:
									message = "图片太大无法显示";
									break;
								case UNKNOWN:
									message = "未知的错误";
									break;
							}
							showCustomToast(message);

							spv.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							spv.setVisibility(View.GONE);

						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view,
								int current, int total) {
							Log.d("PhotoDetailsActivity", "i:" + current + " i1:" + total);
							// For example, 512 of 2048 bytes gives 25 percent.
							spv.setPercent(current * 100.0f / total);
						}
					});
			((ViewPager) container).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Pages are identified by the root view that instantiateItem returns.
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
