/*
 * Collects a nickname from the user and hands it back by broadcasting an intent whose action
 * string the caller chose. newIntent packs a tips text and that action as extras. onCreate shows
 * the tips label only when the text is non-empty and stores the action. On a button tap,
 * checkNickname validates the input. If it passes and an action was given, the trimmed name goes
 * out as the "name" extra and the screen closes.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFResetNicknameActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener {

    private PFHeader header;
    private TextView tipsText;
    private EditText nicknameInput;
    private Button loginButton;
    private String nickname;
    private String tips;
    private String action;

    /**
     * Both extras are always put, even when null, so for intents built here the hasExtra checks in
     * onCreate are true and a null value takes the empty path.
     */
    public static Intent newIntent(Context context,String tips,String action){
        Intent intent = new Intent();
        intent.setClass(context,PFResetNicknameActivity.class);
        intent.putExtra("INTENT_KEY_TIPS",tips);
        intent.putExtra("INTENT_KEY_ACTION",action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfreset_nickname);
        // Views must be looked up before the extras are applied, because the tips branch below
        // writes to tipsText.
        initViews();
        initEvents();

        Intent intent = getIntent();

        // If the extra is absent, tipsText keeps the visibility the layout gives it; a null or
        // empty value hides it entirely.
        if(intent.hasExtra("INTENT_KEY_TIPS")){
            tips = intent.getStringExtra("INTENT_KEY_TIPS");
            if(TextUtils.isEmpty(tips)){
                tipsText.setVisibility(View.GONE);
            }else{
                tipsText.setText(tips);
                tipsText.setVisibility(View.VISIBLE);
            }
        }

        if(intent.hasExtra("INTENT_KEY_ACTION")){
            action = intent.getStringExtra("INTENT_KEY_ACTION");
        }
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.registerActivity_header);
        header.setDefaultTitle("登录音约吧","subtitlebsubtitle");
        loginButton = (Button) findViewById(R.id.button_login_activity_main);
        nicknameInput = (EditText) findViewById(R.id.input_nickname);
        tipsText = (TextView) findViewById(R.id.tips_text);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no action the input is still validated, but nothing is broadcast and the activity
        // stays open.
        if(checkNickname()){
            if(!TextUtils.isEmpty(action)){
                Intent i = new Intent(action);
                i.putExtra("name",nickname);
                sendBroadcast(i);
                this.finish();
            }
        }
    }

    @Override
    public void onLeftClicked() {
        this.finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * nickname is cleared first so a failed check never leaves an earlier value behind. The
     * emptiness test runs on the raw text, so input of only spaces passes and yields an empty
     * string after trim.
     */
    private boolean checkNickname() {
        boolean ret = true;
        nickname = null;
        if (TextUtils.isEmpty(nicknameInput.getText())) {
            showCustomToast("请输入用户昵称");
            nicknameInput.requestFocus();
            ret = false;
        } else
            nickname = nicknameInput.getText().toString().trim();
        return ret;
    }
}
