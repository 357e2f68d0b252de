/*
 * Handles sign-in with a nickname, email or phone number plus a password, then loads the signed-in
 * user's profile. A click on the login button validates the account field, clears any stored login
 * and posts the credentials. The reply comes back to onRequestSuccess, which saves the account,
 * starts a second request for user info and handles that reply in the same method, telling the two
 * apart by request tag. The profile reply sets teacher and album flags. The screen then either
 * closes with result 10 or opens a profile-completion screen, whose result closes it later through
 * onActivityResult.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.weibo.WeiboManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLoginActivity extends BaseActivity implements View.OnClickListener,
        PFHeader.PFHeaderListener, RoboSpiceInterface {
    private PFHeader header;

    private Button loginButton;
    private EditText emailInput;
    private EditText passwordInput;

    /**
     * Filled by checkAccount and readPassword just before loginWithAccount runs; account is reset
     * to null on every check, so a rejected input never leaves an earlier value behind.
     */
    private String account;
    private String password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pf_login);

        initViews();
        initEvents();

    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.mainActivity_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("昵称/邮箱登录", "");

        loginButton = (Button) findViewById(R.id.button_login_activity_main);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_pwd);


    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        loginButton.setOnClickListener(this);

    }

    private boolean isEmail(String email) {
        String str = "\\w[\\w.-]*@[\\w.-]+\\.\\w+";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    private boolean isPhone(String phone) {
        // Accepts exactly eleven digits, or a plus sign followed by three or more digits;
        // 12345678901 and +861 pass, 1234 does not.
        String str = "(\\d{11})|(\\+\\d{3,})";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    private boolean isEmpty(EditText f) {
        // Whitespace-only input counts as empty because the text is trimmed before its length is
        // checked.
        return f.getText().toString().trim().length() <= 0;
    }

    /**
     * Sorts the trimmed input into email, phone-like or plain nickname; email and nickname are
     * accepted as they are, and phone-like input is checked once more. On rejection it shows a
     * toast, focuses the field and returns false with account left null. Example: nick01 matches
     * neither pattern, falls to the last branch and is accepted unchanged.
     */
    private boolean checkAccount() {
        account = null;
        boolean passed = false;
        if (isEmpty(emailInput)) {
            showCustomToast("请输入用户名或登录邮箱");
            emailInput.requestFocus();
        } else {
            String accountStr = emailInput.getText().toString().trim();
            if (isEmail(accountStr)) { // 邮件
                account = accountStr;
                passed = true;
            } else if (isPhone(accountStr)) { // 电话
                if (accountStr.length() < 3) {
                    showCustomToast("账号格式不正确");
                    emailInput.requestFocus();
                } else {
                    String str = "(\\d{3,})|(\\+\\d{3,})";
                    Pattern p = Pattern.compile(str);
                    Matcher m = p.matcher(accountStr);
                    if (m.matches()) {
                        account = accountStr;
                        passed = true;
                    } else {
                        showCustomToast("账号格式不正确");
                        emailInput.requestFocus();
                    }
                }

            } else { // 账号
                account = accountStr;
                passed = true;
            }
        }
        return passed;
    }

    /**
     * Always returns true, so an empty or whitespace-only password still reaches loginWithAccount
     * as an empty string.
     */
    private boolean readPassword() {
        password = passwordInput.getText().toString().trim();
        return true;
    }

    private void attemptLogin() {
        // Short-circuit evaluation: the password is read only after the account check passed.
        if (checkAccount() && readPassword()) {
            loginWithAccount(account, password);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_login_activity_main) {
            attemptLogin();
        }
    }

    @Override
    public void onLeftClicked() {
        // Leaving through the header back button also wipes stored login state before the screen
        // closes.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        finish();
    }

    @Override
    public void onRightClicked() {
        Intent intent = new Intent(getApplicationContext(),
                PFRegisterActivity.class);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100) {
            setResult(10);
            finish();
        } else if (resultCode == 200) {
            setResult(10);
            finish();
        }
        if (WeiboManager.getInstance() != null)
            WeiboManager.getInstance().handleAuthResult(requestCode,
                    resultCode, data);
    }


    public void openCompleteInfo() {

        Intent intent = new Intent(PFLoginActivity.this,
                PFCompleteInfoActivity.class);
        startActivityForResult(intent, 200);

    }

    /**
     * Clears stored account data first, so a failed attempt leaves the app logged out. The POST
     * body is a JSON object with account and password keys; the tag loginRequestTag routes the
     * reply in onRequestSuccess. Exceptions are only logged.
     */
    public void loginWithAccount(String account, String password) {
        showLoadingDialog("正在登录");
        try {
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
            String urlStr = PFInterface.loginAccountUrl();
            JSONObject params = new JSONObject();
            params.put("account", account);
            params.put("password", password);
            String tagStr = "loginRequestTag";
            RoboSpiceInstance instance = RoboSpiceManager.getInstance()
                    .startPostRequest(this, urlStr, params.toString(), tagStr,
                            this);
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Second login step, called from the login reply with the user id just saved; the tag
     * infoRequestTag sends its reply to the user-info branch.
     */
    public void loadUserInfo(int userId) {
        showLoadingDialog("正在登录");
        try {
            String urlStr = PFInterface.userInfoUrl(userId);
            String tagStr = "infoRequestTag";
            RoboSpiceInstance instance = RoboSpiceManager.getInstance()
                    .startGetRequest(this, urlStr, false, tagStr, 0, this);
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String resultStr,
                                 String urlStr) {
        // Dismissal is posted to the UI thread; in the login branch loadUserInfo then shows a new
        // dialog for the second request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
        try {
            JSONObject result = new JSONObject(resultStr);
            int errorCode = result.optInt("errorCode");
            if (errorCode == 0) {
                if (instance.getTag().equalsIgnoreCase("loginRequestTag")) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(
                            result);
                    loadUserInfo(AccountInfoManager.sharedManager()
                            .loginUserId());
                    sendBroadcast(new Intent("NOTIFICATION_USER_LOG_IN"));

                } else if (instance.getTag().equalsIgnoreCase("infoRequestTag")) { // update
                    // userinfo
                    AccountInfoManager.sharedManager()
                            .saveAccountInfoWithLoadedUserInfo(result);

                    AccountInfoManager.sharedManager().reloadUserProperty();
                    // A non-null user.teacher marks a teacher. Album access is first set to off
                    // and turns on only when teacher.album_enable is present and equals "1"
                    // ignoring case; "0" or a missing key leaves it off.
                    if (!result.optJSONObject("user").isNull("teacher")) {
                        AccountInfoManager.sharedManager().saveTeacher(true);
                        AccountInfoManager.sharedManager().saveAlbumEnable(false);
                        if (!result.optJSONObject("user")
                                .optJSONObject("teacher").isNull("album_enable") && result.optJSONObject("user")
                                .optJSONObject("teacher").optString("album_enable").equalsIgnoreCase("1")) {
                            AccountInfoManager.sharedManager().saveAlbumEnable(true);
                        }
                    } else {
                        AccountInfoManager.sharedManager().saveTeacher(false);
                    }
                    CommonUtils2.syncLoginSession(context);
                    sendBroadcast(new Intent("NOTIFICATION_PROPERTY_SUC"));
                    //是否开启完善信息页
                    if (AccountInfoManager.sharedManager().loginUserPortrait() > 0) {
                        // A positive portrait value means no completion step is needed, so the
                        // screen returns 10 and closes. Otherwise the completion screen opens, and
                        // its result 200 closes this screen in onActivityResult.
                        setResult(10);
                        finish();
                    } else {
                        openCompleteInfo();
                    }
                }

            } else if (errorCode == 5) {

            } else {
                // Any other non-zero errorCode is reported the same way as a network failure.
                onRequestFailed(instance, urlStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, urlStr);
        }
    }


    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }
}
