/*
 * Exposes a JavaScript-callable object named JSBridge on a WebView so page script can ask which
 * native actions exist and then trigger them: login, payment, sharing, opening QupuActivity for a
 * QupuBean, link checks, a photo viewer, launching another app, and reporting the version or
 * network type. Page script calls check with a JSON array of names, then invoke with a name and a
 * JSON parameter string. Each invoke outcome comes back asynchronously through sendCallback, which
 * calls YYBJSBridge.onInvokeCallback in the page with an error code, a message and an optional
 * result object. The codes are 0 for success, 1 for missing or bad parameters or a failed launch,
 * 2 for a cancelled payment, and 5 for an unknown method or an exception. The payment helper,
 * share helper and Gson instance are created on first use and reused afterwards.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.QupuBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.tencent.smtt.sdk.WebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class JsBridge {
    /**
     * These are the names check reports as supported. check splits this string on the same ", "
     * separator used to join it, so the list must stay in step with the case labels in invoke, and
     * no name may itself contain ", ".
     */
    private static final String supportedMethods = String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
            "jumpToLogin", "showPayWindow", "getVersion", "closeWindow", "showShareWindow",
            "jumpToQupuDetail", "checkLink", "showPhotoBrowser", "launchOtherApp", "getNetworkType");
    /**
     * Created lazily and shared by check and the jumpToQupuDetail branch of invoke.
     */
    private Gson gson;
    private WebView webView;
    /**
     * Built together with prepayUtils on the first showPayWindow call. Both stay null until then,
     * and that null is what getPayListener and getPrepayUtils return before it.
     */
    private PrepayUtils.PayListener payListener;
    private PrepayUtils prepayUtils;
    /**
     * Created on the first showShareWindow call. The cast there requires the activity to be a
     * BaseActivity.
     */
    private PFShare share;
    private Activity activity;
    private AccountInfoManager accountManager;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        accountManager = AccountInfoManager.sharedManager();
        // Registers this object under the name JSBridge. Only the methods marked
        // @JavascriptInterface, check and invoke, are reachable from page script.
        this.webView.addJavascriptInterface(this, "JSBridge");
    }

    /**
     * Parses methodList as a JSON array of strings and maps each name to whether supportedMethods
     * holds it, so ["getVersion","foo"] returns {"result":{"getVersion":true,"foo":false}}. It
     * returns null, not an empty object, when the input is empty, parses to an empty list, or
     * fails to parse, and duplicate names collapse into one key.
     */
    @JavascriptInterface
    public String check(String methodList) {
        JSONObject json = null;
        if (!TextUtils.isEmpty(methodList)) {
            try {
                if (gson == null) {
                    gson = new Gson();
                }
                List<String> methods = gson.fromJson(methodList, new TypeToken<List<String>>() {
                }.getType());
                JSONObject resultJson = new JSONObject();
                if (methods != null && methods.size() > 0) {
                    for (String method : methods) {
                        // The split list is rebuilt for each name, and the lookup is an exact,
                        // case-sensitive match.
                        resultJson.put(method, Arrays.asList(supportedMethods.split(", ")).contains(method));
                    }
                    json = new JSONObject();
                    json.put("result", resultJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json != null ? json.toString() : null;
    }

    /**
     * Dispatches on method. Every branch reports through sendCallback instead of returning a
     * value. Any exception that escapes a branch, such as malformed JSON in params, is caught at
     * the end and reported with code 5 and the exception message.
     */
    @JavascriptInterface
    public void invoke(String method, String params) {
        try {
            if (TextUtils.isEmpty(method)) {
                sendCallback(1, "\u65b9\u6cd5\u540d\u4e0d\u80fd\u4e3a\u7a7a", null);
            } else {
                switch (method) {
                    case "jumpToLogin":
                        // A logged-in user gets the login session synced. Otherwise the phone
                        // login screen is started for a result with request code 233, which
                        // requires the activity to be a BaseActivity.
                        if (accountManager.isUserLogined()) {
                            CommonUtils2.syncLoginSession(activity);
                        } else {
                            Intent intent = new Intent(activity, PFPhoneLoginActivity.class);
                            ((BaseActivity) activity).startActivityForResult(intent, 233);
                        }
                        break;
                    case "showPayWindow":
                        if (TextUtils.isEmpty(params)) {
                            sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                        } else {
                            // The helper and its listener are created once and reused by later
                            // payments. Every payment started here therefore reports through the
                            // same outcome mapping: 0 for success, 1 for failure, 2 for cancel and
                            // 5 for other.
                            if (prepayUtils == null) {
                                prepayUtils = new PrepayUtils(activity);
                                payListener = new PrepayUtils.PayListener() {
                                    @Override
                                    public void onSuccess(String message) {
                                        sendCallback(0, message, null);
                                    }

                                    @Override
                                    public void onFail(String message) {
                                        sendCallback(1, message, null);
                                    }

                                    @Override
                                    public void onCancel(String message) {
                                        sendCallback(2, message, null);
                                    }

                                    @Override
                                    public void onOther(String message) {
                                        sendCallback(5, message, null);
                                    }
                                };
                                prepayUtils.setPayListener(payListener);
                            }
                            // params goes to the payment helper unparsed. The outcome arrives
                            // later through the listener, not from this call.
                            prepayUtils.startPay(params);
                        }
                        break;
                    case "getVersion":
                        JSONObject version = new JSONObject();
                        version.put("version", com.jalritec.auth.AppUtils.getAppVersion());
                        sendCallback(0, "\u6210\u529f", version);
                        break;
                    case "closeWindow":
                        // The activity finish is requested first and the success callback is sent
                        // after it, so the page is still notified.
                        finishActivity();
                        sendCallback(0, "\u6210\u529f", null);
                        break;
                    case "showShareWindow":
                        if (TextUtils.isEmpty(params)) {
                            sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                        } else {
                            if (share == null) {
                                share = new PFShare((BaseActivity) activity);
                            }
                            // Missing keys become empty strings. A url value of the literal string
                            // "null" is treated like an empty one in the runnable below.
                            JSONObject json = new JSONObject(params);
                            final String shareLink = json.optString("url", "");
                            final String submitText = json.optString("tipTitle", "");
                            final String title = json.optString("title", "");
                            final String description = json.optString("description", "");
                            final String photo = json.optString("imgUrl", "");
                            // The current WebView URL and favicon are read and sharing starts on
                            // the UI thread. A failure there is reported with code 5, but this
                            // branch sends no callback on success.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String link = shareLink;
                                        if (TextUtils.isEmpty(link) || "null".equals(link)) {
                                            link = webView.getUrl();
                                        }
                                        share.shareWithContent(link, webView.getFavicon(), submitText, title, description, photo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        sendCallback(5, e.getMessage(), null);
                                    }
                                }
                            });
                        }
                        break;
                    case "jumpToQupuDetail":
                        if (TextUtils.isEmpty(params)) {
                            sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                        } else {
                            if (gson == null) {
                                gson = new Gson();
                            }
                            // The parsed bean must have a positive id. Null from Gson or an id of
                            // 0 or less is reported as a parameter error with code 1.
                            QupuBean qupuBean = gson.fromJson(params, QupuBean.class);
                            if (qupuBean != null && qupuBean.getId() > 0) {
                                activity.startActivity(QupuActivity.createIntentWithBean(activity, qupuBean));
                                sendCallback(0, "\u6210\u529f", null);
                            } else {
                                sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                            }
                        }
                        break;
                    case "checkLink":
                        if (TextUtils.isEmpty(params)) {
                            sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                        } else {
                            // A missing link key yields an empty string, which is still passed to
                            // checkLink. The reply is {"support":true} or {"support":false} with
                            // code 0.
                            JSONObject json = new JSONObject(params);
                            String link = json.optString("link");
                            boolean isSupport = HtmlViewHelper.checkLink(link, activity, false);
                            json = new JSONObject();
                            json.put("support", isSupport);
                            sendCallback(0, "\u6210\u529f", json);
                        }
                        break;
                    case "showPhotoBrowser":
                        if (TextUtils.isEmpty(params)) {
                            sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                        } else {
                            JSONObject json = null;
                            JSONArray imgUrls = null;
                            // Parse failures are swallowed here so they fall through to the code 1
                            // reply below instead of reaching the outer code 5 handler.
                            try {
                                json = new JSONObject(params);
                                imgUrls = json.optJSONArray("img_urls");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            if (imgUrls != null && imgUrls.length() > 0) {
                                String[] strings = new String[imgUrls.length()];
                                for (int i = 0; i < imgUrls.length(); i++) {
                                    strings[i] = imgUrls.getString(i);
                                }
                                // index defaults to 0 when absent and selects the page shown
                                // first.
                                int sel = json.optInt("index", 0);
                                PictureDetailPopupWindow pictureDetailWindow = new PictureDetailPopupWindow(activity, CommonUtils2.buildImageUrls(strings));
                                pictureDetailWindow.showPage(sel);
                                pictureDetailWindow.show();
                                sendCallback(0, "\u6210\u529f", null);
                            } else {
                                sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                            }
                        }
                        break;
                    case "launchOtherApp":
                        if (TextUtils.isEmpty(params)) {
                            sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                        } else {
                            JSONObject json = new JSONObject(params);
                            String uri = json.optString("uri");
                            if (TextUtils.isEmpty(uri)) {
                                sendCallback(1, "\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u683c\u5f0f\u6709\u8bef", null);
                            } else {
                                // Sends code 0 if the app was launched and code 1 otherwise, and
                                // in both cases the activity is then finished.
                                if (PackageUtils.launchApp(activity, uri)) {
                                    sendCallback(0, "\u6210\u529f", null);
                                } else {
                                    sendCallback(1, "\u5e94\u7528\u672a\u5b89\u88c5", null);
                                }
                                finishActivity();
                            }
                        }
                        break;
                    case "getNetworkType":
                        JSONObject netJson = new JSONObject();
                        netJson.put("networkType", CommonUtils.getNetworkType(activity));
                        sendCallback(0, "\u6210\u529f", netJson);
                        break;
                    default:
                        // Unknown names get code 5, the same code used for exceptions.
                        sendCallback(5, "\u65b9\u6cd5\u4e0d\u5b58\u5728", null);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendCallback(5, e.getMessage(), null);
        }
    }

    /**
     * Returns null until showPayWindow has run once.
     */
    public PrepayUtils.PayListener getPayListener() {
        return payListener;
    }

    /**
     * Returns null until showPayWindow has run once, and is the same instance reused by every
     * later payment.
     */
    public PrepayUtils getPrepayUtils() {
        return prepayUtils;
    }

    /**
     * Builds {"errorCode":…,"errorDetail":…,"result":…} and evaluates
     * YYBJSBridge.onInvokeCallback('<json>') in the page. A null errorDetail or result drops that
     * key, because org.json's put removes a mapping when given null, so a plain success arrives as
     * {"errorCode":0,"errorDetail":…}.
     */
    public void sendCallback(int errorCode, String errorDetail, JSONObject result) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("errorCode", errorCode);
            json.put("errorDetail", errorDetail);
            json.put("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String resultStr = null;
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would itself be doubled: it's would become it\\'s, and the quote
        // would end the JavaScript string early.
        if (json != null) {
            // Escape for embedding in a single-quoted JavaScript string literal
            resultStr = json.toString().replace("\\", "\\\\").replace("'", "\\'");
        }
        CommonUtils2.runJs(activity, webView, String.format("YYBJSBridge.onInvokeCallback('%s')", resultStr));
    }

    /**
     * Does nothing if the activity is already finishing. Otherwise it runs finish on the UI
     * thread, so branches of invoke can call it regardless of their thread.
     */
    private void finishActivity() {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
