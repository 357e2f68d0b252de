/*
 * Lets a signed-in user change their password. A click on the confirm button checks that both
 * new-password fields are non-empty, then posts a JSON body with the current user id and the three
 * field values. A response with errorCode 0 closes the screen and shows a toast; code 5 is left
 * without further handling; any other code, or unparsable JSON, goes through onRequestFailed.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PFModifyPasswordActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener,
        RoboSpiceInterface {
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button confirmButton;
    private PFHeader header;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfmodify_password);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.mainActivity_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("修改/设置密码","");
        confirmButton = (Button) findViewById(R.id.button_login_activity_main);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_pwd);
        confirmInput = (EditText) findViewById(R.id.input_pwd_again);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Shows an alert and returns false for an empty password; only emptiness is checked, not
     * length or content.
     */
    private boolean checkNewPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showAlertDialog("提示", "请输入新密码");
            return false;
        }
        return true;
    }

    private boolean checkConfirmPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            showAlertDialog("提示", "请确认新密码");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login_activity_main:
                // The confirm field is checked only if the new-password check passes, so at most
                // one alert appears per click. Whether the two values match is not compared here.
                if (checkNewPassword(passwordInput.getText().toString().trim())&&checkConfirmPassword(confirmInput.getText().toString().trim())) {
                    submitPasswordChange(emailInput.getText().toString().trim(),passwordInput.getText().toString().trim(), confirmInput.getText().toString().trim());
                }
                break;
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * The value of the field looked up as input_email is sent under "oldPwd". Any exception while
     * building the request is swallowed, and the loading dialog then stays open.
     */
    public void submitPasswordChange(String email, String pass,String cfmpas) {
        showLoadingDialog("正在登录");
        try {
            String url = PFInterface.userModifyPasswordUrl();
            JSONObject content = new JSONObject();
            content.put("userId", AccountInfoManager.sharedManager().loginUserId());
            content.put("oldPwd", email);
            content.put("newPwd", pass);
            content.put("rePwd", cfmpas);
            // The request uses the tag "loginRequestTag", which onRequestSuccess compares against
            // before closing the screen.
            RoboSpiceInstance taskId = RoboSpiceManager.getInstance().startPostRequest(this, url, content.toString(), "loginRequestTag", this);
            putNetworkTask(taskId);
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String json, String urlStr) {
        // The dismissal is posted to the UI thread, so it may run after the parsing below has
        // started.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });

        try {
            JSONObject obj = new JSONObject(json);
            int errorCode = obj.optInt("errorCode");
            if (errorCode == 0) {
                if (instance.getTag().equalsIgnoreCase("loginRequestTag")) {
                    onBackPressed();
                    showCustomToast("设置成功");
                }
            }
            else if(errorCode==5)
            {

            }
            else
            {
                // Falls back to the failure path, which dismisses the dialog again and shows the
                // generic network-error toast.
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
                PFModifyPasswordActivity.this.showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }
}
