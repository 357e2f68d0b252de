/*
 * Shows the web page from the "url" extra inside a windowed overlay with its own title and close
 * button. It wires three JavaScript bridges into the web view and keeps the JsBridge to report
 * outcomes back to the page. Share, payment and login outcomes arrive either as broadcasts caught
 * by WebReceiver or, for Weibo sharing, through onResponse. Each outcome becomes a sendCallback
 * code (0 success, 1 failure, 2 cancel, 5 other) or a pay-listener call. The receiver and web view
 * are set up in onCreate and released in onDestroy.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

/**
 * Implements IWeiboHandler.Response so that Weibo share results come back to onResponse.
 */
public class LessonActivityActivity extends BaseActivity implements IWeiboHandler.Response {
    private WebView webView;
    private RelativeLayout rootLayout;
    private LinearLayout windowLayout;
    private ImageView closeView;
    private TextView titleView;

    private String url;
    private WebReceiver receiver;

    private JsBridge webBridge;
    private PFShare shareHelper;
    /**
     * True once the current page load reports an error. It is reset at each page start and used to
     * blank the title.
     */
    private boolean pageError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_activity);
        url = getIntent().getStringExtra("url");

        rootLayout = (RelativeLayout) findViewById(R.id.rl_activity);
        // Tapping the area outside the window closes the activity.
        rootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        windowLayout = (LinearLayout) findViewById(R.id.ll_window);
        // This empty listener consumes taps inside the window, so they do not fall through to the
        // root and close it.
        windowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);
        closeView = (ImageView) findViewById(R.id.iv_close);
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.wv_content);
        CommonUtils2.configureWebView(webView, -1);
        // The first two bridges are not stored. Only JsBridge is kept, because share and login
        // results are sent through it and payment results reach its pay listener and prepay
        // helper.
        new PianoJsBridge(this, webView);
        new WebJsBridge(this, webView);
        webBridge = new JsBridge(this, webView);
        webView.setWebViewClient(new WebResourceViewClient(this, webView, true) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                super.onPageStarted(view, url, bitmap);
                // Each new page load starts out error-free.
                pageError = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Marks the page as failed so onReceivedTitle shows an empty title instead of an
                // error page's title.
                pageError = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(pageError ? "" : title);
            }
        });

        // Loads the page, with headers from WebViewActivity.buildRequestHeaders, only when the
        // view is not already showing this url. The url extra is expected to be non-null here.
        if (!url.equals(webView.getUrl())) {
            Map<String, String> headers = WebViewActivity.buildRequestHeaders(context, url);
            webView.loadUrl(url, headers);
        }

        receiver = new WebReceiver();
        // Share, payment and login actions handled by WebReceiver. The receiver stays registered
        // until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_WX_SHARE_SUCCESS");
        filter.addAction("NOTIFICATION_WX_SHARE_FAIL");
        filter.addAction("NOTIFICATION_WX_SHARE_CANCEL");
        filter.addAction("NOTIFICATION_WX_SHARE_OTHER");
        filter.addAction("wechat_pay_success");
        filter.addAction("wechat_pay_fail");
        filter.addAction("wechat_pay_cancel");
        filter.addAction("YYBJSBridge_LOGIN_CODE_SUCCESS");
        this.registerReceiver(receiver, filter);

        if (shareHelper == null) {
            shareHelper = new PFShare(this);
        }

        // The Weibo API is created only when the share helper does not already hold one.
        if (shareHelper.getWeiboApi() == null) {
            shareHelper.setWeiboApi(WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY"));
        }

        // After the activity is recreated, the launching intent may carry a Weibo result, which is
        // handled here just as in onNewIntent.
        if (savedInstanceState != null) {
            shareHelper.getWeiboApi().handleWeiboResponse(getIntent(), this);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Maps Weibo codes to bridge codes: 0 stays 0 for success, 1 becomes 2 for cancel, and 2
        // becomes 1 for failure, matching the codes WebReceiver uses. Any other code becomes 5.
        switch (baseResponse.errCode) {
            case 0:
                webBridge.sendCallback(0, "分享成功", null);
                break;

            case 1:
                webBridge.sendCallback(2, "分享取消", null);
                break;

            case 2:
                webBridge.sendCallback(1, "分享失败", null);
                break;

            default:
                webBridge.sendCallback(5, "其他错误", null);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo results delivered to the running activity arrive through a new intent.
        shareHelper.getWeiboApi().handleWeiboResponse(intent, this);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle to the web view so the page resumes and pauses with the activity.
        webView.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onCreate before the web view is destroyed, then drops the
        // view and share helper references.
        unregisterReceiver(receiver);
        webView.destroy();
        webView = null;
        shareHelper = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history and only closes the activity when no earlier
        // page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {

    }

    private class WebReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Switches on the broadcast action string; any unlisted action is ignored.
            switch (intent.getAction()) {
                case "NOTIFICATION_WX_SHARE_SUCCESS":
                    webBridge.sendCallback(0, "分享成功", null);
                    break;

                case "NOTIFICATION_WX_SHARE_CANCEL":
                    webBridge.sendCallback(2, "分享取消", null);
                    break;

                case "NOTIFICATION_WX_SHARE_FAIL":
                    webBridge.sendCallback(1, "分享失败", null);
                    break;

                case "NOTIFICATION_WX_SHARE_OTHER":
                    webBridge.sendCallback(5, "其他错误", null);
                    break;

                case "wechat_pay_success":
                    // Each payment outcome notifies the bridge's pay listener, when one is set. It
                    // then resets the paying state, when prepay utilities exist.
                    if (webBridge.getPayListener() != null) {
                        webBridge.getPayListener().onSuccess("支付成功");
                    }

                    if (webBridge.getPrepayUtils() != null) {
                        webBridge.getPrepayUtils().resetPaying();
                    }
                    break;

                case "wechat_pay_fail":
                    if (webBridge.getPayListener() != null) {
                        webBridge.getPayListener().onFail("支付失败");
                    }

                    if (webBridge.getPrepayUtils() != null) {
                        webBridge.getPrepayUtils().resetPaying();
                    }
                    break;

                case "wechat_pay_cancel":
                    if (webBridge.getPayListener() != null) {
                        webBridge.getPayListener().onCancel("取消支付");
                    }

                    if (webBridge.getPrepayUtils() != null) {
                        webBridge.getPrepayUtils().resetPaying();
                    }
                    break;

                case "YYBJSBridge_LOGIN_CODE_SUCCESS":
                    // The errorCode extra defaults to -1, so a missing code is reported as a login
                    // failure.
                    int errCode = intent.getIntExtra("errorCode", -1);
                    if (errCode == 0) {
                        webBridge.sendCallback(0, "登陆成功", null);
                    } else {
                        webBridge.sendCallback(1, "登陆失败", null);
                    }
                    break;
            }
        }
    }
}
