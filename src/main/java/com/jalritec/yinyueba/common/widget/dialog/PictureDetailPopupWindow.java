/*
 * Shows a full-screen black popup that pages through a list of picture URLs, shows "current/total"
 * in its title and can save the current picture. The constructor inflates the views, wires the
 * listeners and pager adapter, then sizes the window. The position field, updated by showPage and
 * by page selection, is read by saveImage to choose which URL to fetch. Saving loads the image
 * again through the shared ImageLoader, writes it as a JPEG into a YinYueBa folder on external
 * storage, adds it to the media store and reports the outcome in a toast.
 */
package com.jalritec.yinyueba.common.widget.dialog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalritec.view.ViewPagerWithHandleTouchException;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.PhotoPagerAdapter;
import com.jalritec.util.DensityUtils;
import com.jalritec.yinyueba.common.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PictureDetailPopupWindow extends PopupWindow {

    private Activity activity;
    private View contentView;
    /**
     * 关闭
     */
    private TextView closeView;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 保存
     */
    private TextView saveView;
    /**
     * 照片
     */
    private ViewPagerWithHandleTouchException viewPager;
    
    private PhotoPagerAdapter adapter;

    private List<String> pictureUrls;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Index of the page on screen; it starts at 0 and indexes pictureUrls when saving.
     */
    private int position;

    public PictureDetailPopupWindow(Activity activity,List<String> pictureUrls) {
        super(activity);
        this.activity = activity;
        this.pictureUrls = pictureUrls;
        // initViews must run before initWindow, because initWindow passes the contentView that
        // initViews inflates to setContentView.
        initViews();
        initWindow();
    }

    private void initWindow() {
        // 设置宽为MATCH_PARENT
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置高为屏幕高度-status bar高度
        int statusBarHeight = 0;
        // The status bar height is looked up by its framework dimension name; if no such resource
        // exists the id is 0, the height stays 0 and the window takes the full screen height.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        // For example, a 1920px screen with a 72px status bar gives a window 1848px high.
        setHeight(DensityUtils.getScreenHeight(activity) - statusBarHeight);
        // 设置显示的视图
        setContentView(this.contentView);
        // 设置该窗口的背景为黑色背景
        setBackgroundDrawable(activity.getResources().getDrawable(R.color.black));
        // 设置可获取焦点
        setFocusable(true);
    }

    private void initViews() {

        this.contentView = LayoutInflater.from(this.activity).inflate(R.layout.popupwindow_picture_detail, null);

        // 初始化关闭按钮
        this.closeView = (TextView) this.contentView.findViewById(R.id.tv_left);
        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 初始化标题
        this.titleView = (TextView) this.contentView.findViewById(R.id.tv_title);

        // 初始化保存按钮
        this.saveView = (TextView) this.contentView.findViewById(R.id.tv_right);
        this.saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        // 初始化滑动视图
        this.viewPager = (ViewPagerWithHandleTouchException) this.contentView.findViewById(R.id.vp_picture);
        // 设置监听器
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                PictureDetailPopupWindow.this.position = position;
                // The title counts from one: selecting index 2 of 5 URLs shows "3/5".
                titleView.setText(String.format("%s/%s", 
                        PictureDetailPopupWindow.this.position + 1, 
                        PictureDetailPopupWindow.this.pictureUrls.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
        imageLoader = ImageLoader.getInstance();

        // Options for the load that saving performs: disk cache on, memory cache off, RGB_565
        // bitmaps with two bytes per pixel and no alpha, and the same placeholder drawable for
        // empty, failed and loading states.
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
        
        // Title before any page is selected; position is still 0, so it reads "1/N".
        this.titleView.setText(String.format("%s/%s", 
                this.position + 1, 
                this.pictureUrls.size()));
        
        adapter = new PhotoPagerAdapter(activity, this.pictureUrls);

        viewPager.setAdapter(adapter);
    }
    /**
     * 加载第几页
     * @param position
     */
    public void showPage(int position) {
        // The field is set directly, so saveImage uses the requested page even if no page-change
        // callback follows.
        this.position = position;
        this.viewPager.setCurrentItem(position);
    }

    /**
     * 显示
     */
    public void show() {
        // Posting to the UI thread lets show be called from any thread, and the isShowing check
        // makes repeated calls open the window only once.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
    }
    
    private void saveImage(){
        // The current page's URL is loaded afresh rather than taken from the pager's view, and the
        // callbacks below handle success, failure and cancellation.
        imageLoader.loadImage(this.pictureUrls.get(this.position), this.displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ToastUtils.show(activity,"图片保存失败，请稍后再试");
            }
            
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    // The name joins a prefix with the current time in milliseconds, for example
                    // YinYueBa1500000000000.jpg once saveBitmap adds the extension, so each save
                    // gets its own file.
                    File file =saveBitmap(String.format("YinYueBa%s", System.currentTimeMillis()),loadedImage);
                    if (file != null) {
                        insertImageToGallery(file.getPath());
                        ToastUtils.show(activity,String.format("图片已成功保存至：%s", file.getAbsolutePath()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.show(activity,"图片保存失败，请稍后再试");
                }       
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ToastUtils.show(activity,"图片保存取消");
            }
        });
    }
    
    private File saveBitmap(String fileName,Bitmap bitmap) throws IOException{
        // Files go into a YinYueBa folder at the root of external storage, which is created with
        // any missing parents on first use.
        File folder = new File(String.format("%s/YinYueBa",Environment.getExternalStorageDirectory().toString()));
        if(!folder.exists()){
            folder.mkdirs();
        }
        fileName = fileName+".jpg";
        File localFile = new File(folder, fileName);
        FileOutputStream fileOutputStream = new FileOutputStream(localFile);
        // The finally block closes the stream even when compress or flush throws; the IOException
        // then reaches onLoadingComplete, which shows the failure toast.
        try {
            bitmap.compress(CompressFormat.JPEG,100,fileOutputStream); 
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
        // This runs only after a successful write; once recycled the bitmap can no longer be
        // drawn.
        bitmap.recycle();
        return localFile;
    }
    
    private Uri insertImageToGallery(String path) {
        // The capacity of 2 matches the two values put below: the MIME type and the file path.
        ContentValues values = new ContentValues(2);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DATA, path);
        // The row goes into the external images table, and the scan broadcast asks the media
        // scanner to index the file so gallery apps can list it.
        Uri uri = activity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values); 
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+path))); 
        return uri;
    }
}
