/*
 * Pages through an array of local image file paths in a ViewPager. Each page is a zoomable
 * PhotoView with a sector progress indicator. Universal Image Loader decodes each file using one
 * shared set of display options, drives the progress indicator, and hides it when loading finishes
 * or fails. setImages swaps the array, and getItemPosition forces every page to be rebuilt so the
 * new paths are shown.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timqi.sectorprogressview.SectorProgressView;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter2 extends PagerAdapter {

    /**
     * Shared singleton loader, used for every page.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private String[] images;
    private Activity activity;

    private final DisplayImageOptions displayOptions;

    public PhotoPagerAdapter2(Activity activity, String[] images) {
        this.activity = activity;
        this.images = images;
        // Built once per adapter. Images are cached on disk but not in memory, decoded as RGB_565,
        // and scaled exactly. The view is reset before each load, so a reused page never flashes
        // an old bitmap.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)// 设置图片Uri为空的时候显示的图片
                .showImageOnFail(R.drawable.ic_delete) // 设置图片加载或解码过程中发生错误显示的图片
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true) // 调用此方法将在SD卡中缓存一份图片
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)// 内存缓存
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)// 解码参数
                .build();
    }

    /**
     * Replacing the array and notifying causes every existing page to be recreated, because
     * getItemPosition reports all of them as gone.
     */
    public void setImages(String[] images) {
        this.images = images;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    /**
     * Inflates pro_imageshow, starts an asynchronous load of images[position] into the PhotoView,
     * and adds the page to the container. The page view itself is the key object returned to the
     * pager.
     */
    public View createPage(ViewGroup container, int position) {

        final String object = images[position];
        View view = this.activity.getLayoutInflater().inflate(R.layout.pro_imageshow, container, false);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final SectorProgressView spv = (SectorProgressView) view.findViewById(R.id.spv);
        String uri = Uri.fromFile(new File(object)).toString();
        imageLoader.displayImage(uri, photoView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Every failure type is handled the same way: the indicator is hidden and the
                // configured failure image is shown.
                switch (failReason.getType()) {
                    default:
                        spv.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spv.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Multiplying by 100f first makes the division floating-point; for example, 25 of
                // 200 bytes gives 12.5 percent.
                spv.setPercent(100f * current
                        / total);
            }
        });

        // Index 0 inserts the page at the front of the container's children; the pager positions
        // pages itself.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object passed in is the view returned by createPage, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE on every call makes notifyDataSetChanged destroy and recreate all live
        // pages.
        return POSITION_NONE;
    }
}
