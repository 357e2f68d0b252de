/*
 * Opens a URL in an embedded com.tencent.smtt WebView with a toolbar header, a progress bar,
 * pull-to-refresh retry and an optional overflow menu. Each load carries the app's request
 * signature headers and the shared network cookie. Static builders put the URL and a PFWebOption
 * into the Intent, and onCreate reads them, wires the chrome and page clients, three bridge
 * objects and a broadcast receiver, then loads the page. Share, pay and login results arrive
 * either as broadcasts or through the Weibo response handler, and are passed to shareAndPayHelper
 * with numeric status codes. The loadFailed flag, written by the page client, decides whether the
 * title is shown and whether pull-to-refresh stays enabled.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.jalritec.auth.AppUtils;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceConsts;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.JsBridge;
import com.jalritec.util.PFShare;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebIconDatabase;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity
    implements PFHeader.PFHeaderListener, IWeiboHandler.Response {

    /**
     * Protected, so subclasses that override onPageLoaded can reach the header and the refresh
     * layout.
     */
    protected PFHeader header;
    protected AutoSwipeRefreshLayout refreshLayout;

    /**
     * Read from the launching Intent in onCreate, or a default PFWebOption with the menu enabled;
     * onKeyUp and onCreateOptionsMenu consult it.
     */
    private PFWebOption option;
    /**
     * The URL from the Intent. The refresh gesture and the reload menu item always load this
     * starting URL, not the page currently shown.
     */
    private String url;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * True after a load error until the next page start; it blanks the title and keeps
     * pull-to-refresh enabled.
     */
    private boolean loadFailed;

    private PFShare share;
    private PianoJsBridge jsBridge;
    private WebJsBridge loginBridge;
    /**
     * Receives every share, pay and login result handled below, both from WebReceiver and from
     * onResponse.
     */
    private JsBridge shareAndPayHelper;

    private WebReceiver webReceiver;

    public static Intent buildIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", (url.startsWith("http://") || url.startsWith("https://")) ? url : ("http://" + url));
        return intent;
    }

    /**
     * Same URL rule as buildIntent, plus the option, which travels as a Parcelable and controls
     * the overflow menu and menu key.
     */
    public static Intent buildIntentWithOption(Context context, String url, PFWebOption option) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", (url.startsWith("http://") || url.startsWith("https://")) ? url : ("http://" + url));
        intent.putExtra("option", option);

        return intent;
    }

    /**
     * Builds the extra headers for a WebView load and, as a side effect, pushes the shared network
     * cookie into the WebView cookie store for this url. Most values are added only when
     * non-empty, so the signature, user token and user agent may be absent. Version, app id and
     * Cache-Control are constants and always present. The user id is turned into a string by
     * concatenation before its check.
     */
    public static Map<String, String> buildRequestHeaders(Context context, String url) {
        String sign = AppUtils.signRequest(url);
        String userId = "" + AccountInfoManager.sharedManager().loginUserId();
        String userToken = AccountInfoManager.sharedManager().loginUserToken();
        String apiVersion = "1.0";

        String userAgent = AppUtils.getUserAgent();

        Log.i("X-MEET-API-VERSION", apiVersion);

        Map<String, String> extraHeaders = new HashMap<>();

        if (!TextUtils.isEmpty(apiVersion)) extraHeaders.put("X-MEET-API-VERSION", apiVersion);

        Log.i("X-MEET-APP-ID", "3");
        if (!TextUtils.isEmpty("3")) extraHeaders.put("X-MEET-APP-ID", "3");

        if (!TextUtils.isEmpty(sign)) extraHeaders.put("X-MEET-API-TOKEN", sign);

        Log.i("X-MEET-USER-ID", userId);
        if (!TextUtils.isEmpty(userId)) extraHeaders.put("X-MEET-USER-ID", userId);

        if (!TextUtils.isEmpty(userToken)) extraHeaders.put("X-MEET-USER-TOKEN", userToken);

        if (!TextUtils.isEmpty(userAgent)) extraHeaders.put("user_agent", userAgent);
        extraHeaders.put("Cache-Control", "yypapa");

        // 同步Cookies
        if(!TextUtils.isEmpty(RoboSpiceConsts.cookie))
            syncCookies(context, url, RoboSpiceConsts.cookie);


        return extraHeaders;
    }

    /**
     * Clears every session and persistent cookie before setting the given string for url, so the
     * store ends up holding only this cookie; any exception is logged and swallowed.
     */
    private static void syncCookies(Context context, String url, String cookies) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();//移除
            cookieManager.removeAllCookie();

            cookieManager.setCookie(url, cookies);
            CookieSyncManager.getInstance().sync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // option is set before anything else because onCreateOptionsMenu and onKeyUp dereference
        // it.
        url = getIntent().getStringExtra("url");

        if (getIntent().hasExtra("option"))
            option = (PFWebOption) getIntent().getParcelableExtra("option");
        else
            option = new PFWebOption();

        initViews();
        initEvents();

        // The WebView is looked up only after initEvents; the listeners registered there read
        // webView when they fire, not when they are set.
        webView = (WebView) findViewById(R.id.webview);

        CommonUtils2.configureWebView(webView, -1);

        // Opens the favicon database in the app-private "icons" directory; onRightClicked passes
        // the page favicon to the share call.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // After a failed load, the error page's title is replaced by an empty one.
                header.setDefaultTitle(loadFailed ? "" : title, "");

            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The bar hides at 100 and reappears on any lower value, so it is visible while a
                // load is in progress; onRightClicked relies on this to tell a finished page.
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(webView, newProgress);
            }
        };

        webView.setWebChromeClient(webChromeClient);


        webView.setWebViewClient(new WebResourceViewClient(this, webView, true) {

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // Reset at each page start, so an error from an earlier load does not carry over
                // to the new one.
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                loadFailed = true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                refreshLayout.setRefreshing(false);
                // Pull-to-refresh is enabled only after a failed load, giving a retry gesture;
                // after a good load the gesture is turned off.
                refreshLayout.setEnabled(loadFailed);
                // Hook for subclasses, called with the URL after every finished page.
                onPageLoaded(url);
            }
        });

        // The bridge objects are created with the WebView before the first loadUrl;
        // shareAndPayHelper is the one that later receives share, pay and login results.
        jsBridge = new PianoJsBridge(this, webView);
        loginBridge = new WebJsBridge(this, webView);


        shareAndPayHelper = new JsBridge(this, webView);
        // Headers and cookie are rebuilt right before each load; the same pair of calls appears in
        // the refresh listener and the reload menu item.
        Map<String, String> headers = buildRequestHeaders(context, url);

        webView.loadUrl(url, headers);

        //绑定广播接收器
        webReceiver = new WebReceiver();

        // Each action listed here has a case in WebReceiver.onReceive, so a new action needs both
        // an entry here and a case there.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFICATION_WX_SHARE_SUCCESS");
        intentFilter.addAction("NOTIFICATION_WX_SHARE_FAIL");
        intentFilter.addAction("NOTIFICATION_WX_SHARE_CANCEL");
        intentFilter.addAction("NOTIFICATION_WX_SHARE_OTHER");
        intentFilter.addAction("wechat_pay_success");
        intentFilter.addAction("wechat_pay_fail");
        intentFilter.addAction("wechat_pay_cancel");
        intentFilter.addAction("YYBJSBridge_LOGIN_CODE_SUCCESS");
        registerReceiver(webReceiver, intentFilter);

        // share is created lazily, keeps its Weibo API for onNewIntent, and is cleared in
        // onDestroy.
        if (share == null)
            share = new PFShare(this);


        if(share.getWeiboApi() == null)
            share.setWeiboApi(WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY"));

        // The launching Intent is checked for a pending Weibo share response only on a recreated
        // activity; fresh launches skip it.
        if(savedInstanceState != null)
        {
            share.getWeiboApi().handleWeiboResponse(getIntent(), this);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Maps Weibo result codes to callback codes: 0 to 0 (success), 1 to 2 (cancel), 2 to 1
        // (failure), anything else to 5. WebReceiver uses the same numbers for share broadcasts.
        switch (baseResponse.errCode)
        {
            case 0:
                this.shareAndPayHelper.sendCallback(0, "分享成功", null);
                break;
            case 1:
                this.shareAndPayHelper.sendCallback(2, "分享取消", null);
                break;
            case 2:
                this.shareAndPayHelper.sendCallback(1, "分享失败", null);
                break;
            default:
                this.shareAndPayHelper.sendCallback(5, "其他错误", null);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a share result delivered to the running activity; relies on share having been
        // created in onCreate.
        this.share.getWeiboApi().handleWeiboResponse(intent, this);
    }

    //加载完成
    protected void onPageLoaded(String url) {

    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chat_header);
        header.setListener(this);
        header.setDefaultTitle("", "");

        // Installing the header as the action bar lets the menu inflated in onCreateOptionsMenu
        // appear in it, and lets showOverflowMenu open it.
        setSupportActionBar(header);

        header.getmRightBtn().setVisibility(View.GONE);
        // The close text finishes the activity in one tap, while the back button walks web history
        // first.
        header.getTVSubLeft().setText("关闭");
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
    }

    @Override
    protected void initEvents() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the starting url, not webView.getUrl().
                Map<String, String> headers = buildRequestHeaders(context, url);

                webView.loadUrl(url, headers);
            }
        });

        header.getTVSubLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });

        header.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                // This branch declares its own url from the current page, falling back to the
                // field; the other branches see the field.
                if (i == R.id.action_brower) {
                    String url = webView.getUrl();
                    if (url == null) url = WebViewActivity.this.url;

                    // Same scheme rule as buildIntent, so ACTION_VIEW receives a web URI.
                    url = (url.startsWith("http://") || url.startsWith("https://")) ? (url) : ("http://" + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                } else if (i == R.id.action_reload) {
                    // Here url is the field, so reload goes back to the starting page.
                    Map<String, String> headers = buildRequestHeaders(context, url);

                    webView.loadUrl(url, headers);

                } else if (i == R.id.action_share) {
                    onRightClicked();
                } else if (i == R.id.action_copy) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(webView.getUrl());
                }
                // Returns true for every item, including unknown ids, so the click is always
                // treated as handled.
                return true;
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed after super.onResume and, below, paused before super.onPause.
        webView.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is unregistered first, then the WebView is destroyed
        // and dropped along with share.
        unregisterReceiver(webReceiver);
        webView.destroy();
        webView = null;
        share = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first and reveals the close text so the user can leave at
        // once; the activity closes only when there is no history.
        if (webView.canGoBack()) {
            webView.goBack();
            header.getTVSubLeft().setVisibility(View.VISIBLE);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;

        // With menuAble true, the hardware menu key opens the header's overflow menu; otherwise
        // the key goes to the default handling.
        if (option.isMenuAble() && KeyEvent.KEYCODE_MENU == keyCode) {
            onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // Sharing happens only while the progress bar is hidden, i.e. after a load reached 100;
        // taps during loading are ignored.
        if (progressBar.getVisibility() != View.VISIBLE) {
            share.share(webView.getUrl(), webView.getFavicon());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is inflated only when the option allows it; otherwise the header has
        // no overflow items.
        if (option.isMenuAble())
            getMenuInflater().inflate(R.menu.menu_web_view, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Ignores featureId and menu, which onKeyUp passes as null, and only asks the header to
        // show its overflow.
        return header.showOverflowMenu();
    }

    private class WebReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Share actions map to callback codes 0 success, 2 cancel, 1 failure and 5 other.
            // Every pay case calls the pay listener when present and then resets the prepay state.
            // Login reads the errorCode extra with a default of -1, so a missing extra reports
            // failure.
            switch (intent.getAction())
            {
                case "NOTIFICATION_WX_SHARE_SUCCESS":
                    WebViewActivity.this.shareAndPayHelper.sendCallback(0, "分享成功", null);
                    break;
                case "NOTIFICATION_WX_SHARE_CANCEL":
                    WebViewActivity.this.shareAndPayHelper.sendCallback(2, "分享取消", null);
                    break;
                case "NOTIFICATION_WX_SHARE_FAIL":
                    WebViewActivity.this.shareAndPayHelper.sendCallback(1, "分享失败", null);
                    break;
                case "NOTIFICATION_WX_SHARE_OTHER":
                    WebViewActivity.this.shareAndPayHelper.sendCallback(5, "其他错误", null);
                    break;
                case "wechat_pay_success":
                    if(WebViewActivity.this.shareAndPayHelper.getPayListener() != null) {
                        WebViewActivity.this.shareAndPayHelper.getPayListener().onSuccess("支付成功");
                    }
                    if(WebViewActivity.this.shareAndPayHelper.getPrepayUtils() != null) {
                        WebViewActivity.this.shareAndPayHelper.getPrepayUtils().resetPaying();
                    }
                    break;
                case "wechat_pay_fail":
                    if(WebViewActivity.this.shareAndPayHelper.getPayListener() != null) {
                        WebViewActivity.this.shareAndPayHelper.getPayListener().onFail("支付失败");
                    }
                    if(WebViewActivity.this.shareAndPayHelper.getPrepayUtils() != null) {
                        WebViewActivity.this.shareAndPayHelper.getPrepayUtils().resetPaying();
                    }
                    break;
                case "wechat_pay_cancel":
                    if(WebViewActivity.this.shareAndPayHelper.getPayListener() != null) {
                        WebViewActivity.this.shareAndPayHelper.getPayListener().onCancel("取消支付");
                    }
                    if(WebViewActivity.this.shareAndPayHelper.getPrepayUtils() != null) {
                        WebViewActivity.this.shareAndPayHelper.getPrepayUtils().resetPaying();
                    }
                    break;
                case "YYBJSBridge_LOGIN_CODE_SUCCESS":
                    int errorCode = intent.getIntExtra("errorCode", -1);
                    if (errorCode == 0)
                        WebViewActivity.this.shareAndPayHelper.sendCallback(0, "登陆成功", null);
                    else
                        WebViewActivity.this.shareAndPayHelper.sendCallback(1, "登陆失败", null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one byte at a time until end of stream, then converts the bytes with the platform
     * default charset; the stream is left open for the caller.
     */
    public static String readStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int ch;

        while ((ch = in.read()) != -1) {
            buffer.write(ch);
        }

        return buffer.toString();
    }

    /**
     * Launch options passed through an Intent as a Parcelable: a single flag, menuAble, defaulting
     * to true, that gates both the overflow menu and the menu key.
     */
    public static class PFWebOption implements Parcelable {
        private boolean menuAble;

        public PFWebOption() {
            menuAble = true;
        }

        public static final Creator<PFWebOption> CREATOR = new Creator<PFWebOption>() {
            @Override
            public PFWebOption createFromParcel(Parcel source) {
                return new PFWebOption(source);
            }

            @Override
            public PFWebOption[] newArray(int size) {
                return new PFWebOption[size];
            }
        };

        protected PFWebOption(Parcel in) {
            // Reads back the single byte written by writeToParcel, and any non-zero byte means
            // true; the two methods must keep the same field order if fields are added.
            menuAble = in.readByte() != 0;
        }

        public boolean isMenuAble() {
            return menuAble;
        }

        public void setMenuAble(boolean menuAble) {
            this.menuAble = menuAble;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(menuAble ? (byte) 1 : (byte) 0);
        }
    }
}
