package com.jalritec.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.auth.AppUtils;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.tencent.smtt.sdk.WebView;
import com.zennerel.appconfig.AppSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a web page know who is signed in and ask the user to sign in. Pages reach it as
 * window.WebJsBridge.
 */
public class WebJsBridge {

    private final Activity activity;
    private final WebView webView;

    public WebJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.webView.addJavascriptInterface(this, "WebJsBridge");
    }

    /**
     * JSON of the session: {"logined": bool, "userId": int, "userToken": string, "nickname":
     * string, "version": string}; id and token are sent only while signed in, and only to a page
     * of the app's own server.
     */
    @JavascriptInterface
    public String getLoginInfo() {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        JSONObject json = new JSONObject();
        try {
            boolean logined = account.isUserLogined();
            json.put("logined", logined);
            if (logined && fromAppServer()) {
                json.put("userId", account.loginUserId());
                json.put("userToken", account.loginUserToken());
                json.put("nickname", account.loginUserNickname());
            }
            json.put("version", AppUtils.getAppVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** Whether the page shown comes from the app's server; its URL is read on the UI thread. */
    private boolean fromAppServer() {
        FutureTask<String> url = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return webView.getUrl();
            }
        });
        activity.runOnUiThread(url);
        try {
            return url.get() != null && (url.get() + "/").startsWith(AppSettings.baseUrl + "/");
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the sign-in screen unless the user is signed in already. */
    @JavascriptInterface
    public void login() {
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, PFPhoneLoginActivity.class), 233);
            }
        });
    }
}
