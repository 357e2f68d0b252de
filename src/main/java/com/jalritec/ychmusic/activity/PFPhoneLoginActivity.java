/*
 * Runs the sign-in screen, offering phone and password, Weibo, WeChat or email login, and finishes
 * with result 10 once an account is fully loaded. Every login path clears the stored account and
 * posts a request tagged with a string; onRequestSuccess branches on that tag and the server's
 * errorCode. A successful login tag triggers loadUserInfo, and the "infoRequestTag" reply then
 * saves profile flags and either finishes or opens PFCompleteInfoActivity. WeChat codes and
 * nicknames from PFResetNicknameActivity come back through two broadcast receivers, which are
 * registered in initViews and unregistered in onDestroy.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.weibo.WeiboManager;
import com.jalritec.weibo.WeiboUserInfoCallback;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFResetNicknameActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPhoneLoginActivity extends BaseActivity implements RoboSpiceInterface {

    private EditText phoneField;
    private EditText passwordField;

    private PFHeader header;

    /**
     * Hold the trimmed input captured by checkPhone and checkPassword; loginPhone reads these
     * fields rather than the views, so validation must run first.
     */
    private String phone;
    private String password;

    /**
     * Receivers that carry WeChat codes and chosen nicknames back into this activity; onDestroy
     * unregisters the instances created in initViews.
     */
    private WeixinCodeReciever weixinCodeReceiver;
    private WeiboNameReciever weiboNameReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(weixinCodeReceiver);
        unregisterReceiver(weiboNameReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {

        header = (PFHeader) findViewById(R.id.top_bar);

        phoneField = (EditText) findViewById(R.id.et_phone);
        passwordField = (EditText) findViewById(R.id.et_password);

        header.setDefaultTitle("", "");
        header.getmRightBtn().setVisibility(View.GONE);


        // These action strings match the ones openWeiboResetNickname and openWeixinResetNickname
        // hand to PFResetNicknameActivity, so a nickname picked there returns through these
        // receivers.
        weixinCodeReceiver = new WeixinCodeReciever();
        registerAppReceiver(weixinCodeReceiver, "NOTIFICATION_FRESH_WEIXIN_CODE");

        weiboNameReceiver = new WeiboNameReciever();
        registerAppReceiver(weiboNameReceiver, "NOTIFICATION_FRESH_WEIBO_CODE");

        // An exception from Weibo setup is only printed, so the screen still opens.
        try {
            WeiboManager.getInstance().init(this, this, "YOUR_WEIBO_APP_KEY", "http://www.redirect.example",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write",
                    new WeiboUserInfoCallback() {
                @Override
                public void onUserAPIInfoGet() {
                    PFPhoneLoginActivity.this.dismissLoadingDialog();
                    String userName = WeiboManager.getInstance().getUserName();
                    String gender = WeiboManager.getInstance().getGender();
                    String iconUrl = WeiboManager.getInstance().getAvatarUrl();
                    String uid = WeiboManager.getInstance().getUserId();

                    loginSina(uid);
                }

                @Override
                public void onUserAPIInfoFailed() {
                    PFPhoneLoginActivity.this.dismissLoadingDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initEvents() {
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {

            }
        });

        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the soft-keyboard Done action and a hardware Enter key submit the form;
                // returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onLogin(null);
                    return true;
                }

                return false;
            }
        });
    }


    public void onWeChat(View v) {
        sendWeixinAuth();
    }

    public void onMicroBlog(View v) {
        // The loading dialog stays up after a successful authorize() call until a
        // WeiboUserInfoCallback method dismisses it; a false return is treated as Weibo not being
        // installed, and the user is offered a market link.
        showLoadingDialog("连接中");
        if (!WeiboManager.getInstance().authorize()) {
            dismissLoadingDialog();
            showAlertDialog("提示", "在你的设备中没有找到新浪微博，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean isEnsured) {
                    if (isEnsured) {
                        Uri url = Uri.parse("market://details?id=com.sina.weibo");
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "安装应用"));
                    }
                }
            });
        }
    }

    public void onEmail(View v) {
        Intent intent = new Intent(getApplicationContext(), PFLoginActivity.class);
        // PFLoginActivity returning result code 10 is handled in onActivityResult, which finishes
        // this screen.
        startActivityForResult(intent, 10);
    }

    public void onLogin(View v) {
        // && short-circuits, so the password is only checked, and its toast only shown, when the
        // phone number passes.
        if (checkPhone() && checkPassword()) {
            loginPhone();
        }
    }

    public void onRegister(View v) {
        Intent intent = new Intent(context, PhoneVerifyActivity.class);
        startActivityForResult(intent, 233);
    }

    public void onForgetPassword(View v) {
        WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
        option.setMenuAble(false);

        startActivity(WebViewActivity.buildIntentWithOption(PFPhoneLoginActivity.this, PFInterface.accountForgetpwd(), option));
    }

    protected boolean checkPhone() {
        phone = phoneField.getText().toString().trim();
        // The number is trimmed before checking; an empty value or one rejected by
        // CommonUtils.isPhoneNumber shows a toast and moves focus back to the field.
        if (TextUtils.isEmpty(phone) || !CommonUtils.isPhoneNumber(phone)) {
            showCustomToast("请输入正确的手机号码");
            phoneField.requestFocus();
            return false;
        }
        return true;
    }

    private boolean checkPassword() {
        password = passwordField.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showCustomToast("密码不能为空");
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving by back clears any partly saved account and broadcasts the cancel notification
        // before the normal back handling.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        sendBroadcast(new Intent("NOTIFICATION_USER_LOG_IN_CANCEL"));
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 100, 200 and 10 all end this screen with result 10, but RESULT_OK does so
        // only for request 233, the PhoneVerifyActivity started by onRegister. Anything else goes
        // to WeiboManager so its authorization reply is handled; for example, a cancelled phone
        // verification (request 233 with RESULT_CANCELED) falls through to Weibo.
        if (resultCode == 100) {
            setResult(10);
            finish();
        } else if (resultCode == 200) {
            setResult(10);
            finish();
        } else if (resultCode == 10) {
            setResult(10);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == 233) {
            setResult(10);
            finish();
        } else {
            if (WeiboManager.getInstance() != null) {
                WeiboManager.getInstance().handleAuthResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Request code 200; onActivityResult finishes this screen when the child returns result 100,
     * 200 or 10.
     */
    public void openCompleteInfo() {
        Intent intent = new Intent(PFPhoneLoginActivity.this, PFCompleteInfoActivity.class);
        startActivityForResult(intent, 200);
    }

    /**
     * The server field is named sinaToken, but the value sent is the Weibo user id. Replies arrive
     * under "loginSinaRequestTag".
     */
    public void loginSina(String userId) {
        showLoadingDialog("正在登录");

        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String urlString = PFInterface.loginSinaUrl();
            JSONObject map = new JSONObject();

            map.put("sinaToken", userId);

            String jsonString = map.toString();

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPhoneLoginActivity.this, urlString, jsonString, "loginSinaRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached when loginSina gets an unhandled error code, and again through WeiboNameReciever
     * after a nickname reset; replies use "registerSinaRequestTag".
     */
    public void registerSina(String userId, String name) {
        showLoadingDialog("正在登录");

        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String urlString = PFInterface.registSinaUrl();
            JSONObject map = new JSONObject();
            map.put("sinaToken", userId);
            map.put("nickname", name);

            String jsonString = map.toString();

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPhoneLoginActivity.this, urlString, jsonString, "registerSinaRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private IWXAPI wxApi;

    /**
     * The API object is created on first use and kept for later taps.
     */
    private void sendWeixinAuth() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        }

        if (!wxApi.isWXAppInstalled()) {
            dismissLoadingDialog();
            showAlertDialog("提示", "在你的设备中没有找到微信，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean isEnsured) {
                    if (isEnsured) {
                        Uri url = Uri.parse("market://details?id=com.tencent.mm");
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "安装应用"));
                    }
                }
            });
        } else {
            wxApi.registerApp("YOUR_WEIXIN_APP_ID");

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "WEIXIN_STATE";
            // sendReq only reports whether the request reached WeChat; the auth code arrives later
            // through the "NOTIFICATION_FRESH_WEIXIN_CODE" broadcast handled by
            // WeixinCodeReciever.
            boolean isReqSuc = wxApi.sendReq(req);

            if (isReqSuc) {
                showCustomToast("拉取授权信息");
            } else {
                showCustomToast("登录异常");
            }
        }
    }

    /**
     * Posts to the WeChat register URL under the login tag. The nickname key is added only when
     * name is non-null, so a first attempt straight from the code broadcast may lack it and get
     * code 14.
     */
    public void loginWeixin(String weixinCode, String name) {
        showLoadingDialog("正在登录");

        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String urlString = PFInterface.registWeixinUrl();
            JSONObject map = new JSONObject();
            map.put("code", weixinCode);
            map.put("appId", "YOUR_WEIXIN_APP_ID");

            if (name != null) {
                map.put("nickname", name);
            }

            String jsonString = map.toString();

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPhoneLoginActivity.this, urlString, jsonString, "loginWeixinRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginPhone() {
        showLoadingDialog("正在登录");

        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String urlString = PFInterface.loginPhoneUrl();
            JSONObject map = new JSONObject();
            map.put("phone", phone);
            map.put("password", password);

            String jsonString = map.toString();

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPhoneLoginActivity.this, urlString, jsonString, "loginRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step after any login tag succeeds; the reply is routed by "infoRequestTag".
     */
    public void loadUserInfo(int uid) {
        showLoadingDialog("正在登录");

        try {
            String urlString = PFInterface.userInfoUrl(uid);

            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFPhoneLoginActivity.this, urlString, false, "infoRequestTag", 0, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openWeiboResetNickname(String defaultNick) {
        startActivity(PFResetNicknameActivity.newIntent(this, defaultNick, "NOTIFICATION_FRESH_WEIBO_CODE"));
    }

    public void openWeixinResetNickname(String defaultNick) {
        startActivity(PFResetNicknameActivity.newIntent(this, defaultNick, "NOTIFICATION_FRESH_WEIXIN_CODE"));
    }

    public class WeixinCodeReciever extends BroadcastReceiver {
        /**
         * These fields persist across broadcasts. A first broadcast with code "A" calls
         * loginWeixin("A", null); a later one carrying only name "N" reuses the code and calls
         * loginWeixin("A", "N").
         */
        public String weixinCode, weixinName;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("code")) {
                weixinCode = intent.getStringExtra("code");
            }
            if (intent.hasExtra("name")) {
                weixinName = intent.getStringExtra("name");
            }

            loginWeixin(weixinCode, weixinName);
        }
    }

    public class WeiboNameReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a name are ignored; the user id is taken from WeiboManager's
            // current session.
            if (intent.hasExtra("name")) {
                String weiboName = intent.getStringExtra("name");

                registerSina(WeiboManager.getInstance().getUserId(), weiboName);
            }
        }
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
        // Dismissal is posted to the UI thread before the body is parsed; a follow-up loadUserInfo
        // shows the dialog again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
        try {
            JSONObject resultObject = new JSONObject(responseStr);

            // optInt yields 0 when errorCode is missing or not numeric, so such a reply takes the
            // success branch.
            int resultCode = resultObject.optInt("errorCode");
            if (resultCode == 0) {
                if (instance.getTag().equalsIgnoreCase("loginRequestTag")
                        || instance.getTag().equalsIgnoreCase("loginSinaRequestTag")
                        || instance.getTag().equalsIgnoreCase("registerSinaRequestTag")
                        || instance.getTag().equalsIgnoreCase("loginWeixinRequestTag")) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(resultObject);

                    // The id comes from the account just saved, so saveAccountInfoWithLogin must
                    // run first.
                    loadUserInfo(AccountInfoManager.sharedManager().loginUserId());

                    sendBroadcast(new Intent("NOTIFICATION_USER_LOG_IN"));
                } else if (instance.getTag().equalsIgnoreCase("infoRequestTag")) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(resultObject);
                    AccountInfoManager.sharedManager().reloadUserProperty();

                    // A non-null user.teacher marks the user as a teacher with albums off unless
                    // album_enable reads "1" (case-insensitive). For example,
                    // {"teacher":{"album_enable":"1"}} enables albums, "0" leaves them off, and a
                    // null teacher clears the teacher flag.
                    if (!resultObject.optJSONObject("user").isNull("teacher")) {
                        AccountInfoManager.sharedManager().saveTeacher(true);
                        AccountInfoManager.sharedManager().saveAlbumEnable(false);
                        if (!resultObject.optJSONObject("user").optJSONObject("teacher").isNull("album_enable") &&
                                resultObject.optJSONObject("user").optJSONObject("teacher").optString("album_enable").equalsIgnoreCase("1")) {
                            AccountInfoManager.sharedManager().saveAlbumEnable(true);
                        }
                    } else {
                        AccountInfoManager.sharedManager().saveTeacher(false);
                    }

                    CommonUtils2.syncLoginSession(context);

                    sendBroadcast(new Intent("NOTIFICATION_PROPERTY_SUC"));

                    // Users with a positive portrait value are done; otherwise the
                    // profile-completion screen is opened and its result decides whether this
                    // screen finishes.
                    if (AccountInfoManager.sharedManager().loginUserPortrait() > 0) {
                        setResult(10);
                        finish();
                    } else {
                        openCompleteInfo();
                    }
                }
            } else if (resultCode == 5) {
                if (instance.getTag().equalsIgnoreCase("registerSinaRequestTag")) {
                    String defaultNick = resultObject.optString("errorDetail");

                    openWeiboResetNickname(defaultNick);
                }
            } else if (resultCode == 12 ||
                    resultCode == 120) {
                // Codes 12 and 120 show the generic failure toast for every tag.
                onRequestFailed(instance, urlStr);
            } else {
                // Any other non-zero code on a Weibo login falls through to registration with the
                // current Weibo name.
                if (instance.getTag().equals("loginSinaRequestTag")) {
                    String weiboId = WeiboManager.getInstance().getUserId();
                    String weiboName = WeiboManager.getInstance().getUserName();

                    registerSina(weiboId, weiboName);
                } else if (instance.getTag().equalsIgnoreCase("loginWeixinRequestTag")) {
                    // For WeChat, 14 opens the nickname reset using errorDetail as the default,
                    // and 13 shows errorDetail as a toast; other codes show nothing.
                    if (resultCode == 14) {
                        String defaultNick = resultObject.optString("errorDetail");

                        openWeixinResetNickname(defaultNick);

                    } else if (resultCode == 13) {
                        String defaultNick = resultObject.optString("errorDetail");

                        showCustomToast(defaultNick);
                    }
                } else {
                    onRequestFailed(instance, urlStr);
                }
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only printed; no toast is shown and the dialog is
            // already dismissed.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // Every request tag gets the same message, posted to the UI thread together with the
        // dialog dismissal.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }
}
