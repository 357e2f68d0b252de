/*
 * Static helpers for an Android app that runs JavaScript in and configures an X5 WebView, sizes
 * list views to their content, binds tag, countdown and price views, toggles fullscreen modes,
 * builds a Qiniu upload manager, copies bundled assets to storage, reports progress to the server,
 * and starts a purchase. The class holds no fields, so methods share no state. A few chains exist:
 * bindPriceViews and calculatePrice apply the same discount-window rules, setPriceText formats
 * through formatPrice, copyAsset relies on copyStream and closeQuietly, and purchaseLesson hands a
 * created order to requestPrepay, which starts PrepayUtils. Dates throughout are parsed with
 * DateFormats.DEFAULT_FORMAT.
 */
package com.jalritec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.model.LessonVipEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity3.personal.VIPInfoActivity;
import com.jalritec.ychmusic.visualizer.renderer.GradientColors;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.sina.weibo.sdk.utils.MD5;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.zennerel.appconfig.AppSettings;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no instance state exists, so each call behaves the same no matter
 * what was called before it.
 */
public class CommonUtils2 {

    /**
     * 调用JS方法
     * @param activity
     * @param webView
     * @param js
     */
    public static void runJs(final Activity activity, final WebView webView, final String js) {
        // Nothing runs when the activity is null or already finishing, so no script is posted to a
        // WebView whose screen is being torn down.
        if (activity != null && !activity.isFinishing()) {
            if (webView != null) {
                // runOnUiThread runs the Runnable at once when already on the UI thread, otherwise
                // posts it there, so callers may invoke runJs from any thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Before KITKAT the script is run through a javascript: URL; from KITKAT
                        // on evaluateJavascript is used, and in both cases the value the script
                        // returns is not used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            webView.loadUrl("javascript:" + js);
                        } else {
                            webView.evaluateJavascript(js, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * 构建DisplayImageOptions对象.
     * @return  DisplayImageOptions对象.
     */
    public static DisplayImageOptions createImageOptions() {
        // Black is used for empty URIs, failures and while loading; resetViewBeforeLoading clears
        // the old image from a reused view first. Images go to disk cache but not memory cache,
        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, and EXIF orientation is
        // applied.
        return new DisplayImageOptions.Builder().showImageForEmptyUri(R.color.black).showImageOnFail(R.color.black)
                .imageScaleType(ImageScaleType.EXACTLY).showImageOnLoading(R.color.black).cacheOnDisk(true)
                .resetViewBeforeLoading(true).cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).build();
    }

    /**
     * Builds a list of the same length and order as the input: an entry that parses as a positive
     * integer is treated as an attachment id and turned into a URL by
     * PFInterface.imageAttachmentUrl, anything else is kept as it is. For example {"42", "0",
     * "abc"} gives [imageAttachmentUrl("42"), "0", "abc"].
     */
    public static ArrayList<String> buildImageUrls(String[] imageUrls) {
        ArrayList<String> imageUrlArray = new ArrayList<>();
        for (String imageUrl : imageUrls) {
            String finalImageUrl = imageUrl;
            try {
                // A non-numeric entry throws NumberFormatException here; the catch only logs it,
                // so the entry falls through unchanged to the add below.
                int imageId = Integer.parseInt(imageUrl);
                if (imageId > 0) {
                    finalImageUrl = PFInterface.imageAttachmentUrl(imageUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            imageUrlArray.add(finalImageUrl);
        }

        return imageUrlArray;
    }

	/**
	 * Turns on JavaScript, popup windows, file access, DOM storage, the database, the app cache,
	 * geolocation and on-demand plugins, and fits the page to the viewport width. cacheMode is
	 * passed straight to setCacheMode, so it should be one of the WebSettings LOAD_* constants.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void configureWebView(WebView mWebView, int cacheMode) {
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setAllowFileAccess(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSupportMultipleWindows(true);
		ws.setAppCacheEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setGeolocationEnabled(true);
		// Long.MAX_VALUE puts no limit on the app cache size from this side.
		ws.setAppCacheMaxSize(Long.MAX_VALUE);
		ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setCacheMode(cacheMode);

		//设置WebView的User-Agent
        String userAgent = com.jalritec.auth.AppUtils.getUserAgent();
        // setUserAgentString replaces the whole default user agent with the one from AppUtils
        // rather than appending to it.
        ws.setUserAgentString(userAgent);
    }

    /**
     * Sets the ListView's layout height to the sum of every row's measured height plus the
     * dividers between rows. Each row is built through getView with no recycled view, so every
     * item is inflated once per call; with no adapter the method returns and the height is left as
     * it was.
     */
    public static void fitListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes an UNSPECIFIED spec for width and height, so each row reports
            // its natural size rather than one limited by the list's width.
            listItem.measure(0, 0); //计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than rows: three rows of 50 px with a 2 px divider give 150 +
        // 2 * 2 = 154 px.
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * 绑定标签视图.
     * @param tagView	标签视图.
     * @param iconTagView	图标标签视图.
     * @param section	标签数据.
     */
    public static void bindTagView(TimeTextView tagView, SimpleDraweeView iconTagView, SectionBean.TagBean section) {
        // An empty tag hides the plain tag view; otherwise it shows section.tag in the section's
        // colors. The countdown step further down may then replace this text.
        if (TextUtils.isEmpty(section.tag)) {
            tagView.setVisibility(View.GONE);
        } else {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(section.tag);
            tagView.setTextColor(section.getTextColor());
            tagView.setBackgroundColor(section.getColor());
        }

        //启用Icon标签显示
        if (!TextUtils.isEmpty(section.icon)) {
            iconTagView.setVisibility(View.VISIBLE);
            // Width is the view's height times the width-to-height ratio, with a ratio of 0 taken
            // as 1 (square). A 40 px height and ratio 2.5 give 100 px; the int cast truncates any
            // fraction.
            int width = (int) (iconTagView.getLayoutParams().height * (section.getW_H() == 0 ? 1 : section.getW_H()));
            // The width field is written directly on the existing LayoutParams, and only when it
            // differs from the current value.
            if (width != iconTagView.getLayoutParams().width) {
                iconTagView.getLayoutParams().width = width;
            }
            // The suffix begins with '&', so it joins a query string already present in the icon
            // URL; ResizeOptions(100, 100) asks the image pipeline to decode at about 100 x 100.
            String tagUrl = String.format("%s%s", section.icon, "&size=100x");
            DraweeLoader.loadImage(tagUrl, iconTagView, new ResizeOptions(100, 100));
            iconTagView.setBackgroundColor(section.getColor());
        }

        //启用计时标签显示
        if (section.timing != null && !TextUtils.isEmpty(section.timing.tag)) {
            Date beginDate = null;
            if (!TextUtils.isEmpty(section.timing.begin)) {
                try {
                    beginDate = DateFormats.DEFAULT_FORMAT.parse(section.timing.begin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Date nowDate = new Date();
            Date endDate = null;
            if (!TextUtils.isEmpty(section.timing.end)) {
                try {
                    endDate = DateFormats.DEFAULT_FORMAT.parse(section.timing.end);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // timing stays -1 unless a countdown applies. With no dates, timing.tag is shown. With
            // only an end: after it, section.tag; before it, a countdown with end_fmt, or
            // timing.tag when end_fmt is empty. With only a begin: before it, a countdown with
            // begin_fmt, or section.tag when begin_fmt is empty; after it, timing.tag. With both,
            // before begin follows the begin-only rule and after begin follows the end-only rule.
            long timing = -1;
            String text, tag;
            if (beginDate == null && endDate == null) {
                text = section.timing.tag;
                tag = section.timing.tag;
            } else if (beginDate == null) {
                //已经过了结束时间
                if (nowDate.after(endDate)) {
                    text = section.tag;
                    tag = section.tag;
                } else {
                    if (TextUtils.isEmpty(section.timing.end_fmt)) {
                        text = section.timing.tag;
                        tag = section.timing.tag;
                    } else {
                        // Milliseconds left until the end; with end 90 seconds away this is 90000,
                        // text is end_fmt and tag is section.tag.
                        timing = endDate.getTime() - nowDate.getTime();
                        text = section.timing.end_fmt;
                        tag = section.tag;
                    }
                }
            } else if (endDate == null) {
                //还没到开始时间
                if (nowDate.before(beginDate)) {
                    if (TextUtils.isEmpty(section.timing.begin_fmt)) {
                        text = section.tag;
                        tag = section.tag;
                    } else {
                        // Milliseconds left until the start; with begin one hour away this is
                        // 3600000, text is begin_fmt and tag is timing.tag.
                        timing = beginDate.getTime() - nowDate.getTime();
                        text = section.timing.begin_fmt;
                        tag = section.timing.tag;
                    }
                } else {
                    text = section.timing.tag;
                    tag = section.timing.tag;
                }
            } else {
                // before and after are strict, so at exactly the begin instant the begin countdown
                // is skipped, and at exactly the end instant a countdown of 0 ms is started.
                if (nowDate.before(beginDate)) {
                    if (TextUtils.isEmpty(section.timing.begin_fmt)) {
                        text = section.tag;
                        tag = section.tag;
                    } else {
                        timing = beginDate.getTime() - nowDate.getTime();
                        text = section.timing.begin_fmt;
                        tag = section.timing.tag;
                    }
                } else {
                    //已经过了结束时间
                    if (nowDate.after(endDate)) {
                        text = section.tag;
                        tag = section.tag;
                    } else {
                        if (TextUtils.isEmpty(section.timing.end_fmt)) {
                            text = section.timing.tag;
                            tag = section.timing.tag;
                        } else {
                            timing = endDate.getTime() - nowDate.getTime();
                            text = section.timing.end_fmt;
                            tag = section.tag;
                        }
                    }
                }
            }

            tagView.setTextColor(section.getTextColor());
            tagView.setBackgroundColor(section.getColor());
            // startCountDown gets timing, text and tag in that order; a timing of -1 marks the
            // cases where no countdown was chosen.
            tagView.startCountDown(timing, text, tag);
        }
    }

    /**
     * 设置视图显示或隐藏.
     * @param contentView	内容视图.
     */
    public static void setViewVisibility(View contentView, int freeStatus, int vipStatus, boolean isPurchased) {
        if (freeStatus == 1 ||
                freeStatus == 3) {
            contentView.setVisibility(View.GONE);
        } else if (vipStatus == 1 ||
                vipStatus == 3) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setEnabled(false);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setEnabled(true);
        }

        // This check comes after the status checks, so a purchased item is always hidden, whatever
        // the statuses were; the enabled flag keeps the value set above.
        if (isPurchased) {
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * 同步服务器上的Session到接口API获取登录信息
     */
    public static void syncLoginSession(final Context context) {
        // Sends a GET to authLogin2Session and answers with a broadcast whose action is
        // "YYBJSBridge_LOGIN_CODE_SUCCESS" in both the success and failure callbacks, so receivers
        // must read the errorCode extra to tell the outcome.
        RoboSpiceManager.getInstance().startGetRequest(null, PFInterface.authLogin2Session(), false, "", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
                // errorCode stays -1 when the body is not valid JSON, and optInt also gives -1
                // when the field is missing or not a number.
                int errorCode = -1;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    errorCode = jsonObject.optInt("errorCode", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (context != null) {
                    Intent intent = new Intent("YYBJSBridge_LOGIN_CODE_SUCCESS");
                    intent.putExtra("errorCode", errorCode);
                    context.sendBroadcast(intent);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                // A failed request is reported with the same action as success, carrying errorCode
                // -1.
                if (context != null) {
                    Intent intent = new Intent("YYBJSBridge_LOGIN_CODE_SUCCESS");
                    intent.putExtra("errorCode", -1);
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * 告知服务器退出登录清空Session
     */
    public static void logoutSession() {
        // A null callback is passed, so neither success nor failure of the logout request is
        // reported to anyone.
        RoboSpiceManager.getInstance().startGetRequest(null, PFInterface.authLogoutSession(), false, "", 0, null);
    }

    /**
     * 提交乐曲分析数据.
     * @param json 数据.
     */
    public static void reportMusicAnalysis(String json) {
        // When no user is logged in the data is dropped without a request or any notice; the POST
        // passes a null callback, so its result is not observed either.
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            RoboSpiceManager.getInstance().startPostRequest(null, PFInterface.musicAnalysisUrl(), json, "", null);
        }
    }

    /**
     * 同步课程的当前学习播放进度.
     * @param json 数据.
     */
    public static void reportAlbumProgress(String json) {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            RoboSpiceManager.getInstance().startPostRequest(null, PFInterface.albumProgressUrl(), json, "", null);
        }
    }

    /**
     * Uses the same logged-in guard and callback-free POST as reportAlbumProgress, sent to
     * apiScheduleProgress.
     */
    public static void reportScheduleProgress(String json) {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            RoboSpiceManager.getInstance().startPostRequest(null, PFInterface.apiScheduleProgress(), json, "", null);
        }
    }

    /**
     * Hides the status and navigation bars and lays content out beneath both.
     * SYSTEM_UI_FLAG_IMMERSIVE is added only from KITKAT on; on older versions the bars are hidden
     * without it.
     */
    public static void enableImmersiveMode(final View decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Each system-UI visibility change schedules this method again after 2000 ms, which sets
        // the flags and registers a new listener, replacing the earlier one. new Handler() binds
        // to the calling thread's Looper, so the method must be called on a thread that has one,
        // such as the UI thread.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableImmersiveMode(decorView);
                    }
                }, 2 * 1000);
            }
        });
    }

    /**
     * Follows the same pattern as enableImmersiveMode but leaves out both HIDE_NAVIGATION flags,
     * so only the status bar is hidden and the navigation bar stays.
     */
    public static void enableFullscreenMode(final View decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableFullscreenMode(decorView);
                    }
                }, 2 * 1000);
            }
        });
    }

    /**
     * Builds the two paints GradientColors takes: a 1 px anti-aliased blue paint with alpha 88 of
     * 255, and a 3 dp anti-aliased paint filled with a vertical gradient from GradientColors'
     * colors and stops over 100 dp.
     */
    public static GradientColors createVisualizerStyle(Context context) {
        Paint paintFactor = new Paint();
        paintFactor.setStrokeWidth(1f);
        paintFactor.setAntiAlias(true);
        paintFactor.setColor(Color.argb(88, 0, 128, 255));

		Paint paintYaxis = new Paint();
		paintYaxis.setStrokeWidth(DensityUtils.dpToPx(context, 3f));
		paintYaxis.setAntiAlias(true);
        // MIRROR tiling reflects the gradient every 100 dp down the axis, so taller strokes run
        // back and forth through the colors instead of holding the last one.
        paintYaxis.setShader(new LinearGradient(0f, 0f, 0f, DensityUtils.dpToPx(context, 100f),
				GradientColors.getColors(), GradientColors.getPositions(), Shader.TileMode.MIRROR));

		return new GradientColors(paintFactor, paintYaxis, true);
	}

    /**
     * 创建七牛上传管理器.
     * @param context 上下文.
     * @return 七牛上传管理器.
     */
    public static UploadManager createUploadManager(final Context context) {
        // The FileRecorder keeps upload progress under filesDir/UploadRecorder, so an interrupted
        // upload can resume. If creating it throws, a plain UploadManager without resume is used.
        // The SDK uploads to the host of AppSettings (the storage on the server's machine).
        Configuration.Builder config = new Configuration.Builder()
                .zone(new FixedZone(new String[] {AppSettings.QINIU_UP_HOST}));
        UploadManager uploadManager;
        try {
            uploadManager = new UploadManager(config.recorder(
                    new FileRecorder(String.format("%s/UploadRecorder",
                            context.getFilesDir())), new KeyGenerator() {
                @Override
                public String gen(String keyPrefix, File file) {
                    // Names each progress record by the MD5 hex digest of "prefix:absolutePath",
                    // or of the path alone when the prefix is empty. Uploading the same path with
                    // the same prefix therefore finds the same record; for prefix "k1" and path
                    // /data/a.mp3 the digest is taken over "k1:/data/a.mp3".
                    if (!TextUtils.isEmpty(keyPrefix)) {
                        return MD5.hexdigest(String.format("%s:%s", keyPrefix, file.getAbsolutePath()));
                    }
                    return MD5.hexdigest(file.getAbsolutePath());
                }
            }).build());
        } catch (Exception e) {
            e.printStackTrace();
            // When the FileRecorder constructor throws, recorder(...) is never reached, so this
            // build carries only the zone setting.
            uploadManager = new UploadManager(config.build());
        }

        return uploadManager;
    }

    public static void openVipInfo(Context context) {
        // Opens the VIP page with no attach extra.
        openVipPage(context, null);
    }

    /**
     * A null context does nothing. A non-empty VIP store URL from the account opens in
     * WebViewActivity; otherwise the native VIPInfoActivity opens. The "attach" extra is added
     * only when non-empty, and FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is
     * not an Activity.
     */
    public static void openVipPage(Context context, String attach) {
        if (context != null) {
            Intent vipIntent;
            if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getVipStore())) {
                vipIntent = WebViewActivity.buildIntent(context, AccountInfoManager.sharedManager().getVipStore());
            } else {
                vipIntent = new Intent(context, VIPInfoActivity.class);
            }

            if (!TextUtils.isEmpty(attach)) {
                vipIntent.putExtra("attach", attach);
            }

            vipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(vipIntent);
        }
    }

