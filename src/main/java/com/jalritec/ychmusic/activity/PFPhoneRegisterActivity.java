/*
 * Completes phone registration after a number has been verified, taking the phone and check code
 * from the launching intent and the nickname and password from the form. onRegister validates the
 * input and then doRegister posts all four values; a successful "registerRequestTag" reply saves
 * the account and chains into loadUserInfo. The "infoRequestTag" reply stores profile flags, syncs
 * the session and either finishes with RESULT_OK or opens PFCompleteInfoActivity with request 233.
 * Failures for either tag end in a toast via onRequestFailed.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPhoneRegisterActivity extends BaseActivity implements RoboSpiceInterface {

    private EditText nicknameField;
    private EditText passwordField;

    private PFHeader header;

    /**
     * phone and checkCode are read once from intent extras in initViews; nickname and password are
     * refreshed on each validation.
     */
    private String phone;
    private String checkCode;
    private String nickname;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pfphone_register);

        initViews();
        initEvents();
    }


    @Override
    protected void initViews() {

        header = (PFHeader) findViewById(R.id.registerActivity_header);
        header = (PFHeader) findViewById(R.id.top_bar);

        nicknameField = (EditText) findViewById(R.id.et_nickname);
        passwordField = (EditText) findViewById(R.id.et_password);

        Intent intent = getIntent();

        // A missing extra yields null, and org.json's put with a null value drops the key, so the
        // request would omit that field.
        phone = intent.getStringExtra("phone");
        checkCode = intent.getStringExtra("checkCode");

        header.setDefaultTitle("注册", "");
        header.getmRightBtn().setVisibility(View.GONE);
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
    }

    private boolean checkNickname() {
        // Not trimmed, so a nickname of only spaces passes the emptiness check.
        nickname = nicknameField.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            showCustomToast("请输入用户昵称");
            nicknameField.requestFocus();
            return false;
        }
        return true;
    }

    private boolean checkPassword() {
        password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showCustomToast("请设置您的密码");
            passwordField.requestFocus();
            return false;
        } else if (password.length() < 4 || password.length() > 16) {
            showCustomToast("请输入4~16位密码");
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    public void onRegister(View v) {
        if (checkNickname() && checkPassword()) {
            doRegister();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 200 from the request-233 profile-completion screen finishes registration;
        // any other result leaves this screen open.
        if (resultCode == 200) {
            switch (requestCode) {
                case 233:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private void doRegister() {
        showLoadingDialog("正在注册,请稍后...");

        try {
            // Any stored account is cleared before the request, so a stale session cannot mix with
            // the new one.
            AccountInfoManager.sharedManager().clearAccountInfoWithLogout();

            String urlString = PFInterface.registPhoneUrl();
            JSONObject map = new JSONObject();

            map.put("phone", phone);
            map.put("password", password);
            map.put("nickname", nickname);
            map.put("checkCode", checkCode);

            String jsonString = map.toString();

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPhoneRegisterActivity.this, urlString, jsonString, "registerRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadUserInfo(int uid) {
        showLoadingDialog("正在注册,请稍后...");

        try {
            String urlString = PFInterface.userInfoUrl(uid);

            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFPhoneRegisterActivity.this, urlString, false, "infoRequestTag", 0, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
        dismissLoadingDialog();
        try {
            JSONObject resultObject = new JSONObject(responseStr);

            int resultCode = resultObject.optInt("errorCode");
            if (resultCode == 0) {
                // Saving the login reply first supplies the user id that loadUserInfo fetches.
                if (instance.getTag().equalsIgnoreCase("registerRequestTag")) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLogin(resultObject);

                    loadUserInfo(AccountInfoManager.sharedManager().loginUserId());

                    sendBroadcast(new Intent("NOTIFICATION_USER_LOG_IN"));
                } else if (instance.getTag().equalsIgnoreCase("infoRequestTag")) {
                    AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(resultObject);
                    AccountInfoManager.sharedManager().reloadUserProperty();

                    // Same teacher rule as the login screen: teachers get albums only when
                    // user.teacher.album_enable reads "1".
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

                    // A positive portrait value finishes with RESULT_OK; otherwise the result from
                    // PFCompleteInfoActivity is handled in onActivityResult.
                    if (AccountInfoManager.sharedManager().loginUserPortrait() > 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Intent intent = new Intent(context, PFCompleteInfoActivity.class);

                        startActivityForResult(intent, 233);
                    }
                }
            } else if (resultCode != 5) {
                onRequestFailed(instance, urlStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable replies are reported as failures too, unlike on the login screen.
            onRequestFailed(instance, urlStr);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // Only the two known tags produce a toast, but the dialog is dismissed for every tag.
        if (instance.getTag().equalsIgnoreCase("registerRequestTag")) {
            showCustomToast("注册失败，请稍后重试");
        } else if (instance.getTag().equalsIgnoreCase("infoRequestTag")) {
            showCustomToast("注册失败，请稍后重试");
        }
        dismissLoadingDialog();
    }
}
