/*
 * Shows one zoomable image page per URL in a ViewPager, preferring a copy already saved under the
 * app's files directory and otherwise loading the URL with Universal Image Loader while a sector
 * view shows download progress. When a load succeeds, a PhotoViewAttacherEx is attached to the
 * image. It reports zoom, pan and tap events to the optional listener and opens a save dialog on
 * long press. When a load fails, the failure type is turned into a message for the listener. The
 * listener is read each time a callback fires, so it can be set before or after pages exist.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fanhl.photoview.PhotoViewAttacherEx;
import com.jalritec.player.FileDownloader;
import com.jalritec.util.OrientationUtils;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.timqi.sectorprogressview.SectorProgressView;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class QupuPageAdapter extends PagerAdapter {

    /**
     * The shared loader singleton; displayImage only works after the loader has been initialised
     * elsewhere, before the first page is created.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Page positions index this array directly, so its length is the page count.
     */
    String[] urls;
    Activity activity;
    private DisplayImageOptions displayOptions;

    public QupuPageAdapter(Activity activity, String[] urls) {
        this.urls = urls;
        this.activity = activity;

        // Images are cached on disk but not in memory, and are decoded as RGB_565, which uses 2
        // bytes per pixel instead of 4. An empty URI shows the placeholder drawable and a failed
        // load shows the delete icon.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pic_load_hd)
                .showImageOnFail(R.drawable.ic_delete)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).build();
    }

    @Override
    public int getCount() {
        // A null array makes this throw, so urls must be set before the pager asks for a count.
        return urls.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // createPage both adds the view to the container and returns it, and that view is the key
        // object later passed to destroyItem and isViewFromObject.
        return createPage(container, position);
    }

    public View createPage(ViewGroup container, int position) {

        // A locally cached copy is preferred over the network image
        String path = FileDownloader.getFileName(urls[position]);
        // The file name derived from the URL is joined with a slash to the private files
        // directory; whether that file exists decides which source is loaded.
        path = activity.getFilesDir().getPath() + "/" + path;
        String uri;
        // Records which source was chosen, for the long-press handler.
        final boolean isNetPhoto;
        if (new File(path).exists()) {
            uri = Uri.fromFile(new File(path)).toString();
            isNetPhoto = false;
        } else {
            uri = urls[position];
            isNetPhoto = true;
        }

        // Inflated without attaching, because the view is added to the container explicitly at the
        // end of this method.
        View contentView = activity.getLayoutInflater().inflate(R.layout.pro_imageshow_qupu, container, false);

        final ImageView photoView = (ImageView) contentView.findViewById(R.id.image);


        // The save callback receives the local file URI when a local copy exists, not the
        // original URL.
        // This listener is attached only in onLoadingComplete, so a long press does nothing while
        // the image loads or after the load fails.
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!isNetPhoto) {

                }
                CharSequence[] items = {"保存图片"};
                new AlertDialog.Builder(activity)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onSaveImageWithUrl(uri);
                                }
                            }
                        }).show();

                return true;
            }


        };


        // Shown in onLoadingStarted and hidden on both completion and failure.
        final SectorProgressView spinner = (SectorProgressView) contentView.findViewById(R.id.spv);

        // The load is asynchronous: the listeners below run later, and this method returns the
        // page before the image arrives.
        imageLoader.displayImage(uri, photoView, displayOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Maps each FailReason type to a user-facing message that is both logged
                        // and passed to onImageloadError.
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "下载错误";
                                break;
                            case DECODING_ERROR:
                                message = "图片无法显示";
                                break;
                            case OUT_OF_MEMORY:
                                message = "图片太大无法显示";
                                break;
                            case NETWORK_DENIED:
                                message = "网络有问题，无法下载";
                                break;
                            case UNKNOWN:
                                message = "未知的错误";
                                break;
                        }

                        Log.d("QupuPageAdapter", message);

                        if (listener != null) {
                            listener.onImageloadError(message);
                        }

                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                        // A new attacher is created per successful load, so zoom, tap and long
                        // press only exist once an image is shown.
                        PhotoViewAttacherEx ex = new PhotoViewAttacherEx(photoView);

                        // In landscape the image uses the extension's top-anchored crop scale type
                        // instead of the default.
                        if(OrientationUtils.isLandscape(activity)){
                            ex.setScaleTypeEx(PhotoViewAttacherEx.ScaleTypeEx.CROP_TOP);
                        }
                        ex.setExEnabled(true);

                        ex.setOnLongClickListener(longClickListener);

                        // Any matrix change from zooming or panning, and any tap on the photo,
                        // both report onInteraction.
                        ex.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                            @Override
                            public void onMatrixChanged(RectF rect) {
                                if (listener != null) {
                                    listener.onInteraction();
                                }
                            }
                        });

                        ex.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                            @Override
                            public void onPhotoTap(View view, float x, float y) {
                                if (listener != null) {
                                    listener.onInteraction();
                                }
                            }
                        });
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        Log.d("QupuPageAdapter", "i:" + current + " i1:" + total);
                        // Converts bytes received to a percentage, for example 300 of 1200 gives
                        // 25.0.
                        spinner.setPercent(current * 100f / total);
                    }
                });


        // Adding at index 0 places the new page first among the container's children.
        container.addView(contentView, 0);
        return contentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that createPage returned, so removing it detaches exactly
        // that page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return v == o;
    }

    /**
     * Callbacks for page interaction, for a save request carrying the displayed URI, and for load
     * errors carrying the mapped message.
     */
    public interface IQupuPageAdapter {
        void onInteraction();

        void onSaveImageWithUrl(String url);

        void onImageloadError(String error);

    }

    /**
     * Passing null silences all callbacks, because each call site checks for null.
     */
    public void setListener(IQupuPageAdapter listener) {
        this.listener = listener;
    }

    /**
     * Replaces the array in place; getCount returns the new length the next time it is called.
     */
    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    IQupuPageAdapter listener;
}