    public static String formatPrice(String price) {
        // Null or empty becomes "0"; a non-numeric string makes parseDouble throw
        // NumberFormatException, which is not caught here.
        String realPrice = TextUtils.isEmpty(price) ? "0" : price;
        // Rounds to two decimals with half-up rounding: "12.5" gives "12.50", "9.999" gives
        // "10.00".
        realPrice = String.format("%.2f", Double.parseDouble(realPrice));
        // The string has one dot followed by exactly two digits, so ".00" can only match a zero
        // fraction; "12.00" becomes "12" while "12.50" stays as it is.
        if (realPrice.contains(".00")) {
            realPrice = realPrice.substring(0, realPrice.indexOf("."));
        }

        return realPrice;
    }

    /**
     * 拷贝资源文件到应用文件目录.
     * @param context 上下文.
     */
    public static void copyWebAssets(Context context) {
        // Each file is copied on its own, so a failure on one is logged and the rest are still
        // tried.
        copyAssetIfMissing(context, "octave.html");
        copyAssetIfMissing(context, "octave_web.html");
        copyAssetIfMissing(context, "bg_webview_ipad.png");
        copyAssetIfMissing(context, "jquery.js");
        copyAssetIfMissing(context, "vexflow-min.js");
    }

    /**
     * 拷贝资源文件到应用文件目录.
     * @param context 上下文.
     * @param file 文件名.
     */
    private static void copyAssetIfMissing(Context context, String file) {
        if (!new File(file).exists()) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = context.getAssets().open(file);
                // openFileOutput writes under the same name in the app's private files directory,
                // and MODE_PRIVATE replaces any existing content there.
                outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }
            } catch (Exception e) {
                // Errors are only logged; if reading fails part way, the bytes already written
                // stay in the output file.
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing the output does not
                // stop the input from being closed.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Decides whether the discount applies and passes either the rate or -1 (no discount) to
     * setPriceText. The rate must lie strictly between 0 and 1. With no dates it always applies;
     * with only an end it applies while now is not past the end; with only a begin, once now has
     * reached it; with both, between them inclusive. A date that fails to parse means no discount,
     * and a non-numeric discount throws NumberFormatException.
     */
    public static void bindPriceViews(String discount, TextView priceTV, TextView originPriceTV, TextView discountLesson,
                                      String price, String beginDate, String endDate) {
        if (!TextUtils.isEmpty(discount)) {
            float discountRate = Float.parseFloat(discount);
            if (discountRate > 0f && discountRate < 1f) {
                if (TextUtils.isEmpty(beginDate) && TextUtils.isEmpty(endDate)) {
                    setPriceText(priceTV, originPriceTV, discountLesson, discountRate, price);
                } else {
                    Date date;
                    Date targetDate;
                    if (TextUtils.isEmpty(beginDate)) {
                        date = new Date();
                        targetDate = null;
                        try {
                            targetDate = DateFormats.DEFAULT_FORMAT.parse(endDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (targetDate == null) {
                            setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                        } else {
                            // A negative difference means the end has passed; an end equal to now
                            // still gets the discount.
                            if (targetDate.getTime() - date.getTime() < 0) {
                                setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                            } else {
                                setPriceText(priceTV, originPriceTV, discountLesson, discountRate, price);
                            }
                        }
                    } else if (TextUtils.isEmpty(endDate)) {
                        date = new Date();
                        targetDate = null;
                        try {
                            targetDate = DateFormats.DEFAULT_FORMAT.parse(beginDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (targetDate == null) {
                            setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                        } else {
                            // A difference of zero or less means the begin has been reached, so
                            // the discount applies from that instant on.
                            if (targetDate.getTime() - date.getTime() <= 0) {
                                setPriceText(priceTV, originPriceTV, discountLesson, discountRate, price);
                            } else {
                                setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                            }
                        }
                    } else {
                        Date date2 = new Date();
                        Date beginTime = null, endTime = null;
                        // Both dates are parsed in one try, so if begin fails to parse, end is
                        // never parsed and both stay null, which leads to no discount.
                        try {
                            beginTime = DateFormats.DEFAULT_FORMAT.parse(beginDate);
                            endTime = DateFormats.DEFAULT_FORMAT.parse(endDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (beginTime == null) {
                            if (endTime == null) {
                                setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                            } else {
                                if (endTime.getTime() - date2.getTime() >= 0) {
                                    setPriceText(priceTV, originPriceTV, discountLesson, discountRate, price);
                                } else {
                                    setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                                }
                            }
                        } else {
                            if (beginTime.getTime() - date2.getTime() <= 0) {
                                if (endTime == null) {
                                    setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                                } else {
                                    if (endTime.getTime() - date2.getTime() >= 0) {
                                        setPriceText(priceTV, originPriceTV, discountLesson, discountRate, price);
                                    } else {
                                        setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                                    }
                                }
                            } else {
                                setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
                            }
                        }
                    }
                }
            } else {
                setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
            }
        } else {
            setPriceText(priceTV, originPriceTV, discountLesson, -1, price);
        }
    }

    /**
     * Applies the same discount window as bindPriceViews but returns the amount to pay: price
     * times rate when the discount applies, otherwise the plain price. For example discount "0.75"
     * on price "80" with no dates returns 60.0.
     */
    public static float calculatePrice(String discount, String price, String beginDate, String endDate) {
        // The price is parsed before any discount check, so an empty or non-numeric price throws
        // NumberFormatException even when no discount is given.
        float payPrice = Float.valueOf(price);
        if (!TextUtils.isEmpty(discount)) {
            float discountRate = Float.parseFloat(discount);
            if (discountRate > 0f && discountRate < 1f) {
                if (TextUtils.isEmpty(beginDate) && TextUtils.isEmpty(endDate)) {
                    payPrice *= discountRate;
                } else {
                    Date date;
                    Date targetDate;
                    if (TextUtils.isEmpty(beginDate)) {
                        date = new Date();
                        targetDate = null;
                        try {
                            targetDate = DateFormats.DEFAULT_FORMAT.parse(endDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (targetDate != null) {
                            if (targetDate.getTime() - date.getTime() >= 0) {
                                payPrice *= discountRate;
                            }
                        }
                    } else if (TextUtils.isEmpty(endDate)) {
                        date = new Date();
                        targetDate = null;
                        try {
                            targetDate = DateFormats.DEFAULT_FORMAT.parse(beginDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (targetDate != null) {
                            if (targetDate.getTime() - date.getTime() <= 0) {
                                payPrice *= discountRate;
                            }
                        }
                    } else {
                        Date beginTime = null, endTime = null;
                        Date date2 = new Date();
                        try {
                            beginTime = DateFormats.DEFAULT_FORMAT.parse(beginDate);
                            endTime = DateFormats.DEFAULT_FORMAT.parse(endDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (beginTime == null) {
                            if (endTime != null) {
                                if (endTime.getTime() - date2.getTime() >= 0) {
                                    payPrice *= discountRate;
                                }
                            }
                        } else {
                            if (beginTime.getTime() - date2.getTime() <= 0) {
                                if (endTime != null) {
                                    if (endTime.getTime() - date2.getTime() >= 0) {
                                        payPrice *= discountRate;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return payPrice;
    }

    /**
     * With a rate strictly between 0 and 1, priceTV shows the discounted amount and originPriceTV
     * shows the original struck through; discountLesson, when given, is shown only if the
     * discounted amount is above 0. Otherwise priceTV is hidden for an empty or non-positive
     * price, and both other views are hidden.
     */
    private static void setPriceText(TextView priceTV, TextView originPriceTV, TextView discountLesson, float discountRate, String price) {
        if (discountRate > 0f && discountRate < 1f) {
            float pricef = Float.valueOf(price) * discountRate;
            // The float is turned to text and then rounded by formatPrice: rate 0.5 on "100" gives
            // 50.0, then "50.0", then "50.00", then "50", shown as "￥50".
            String realPrice = formatPrice(String.format("%s", pricef));
            priceTV.setText(String.format("￥%s", realPrice));
            originPriceTV.setVisibility(View.VISIBLE);
            originPriceTV.setText(String.format("￥%s", formatPrice(price)));
            // setFlags replaces all paint flags with anti-aliasing plus strike-through, so any
            // other flag set earlier on that paint is dropped.
            originPriceTV.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            if (discountLesson != null) discountLesson.setVisibility(pricef <= 0 ? View.GONE : View.VISIBLE);
        } else {
            float pricef;
            if (TextUtils.isEmpty(price)) {
                pricef = 0;
            } else {
                pricef = Float.valueOf(price);
            }
            if (pricef <= 0) {
                priceTV.setVisibility(View.GONE);
            } else {
                priceTV.setVisibility(View.VISIBLE);
                priceTV.setText(String.format("￥%s", formatPrice(price)));
            }
            originPriceTV.setVisibility(View.GONE);
            if (discountLesson != null) discountLesson.setVisibility(View.GONE);
        }
    }

    public static String formatDuration(long duration) {
        // Zero and negative durations both give "00:00:00".
        if (duration <= 0) {
            return "00:00:00";
        } else {
            // The duration is taken as milliseconds and formatted as a time of day in GMT, so no
            // local offset is added: 3723000 ms gives "01:02:03".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat.format(new Date(duration));
        }
    }

    /**
     * Returns true only when opening, copying, flushing and closing all succeed; any exception is
     * logged and gives false. The parent directory of toPath must already exist, and
     * FileOutputStream truncates any existing content.
     */
    public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // These run after the explicit closes on success as well; closing an already closed
            // stream has no further effect under the Closeable contract.
            closeQuietly(in);
            closeQuietly(out);
        }

        return false;
    }

    /**
     * null is ignored, and any exception from close is logged instead of thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; it neither flushes nor closes,
     * so the caller keeps ownership of both streams.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        int bufferSize = 1024;
        byte[] bytes = new byte[bufferSize];
        for(;;) {
            int count = is.read(bytes, 0, bufferSize);
            if(count == -1) {
                break;
            }
            os.write(bytes, 0, count);
        }
    }

	/**
	 * Returns -1 unless the view has a LinearLayoutManager with attached children. Otherwise it
	 * sums the heights of children 0 to lastVisibleItem - 1, subtracts the first child's top, and
	 * adds the view's own height when lastVisibleItem is at least 1. With children of 100 px,
	 * lastVisibleItem 2, a first top of -30 and a view height of 250, the result is 200 + 30 + 250
	 * = 480.
	 */
	public static int measureRecyclerHeight(RecyclerView recyclerView) {
		int totalHeight;
		if (recyclerView != null && recyclerView.getLayoutManager() != null &&
				recyclerView.getLayoutManager() instanceof LinearLayoutManager
				&& recyclerView.getLayoutManager().getChildCount() > 0) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int lastVisibleItem;
			// The loop bound is the smaller of getChildCount() and the value from findLastVisibleItemPosition(), so
			// getChildAt never goes past the attached children.
			if (layoutManager.findLastVisibleItemPosition() > layoutManager.getChildCount()) {
				lastVisibleItem = layoutManager.getChildCount();
			} else {
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
			}
			int viewGroupHeight = 0;
			for (int i = 0; i < lastVisibleItem; ++i) {
				viewGroupHeight += layoutManager.getChildAt(i).getHeight();
			}
			// The first child's top is negative when it is scrolled partly out of view, so
			// subtracting it adds back the hidden part.
			int firstViewTop = layoutManager.getChildAt(0).getTop();
			totalHeight = viewGroupHeight - firstViewTop + (lastVisibleItem >= 1 ? recyclerView.getHeight() : 0);
		} else {
			totalHeight = -1;
		}
		return totalHeight;
	}

	/**
	 * 判断当前用户是否可使用该内容.
	 *
	 * @param price           价格.
	 * @param isFree          是否免费.
	 * @param isVIPDiscount   是否VIP折扣.
	 * @param isSuperDiscount 是否超级VIP折扣.
	 * @param isPurchased     是否已购买.
	 * @param isPreview       是否试看.
	 * @return 是否可使用.
	 */
	public static boolean canAccessContent(float price, boolean isFree, boolean isVIPDiscount, boolean isSuperDiscount, boolean isPurchased, boolean isPreview) {
		AccountInfoManager manager = AccountInfoManager.sharedManager();
		// True when any one of these holds: price at most 0, free, a VIP discount for a VIP user,
		// a super discount when userPropertySuperVip() returns 1, already purchased, or preview.
		// Evaluation stops at the first true term, so the manager is queried only when the earlier
		// terms are false.
		return price <= 0f || isFree || (isVIPDiscount && manager.isVip())
				|| (isSuperDiscount && manager.userPropertySuperVip() == 1) || isPurchased || isPreview;
	}

	public static void purchaseLesson(final Activity context, final LessonVipEntity vipItem, final PrepayUtils.PayListener listener) {
		// A user who is not logged in is sent to the phone login screen; no order is made and the
		// listener is not called.
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			context.startActivity(new Intent(context, PFPhoneLoginActivity.class));
		} else {
			if (context instanceof BaseActivity) {
				((BaseActivity) context).showLoadingDialog("请稍后...");
			}
			// The order asks for one unit of the item, priced at the item's getRmb value, for the
			// logged-in user.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				jsonObject.put("itemId", vipItem.getItem().getId());
				jsonObject.put("price", vipItem.getItem().getRmb());
				jsonObject.put("quantity", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = PFInterface.itemTradeOrderUrl();
			RoboSpiceManager.getInstance().startPostRequest(context, url, jsonObject.toString(), "albumTradeTag", new RoboSpiceInterface() {
				@Override
				public void onRequestSuccess(RoboSpiceInstance instance, String result, final String tag) {
					try {
						final JSONObject jsonObject = new JSONObject(result);
						// getInt throws when errorCode is missing, and the catch below sends that
						// to the failure path too.
						int errorCode = jsonObject.getInt("errorCode");
						if (errorCode == 0) {
							JSONObject tradeObj = jsonObject.optJSONObject("itemTrade");
							if (tradeObj == null || !tradeObj.has("id")) {
								// Calling the callback's own onRequestFailed reuses its path that
								// dismisses the dialog and shows the toast.
								onRequestFailed(instance, tag);
							} else {
								// The loading dialog stays up during the second request;
								// requestPrepay dismisses it. A non-integer id becomes 0 through
								// optInt, which requestPrepay treats as failure.
								requestPrepay(context, tradeObj.optInt("id", 0), listener);
							}
						} else {
							onRequestFailed(instance, tag);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onRequestFailed(instance, tag);
					}
				}

				@Override
				public void onRequestFailed(RoboSpiceInstance instance, String reason) {
					// Only a BaseActivity gets the dialog dismissed and the failure toast; for any
					// other Activity a failure passes without visible notice, and the listener is
					// not told in either case.
					if (context instanceof BaseActivity) {
						((BaseActivity) context).dismissLoadingDialog();
						((BaseActivity) context).showCustomToast("解锁失败");
					}
				}
			});
		}
	}

	/**
	 * Sends a prepay request for the trade and, on errorCode 0 with a prepay object, wraps it as
	 * {"prepay": ...} and hands it to PrepayUtils.startPay with the listener. Every other outcome,
	 * including a tradeId of 0 or less, dismisses the dialog and shows the failure toast.
	 */
	private static void requestPrepay(final Activity context, int tradeId, final PrepayUtils.PayListener listener) {
		if (tradeId > 0) {
			JSONObject jsonObject2 = new JSONObject();
			try {
				jsonObject2.put("origin", "item_trade");
				jsonObject2.put("originId", tradeId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url2 = PFInterface.prepayOrder();
			RoboSpiceManager.getInstance().startPostRequest(context, url2, jsonObject2.toString(), "albumTradeTag", new RoboSpiceInterface() {
				@Override
				public void onRequestSuccess(RoboSpiceInstance instance, String result, final String tag) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int errorCode = jsonObject.getInt("errorCode");
						if (errorCode == 0) {
							JSONObject prepayObj = jsonObject.optJSONObject("prepay");
							if (prepayObj == null) {
								onRequestFailed(instance, tag);
							} else {
								PrepayUtils prepayUtils = new PrepayUtils(context);
								prepayUtils.setPayListener(listener);
								JSONObject jsonObjectv = new JSONObject();
								// put can throw JSONException, which the surrounding catch sends
								// to the failure path.
								jsonObjectv.put("prepay", prepayObj);
								prepayUtils.startPay(jsonObjectv.toString());
							}
							// This runs for every errorCode 0, so the dialog is dismissed before
							// the payment flow takes over.
							if (context instanceof BaseActivity) {
								((BaseActivity) context).dismissLoadingDialog();
							}
						} else {
							onRequestFailed(instance, tag);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onRequestFailed(instance, tag);
					}
				}

				@Override
				public void onRequestFailed(RoboSpiceInstance instance, String reason) {
					if (context instanceof BaseActivity) {
						((BaseActivity) context).dismissLoadingDialog();
						((BaseActivity) context).showCustomToast("解锁失败");
					}
				}
			});
		} else if (context instanceof BaseActivity) {
			((BaseActivity) context).dismissLoadingDialog();
			((BaseActivity) context).showCustomToast("解锁失败");
		}
	}
}
