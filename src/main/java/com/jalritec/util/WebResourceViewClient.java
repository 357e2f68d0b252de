/*
 * Intercepts a WebView's resource requests, page navigation and page-load completion. Request URLs
 * containing any configured filter substring get an empty response. Resources under the yypapa and
 * yypapas schemes are rewritten to http or https and served from an on-disk cache named by the MD5
 * of the original URL; on a miss, a background DownloadManager download is queued while the
 * current request is fetched directly. The constructor prunes database rows and files older than
 * 30 days, and clears the directory when no rows exist. Navigation opens a new WebViewActivity
 * unless in browser mode, and each finished page gets two asset scripts plus a YYBJSBridgeReady
 * event.
 */
package com.jalritec.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalritec.model.WebResourcesEntity;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.util.greendao.gen.WebResourcesEntityDao;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.sina.weibo.sdk.utils.MD5;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.kobjects.htmlview.HtmlViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class WebResourceViewClient extends WebViewClient {

    private Activity activity;
    /**
     * Substrings from the url_filter string array. Any request URL containing one of them is
     * blocked.
     */
    private String[] filterUrls;
    private WebView wvContent;
    private WebResourcesEntityDao webResourcesEntityDao;
    /**
     * Absolute path of the app's external WebResources directory. It stays null, as does
     * webResourcesEntityDao, when that directory is unavailable, which turns caching off.
     */
    private String cacheDirPath;
    /**
     * When true, links are followed in this WebView instead of opening a new WebViewActivity.
     */
    private boolean isBrowser;
    /**
     * Id of the most recently queued download, also stored on the matching database row.
     */
    private long currentDownloadId;

    public WebResourceViewClient(Activity activity, WebView wvContent) {
        this(activity, wvContent, false);
    }

    public WebResourceViewClient(Activity activity, WebView wvContent, boolean isBrowser) {
        this.activity = activity;
        this.wvContent = wvContent;
        this.isBrowser = isBrowser;
        filterUrls = activity.getResources().getStringArray(R.array.url_filter);
        File downloadDir = activity.getExternalFilesDir("WebResources");
        if (downloadDir != null) {
            cacheDirPath = downloadDir.getAbsolutePath();
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            webResourcesEntityDao = DaoManager.getDaoSession(activity).getWebResourcesEntityDao();
            List<WebResourcesEntity> webResources = webResourcesEntityDao.loadAll();
            long curTime = System.currentTimeMillis();
            if (webResources != null && webResources.size() > 0) {
                // Drop cached resources older than 30 days
                for (WebResourcesEntity entity : webResources) {
                    // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, which is more than an int can
                    // hold, so the long literal 30l keeps the product from overflowing. Each
                    // expired row is deleted together with its file, which is named by the same
                    // MD5 used when caching.
                    if (curTime - entity.getCreateDate() > 30l * 24 * 60 * 60 * 1000) {
                        webResourcesEntityDao.delete(entity);
                        File file = new File(String.format("%s/%s", cacheDirPath, entity.getName()));
                        if (file.exists()) {
                            FileUtils2.deleteFile(file, false);
                        }
                    }
                }
            } else {
                // When there are no rows at all, the whole directory is passed to deleteFile so
                // that files without a database row are not kept.
                FileUtils2.deleteFile(downloadDir, false);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        WebResourceResponse webResourceResponse;
        String url = "";
        // A null request yields an empty URL, which skips both filtering and scheme handling and
        // goes to the default handler.
        if (webResourceRequest == null) {
            url = "";
        } else {
            url = webResourceRequest.getUrl().toString();
        }
        boolean needFilter = false;
        if (filterUrls != null && filterUrls.length > 0 && !TextUtils.isEmpty(url)) {
            for (String u : filterUrls) {
                if (url.contains(u)) {
                    needFilter = true;
                    break;
                }
            }
        }
        // A response with no MIME type, encoding or stream blocks the resource.
        if (needFilter) {
            webResourceResponse = new WebResourceResponse(null, null, null);
        } else {
            if (!TextUtils.isEmpty(url) && (url.startsWith("yypapa://") || url.startsWith("yypapas://"))) {
                // yypapa:// maps to http://, yypapas:// to https://; the resource is cached on disk
                String realUrl = String.format("http%s", url.substring(6, url.length()));
                // A non-null cacheDirPath also guarantees the DAO was set up in the constructor.
                // Without it, the resource is fetched directly and nothing is cached.
                if (!TextUtils.isEmpty(cacheDirPath)) {
                    // Rows are looked up by the MD5 of the custom-scheme URL, not of realUrl, and
                    // the same hash is the file name on disk.
                    WebResourcesEntity entity = webResourcesEntityDao.queryBuilder().where(WebResourcesEntityDao.Properties.Name.eq(MD5.hexdigest(url))).build().unique();
                    if (entity == null) {
                        entity = new WebResourcesEntity();
                        entity.setName(MD5.hexdigest(url));
                        entity.setCreateDate(System.currentTimeMillis());
                        // A new row takes its MIME type from the request's Accept header, or an
                        // empty string when there are no headers.
                        entity.setMimeType(webResourceRequest == null || webResourceRequest.getRequestHeaders() == null ? "" : webResourceRequest.getRequestHeaders().get("Accept"));
                    }
                    String localPath = String.format("%s/%s", cacheDirPath, entity.getName());
                    File file = new File(localPath);
                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (file.exists()) {
                        if (TextUtils.isEmpty(entity.getMimeType())) {
                            String contentType = downloadManager.getMimeTypeForDownloadedFile(entity.getDownloadId());
                            entity.setMimeType(TextUtils.isEmpty(contentType) ? "*/*" : contentType);
                            webResourcesEntityDao.update(entity);
                        }
                        try {
                            FileInputStream inputStream = new FileInputStream(file);
                            webResourceResponse = new WebResourceResponse(entity.getMimeType(), "UTF-8", inputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                            webResourceResponse = getCustomResourceResponse(realUrl);
                        }
                    } else {
                        // On a miss, the file downloads in the background without a notification,
                        // into the same WebResources directory under its MD5 name, so a later
                        // request finds it. This request is meanwhile answered by a direct fetch.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(realUrl))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                                .setDestinationInExternalFilesDir(activity, "WebResources", entity.getName());
                        currentDownloadId = downloadManager.enqueue(request);
                        entity.setDownloadId(currentDownloadId);
                        // A row found earlier whose file no longer exists is updated with the new
                        // download id rather than inserted a second time.
                        if (entity.getId() == null) {
                            webResourcesEntityDao.insert(entity);
                        } else {
                            webResourcesEntityDao.update(entity);
                        }
                        webResourceResponse = getCustomResourceResponse(realUrl);
                    }
                } else {
                    webResourceResponse = getCustomResourceResponse(realUrl);
                }
            } else {
                webResourceResponse = super.shouldInterceptRequest(webView, webResourceRequest);
            }
        }
        return webResourceResponse;
    }

    /**
     * Fetches url directly with 20-second connect and read timeouts, taking the MIME type from
     * Content-Type and the encoding from a header named encoding. Any failure yields the same
     * empty response used for filtered URLs.
     */
    private WebResourceResponse getCustomResourceResponse(String url) {
        WebResourceResponse response;
        try {
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            response = new WebResourceResponse(connection.getContentType(), connection.getHeaderField("encoding"), connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            response = new WebResourceResponse(null, null, null);
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean result = false;
        // URLs that HtmlViewHelper handles are consumed. Otherwise, outside browser mode, a
        // non-empty URL that differs case-insensitively from the current page opens in a new
        // WebViewActivity in a new task, and returning true keeps this WebView from navigating.
        // The same URL, an empty one, or browser mode falls back to default handling.
        if (!HtmlViewHelper.handleUrl(url, activity)) {
            if (!isBrowser && !TextUtils.isEmpty(url) && !url.equalsIgnoreCase(webView.getUrl())) {
                Intent intent = WebViewActivity.buildIntent(activity, url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(webView, url);
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        try {
            // Each asset script is read and run inside its own try, so a failure to read
            // lepiano.js does not stop YYBJSBridge.js from being injected.
            String js = WebViewActivity.readStreamToString(activity.getAssets().open("lepiano.js"));
            CommonUtils2.runJs(activity, wvContent, js);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String js = WebViewActivity.readStreamToString(activity.getAssets().open("YYBJSBridge.js"));
            CommonUtils2.runJs(activity, wvContent, js);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The event is dispatched after both scripts have been sent for evaluation, and this
        // repeats on every finished page load.
        CommonUtils2.runJs(activity, wvContent, "document.dispatchEvent(new Event('YYBJSBridgeReady'));");
    }
}
