/*
 * Shows a swipeable pager of image URLs passed in the "pics" extra, starting at the "position"
 * extra, with a 1-based "current/total" title. A page listener keeps the position field in step
 * with the visible page. The right button saves that page's image: ImageLoader loads the bitmap,
 * saveBitmapToFile writes it as a JPEG under a YinYueBa folder on external storage, and
 * insertImageToMediaStore registers the file and asks the media scanner to index it.
 */
package com.jalritec.ychmusic.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalritec.util.CommonUtils;
import com.jalritec.view.ViewPagerWithHandleTouchException;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.PhotoPagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PicDetailActivity extends BaseActivity implements View.OnClickListener{

	private TextView leftButton, titleView, rightButton;
	private ViewPagerWithHandleTouchException viewPager;
	private PhotoPagerAdapter adapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private ArrayList<String> pics;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_detail);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		leftButton = (TextView) findViewById(R.id.tv_left);
		titleView = (TextView) findViewById(R.id.tv_title);
		rightButton = (TextView) findViewById(R.id.tv_right);
		viewPager = (ViewPagerWithHandleTouchException) findViewById(R.id.vp_pic);
		imageLoader = ImageLoader.getInstance();
		// Uses the same placeholder for loading, empty URIs and failures, and caches on disk but
		// not in memory, so saveImage decodes its own bitmap copy.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_bg_moren)
				.showImageOnFail(R.drawable.pic_bg_moren)
				.showImageOnLoading(R.drawable.pic_bg_moren)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.cacheOnDisk(true)
				.cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The "pics" extra must be present; the title below calls pics.size() right away.
		pics = (ArrayList<String>) getIntent().getSerializableExtra("pics");
		position = getIntent().getIntExtra("position", 0);
		// The title is 1-based: a position extra of 2 with 5 pictures shows "3/5".
		titleView.setText(String.format("%d/%d", position + 1, pics.size()));
		adapter = new PhotoPagerAdapter(context, pics);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}

	@Override
	protected void initEvents() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Qualified because the parameter hides the field; this is what makes saveImage
				// pick the page on screen.
				PicDetailActivity.this.position = position;
				titleView.setText(String.format("%d/%d", PicDetailActivity.this.position + 1, pics.size()));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		// When CommonUtils.isFastClick() returns true, the tap is dropped before either button
		// acts.
		if (CommonUtils.isFastClick()) {
			return;
		}

		int id = v.getId();
		if (id == R.id.tv_left) {
			finish();
		} else if (id == R.id.tv_right) {
			saveImage();
		}
	}

	private void saveImage() {
		// Loads the current page's URL again rather than reading the pager's view; the toast on
		// every outcome is shown in the listener callbacks.
		imageLoader.loadImage(pics.get(position), displayOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				showCustomToast("图片保存失败，请稍后再试");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				try {
					// The name is "YinYueBa" followed by the current time in milliseconds, e.g.
					// "YinYueBa" + millis, and ".jpg" is added in saveBitmapToFile; saves in the
					// same millisecond would share a name.
					File file = saveBitmapToFile(String.format("YinYueBa%s", System.currentTimeMillis()), loadedImage);
					if (file != null) {
						insertImageToMediaStore(file.getPath());
						showCustomToast(String.format("图片已成功保存至：%s", file.getAbsolutePath()));
					}
				} catch (IOException e) {
					e.printStackTrace();
					showCustomToast("图片保存失败，请稍后再试");
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				showCustomToast("图片保存取消");
			}
		});
	}

	private File saveBitmapToFile(String fileName, Bitmap bitmap) throws IOException {
		// The folder sits directly under the external storage root and is created on first save.
		File dir = new File(String.format("%s/YinYueBa", Environment.getExternalStorageDirectory().toString()));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		fileName = fileName + ".jpg";
		File imageFile = new File(dir, fileName);
		FileOutputStream outputStream = new FileOutputStream(imageFile);
		try {
			// Writes at JPEG quality 100; the finally block closes the stream even when compress
			// or flush throws, and the IOException then reaches onLoadingComplete's catch.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
		} finally {
			outputStream.close();
		}

		// Recycled only after the file is closed; the bitmap must not be drawn afterwards.
		bitmap.recycle();

		return imageFile;
	}

	private Uri insertImageToMediaStore(String filePath) {
		ContentValues values = new ContentValues(2);
		String mimeType = "image/jpeg";
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
		// DATA holds the absolute file path, which ties the MediaStore row to the file just
		// written.
		values.put(MediaStore.Images.ImageColumns.DATA, filePath);
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
		return uri;
	}

}
