/*
 * Screen for binding a phone number to the logged-in account: the user enters a number, asks for a
 * verification code, then submits the number and the code. On open it reloads the user's
 * properties and waits for a broadcast, and if the account already has a number it switches to
 * PFUnbindPhoneActivity instead. Both network requests report back to this activity, and their
 * tags decide which success or failure path runs. The entered number and the resend countdown are
 * static, so they outlast one instance and are restored when the screen is recreated.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PFBindPhoneActivity extends BaseActivity implements
        android.view.View.OnClickListener, PFHeader.PFHeaderListener,
        RoboSpiceInterface {
    private PFHeader header;
    private Button bindButton;
    private Button resendButton;
    private EditText phoneInput;
    private EditText codeInput;
    /**
     * Static so that ticks rescheduled by an earlier handler reach the newest one; it is replaced
     * in initViews each time the screen is built.
     */
    static Handler resendHandler;
    public PropertyReveiver propertyReceiver;

    private String checkCode;
    /**
     * Holds the last valid number, or the raw field text saved on destroy; it refills the input on
     * the next open and is the number bindPhone sends and the success path stores.
     */
    private static String savedPhone;
    /**
     * Seconds left before a resend is allowed; 60 means no countdown is running, and ResendHandler
     * sets it back to 60 when a countdown ends.
     */
    private static int resendCountdown = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfbind_phone);
        initViews();
        initEvents();
        // The dialog stays up until PropertyReveiver gets its broadcast, and the receiver is
        // registered before the reload is requested.
        showLoadingDialog("加载中...");
        propertyReceiver = new PropertyReveiver();
        registerReceiver(propertyReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
        AccountInfoManager.sharedManager().reloadUserProperty();
    }

    @Override
    protected void onDestroy() {
        savedPhone = phoneInput.getText().toString();
        unregisterReceiver(propertyReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.registerActivity_header);
        header.setDefaultTitle("手机绑定", "");
        bindButton = (Button) findViewById(R.id.button_login_activity_main);
        resendButton = (Button) findViewById(R.id.btn_register_resend);
        phoneInput = (EditText) findViewById(R.id.input_email);
        codeInput = (EditText) findViewById(R.id.input_verify);

        if (!TextUtils.isEmpty(savedPhone)) {
            phoneInput.setText(savedPhone);
        }

        resendHandler = new ResendHandler(resendButton);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        bindButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        // A countdown strictly between 0 and 60 was left running by an earlier instance, so the
        // button starts disabled and shows the remaining seconds, for example 42.
        resendHandler.removeMessages(0);
        if (resendCountdown > 0 && resendCountdown < 60) {
            resendButton.setEnabled(false);
            resendButton.setText("重发(" + resendCountdown + ")");
        } else {
            resendButton.setText("获取验证码");
        }
    }

    private boolean isValidPhone(String phone) {
        // The whole string must match either exactly 11 digits or a plus sign followed by at least
        // three digits: "12345678901" and "+861" pass, while "1234" and "+12" fail.
        Pattern mPattern = Pattern.compile("(\\d{11})|(\\+\\d{3,})");
        Matcher mMatcher = mPattern.matcher(phone);
        return mMatcher.matches();
    }

    private boolean isEditTextEmpty(EditText editText) {
        // The text is trimmed first, so a field holding only spaces counts as empty.
        String text = editText.getText().toString().trim();
        if (text == null || text.length() <= 0) {
            return true;
        }
        return false;
    }

    private boolean validatePhoneInput() {
        // Cleared first, so that after a failed check savedPhone is null rather than a stale
        // number.
        savedPhone = null;
        boolean bRet = true;
        if (isEditTextEmpty(phoneInput)) {
            bRet = false;
            showCustomToast("请输入手机号码");
            phoneInput.requestFocus();
        } else {
            String sPhoneNum = phoneInput.getText().toString().trim();
            if (!isValidPhone(sPhoneNum)) {
                bRet = false;
                showCustomToast("手机号不正确");
                phoneInput.requestFocus();
            } else {
                savedPhone = sPhoneNum;
            }
        }
        return bRet;
    }

    private boolean validateCodeInput() {
        checkCode = null;
        boolean bRet = true;
        String sCheckCode = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(sCheckCode)) {
            showCustomToast("请输入验证码");
            bRet = false;
            codeInput.requestFocus();
        } else {
            checkCode = sCheckCode;
        }
        return bRet;
    }

    private void submitBinding() {
        // The && stops at the first failure, so the code field is checked only when the phone
        // number is valid; both fields are stored before bindPhone reads them.
        if (validatePhoneInput() && validateCodeInput()) {
            bindPhone(savedPhone, checkCode);
        }
    }

    private void resendVerifyCode() {
        boolean bValidPhone = validatePhoneInput();
        if (bValidPhone) {
            requestVerifyCode(savedPhone);
            // The countdown starts right away, not when the server answers; the first tick
            // disables the button and shows 59.
            resendHandler.sendEmptyMessage(0);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_login_activity_main) {
            submitBinding();
        } else if (id == R.id.btn_register_resend) {
            resendVerifyCode();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        setResult(100);
        finish();
    }

    class PropertyReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissLoadingDialog();
            // A non-empty number means the account is already bound, so the unbind screen replaces
            // this one; otherwise only the loading dialog closes.
            if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum())) {
                startActivity(PFUnbindPhoneActivity.class);
                finish();
            }
        }
    }

    public void bindPhone(String sPhoneNum, String sCheckCode) {
        showLoadingDialog("绑定中,请稍后...");
        try {
            // The JSON body carries phone, checkCode and the logged-in userId, and the tag
            // registerRequestTag is how the callbacks recognise this reply.
            String sUrl = PFInterface.bindingPhoneUrl();
            JSONObject jRequest = new JSONObject();
            jRequest.put("phone", sPhoneNum);
            jRequest.put("checkCode", sCheckCode);
            jRequest.put("userId", AccountInfoManager.sharedManager().loginUserId());
            RoboSpiceInstance instance = RoboSpiceManager.getInstance()
                    .startPostRequest(this, sUrl, jRequest.toString(),
                            "registerRequestTag", this);
            putNetworkTask(instance);
        } catch (final Exception e) {
        }
    }

    private void requestVerifyCode(String phone) {
        showLoadingDialog("加载中");
        String sURL = PFInterface.checkCodeUrl(phone);
        RoboSpiceInstance loadUserInfoInstance = RoboSpiceManager
                .getInstance().startGetRequest(this, sURL, false,
                        "checkCodeRequestTag", 0,
                        this);
        putNetworkTask(loadUserInfoInstance);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result,
                                 String urlStr) {
        // The dismissal goes through runOnUiThread, so it runs on the main thread whatever thread
        // delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
        try {
            JSONObject jResult = new JSONObject(result);
            // optInt gives 0 when errorCode is absent, so a reply without that field counts as
            // success.
            int error_code = jResult.optInt("errorCode");
            if (error_code == 0) {
                if (instance.getTag().equalsIgnoreCase("registerRequestTag")) {
                    AccountInfoManager.sharedManager().saveLoginUserPhoneNum(savedPhone);
                    startActivity(PFUnbindPhoneActivity.class);
                    finish();
                } else if (instance.getTag().equalsIgnoreCase("checkCodeRequestTag")) {
                    showCustomToast("验证码已发送");
                }
            } else if (error_code != 5) {
                onRequestFailed(instance, urlStr);
            }
        } catch (final JSONException e) {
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
            }
        });

        // The toast depends on the tag; a reply with any other tag only closes the dialog.
        if (instance.getTag().equalsIgnoreCase("registerRequestTag")) {
            showCustomToast("绑定失败，请稍后重试");
        } else if (instance.getTag().equalsIgnoreCase("checkCodeRequestTag")) {
            showCustomToast("网络请求失败，请稍后重试");
        }
    }

    /**
     * Runs the resend countdown one message per second and holds the button through a
     * WeakReference, so a pending tick does not keep a finished activity's button reachable.
     */
    static class ResendHandler extends Handler {
        public WeakReference<Button> resendBtn;

        ResendHandler(Button button) {
            resendBtn = new WeakReference<Button>(button);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Button btnResend = resendBtn.get();
            // Trace from 60: the ticks change it to 59, 58 and so on down to 1, each shown on the
            // disabled button and rescheduled 1000 ms later; the tick that finds 1 resets it to 60
            // and enables the button, about 59 seconds after the first tick.
            if (resendCountdown > 1) {
                --resendCountdown;
                if (btnResend != null) {
                    btnResend.setEnabled(false);
                    btnResend.setText("重发(" + resendCountdown + ")");
                }
                // Scheduled through the static field rather than this handler, so after the
                // activity is recreated the countdown carries on with the new handler and button.
                resendHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                resendCountdown = 60;
                if (btnResend != null) {
                    btnResend.setEnabled(true);
                    btnResend.setText("重    发");
                }
            }
        }
    }
}
