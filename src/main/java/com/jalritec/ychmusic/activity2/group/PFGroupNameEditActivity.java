/*
 * Edits a group's name with a live character counter and posts the new name to the server when the
 * header's right button is pressed. createIntent supplies the group id and current name, which
 * becomes the baseline for detecting unsaved changes. Leaving with unsaved text asks for
 * confirmation. A successful save broadcasts "NOTIFICATION_GROUP_NOTICE_ADD" and closes the
 * screen; failures show a toast on the UI thread.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupNameEditActivity extends BaseActivity implements PFHeader.PFHeaderListener,RoboSpiceInterface {
    private PFHeader header;
    private EmojiEditText nameEdit;
    private TextView countView;

    /**
     * Static, so every instance shares it, and each onCreate overwrites it. It is the baseline
     * that the unchanged checks compare the edit text against.
     */
    private static String groupName;

    /**
     * Both limits apply to the trimmed text, so the allowed range is 1 to 20 characters.
     */
    private final int MAX_WORD_IN_ANNOUNCEMENT = 20;
    private final int MIN_WORD_IN_ANNOUNCEMENT = 1;


    private int groupId;

    public static Intent createIntent(Context context, int id, String gName) {
        Intent intent = new Intent();
        intent.setClass(context, PFGroupNameEditActivity.class);
        intent.putExtra("GROUP_ID", id);
        intent.putExtra("GROUP_NAME", gName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent();
        groupId = getIntent().getExtras().getInt("GROUP_ID");
        groupName = getIntent().getExtras().getString("GROUP_NAME");
        setContentView(R.layout.activity_pfgroup_name_edit);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("群名称", "");
        header.getmRightBtn().setText("保存");
        header.getmRightBtn().setVisibility(View.VISIBLE);
        nameEdit = (EmojiEditText) findViewById(R.id.editText);
        countView = (TextView) findViewById(R.id.count1);
        // The counter is only filled in here when a name is passed; otherwise it keeps its layout
        // text until the first edit.
        if (!TextUtils.isEmpty(groupName)) {
            nameEdit.setText(groupName);
            countView.setText(groupName.trim().length() + "/" + MAX_WORD_IN_ANNOUNCEMENT);
        }
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts trimmed characters, so "  ab " shows "2/20".
                countView.setText(s.toString().trim().length() + "/" + MAX_WORD_IN_ANNOUNCEMENT);
            }
        });
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when the text is non-empty and differs from groupName; empty
        // text leaves without asking.
        if (!TextUtils.isEmpty(nameEdit.getText()) && !nameEdit.getText().toString().equals(groupName)) {
            showAlertDialog("提示", "更改未保存", "退出", new OnEnsureListener() {
                @Override
                public void ensure(boolean isOk) {
                    // Cancelling the dialog keeps the screen open.
                    if (isOk) {
                        finish();
                    }
                }
            });

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRightClicked() {
        // Checks run in order: empty, unchanged, length range, then save. "   " passes the first
        // two checks, but its trimmed length 0 is below 1, so it gets the range alert. Untrimmed
        // text of 25 characters that trims to 20 passes.
        if (TextUtils.isEmpty(nameEdit.getText())) {
            showAlertDialog("提示", "没有发现值得保存的内容");
        } else if (nameEdit.getText().toString().equals(groupName)) {
            showAlertDialog("提示", "没有发现值得保存的内容");
        } else if (nameEdit.getText().toString().trim().length() < MIN_WORD_IN_ANNOUNCEMENT || nameEdit.getText().toString().trim().length() > MAX_WORD_IN_ANNOUNCEMENT) {
            showAlertDialog("提示", String.format("请确认字数在范围%d~%d内", MIN_WORD_IN_ANNOUNCEMENT, MAX_WORD_IN_ANNOUNCEMENT));
        } else {
            saveGroupName();
        }
    }

    public void saveGroupName() {
        showLoadingDialog("保存中...");
        String url = PFInterface.groupModifyUrl();
        JSONObject params = new JSONObject();
        try {
            params.put("groupId", groupId);
            // The untrimmed text is sent, even though the length check used the trimmed text.
            params.put("name", nameEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result arrives in onRequestSuccess or onRequestFailed.
        RoboSpiceManager.getInstance().startPostRequest(PFGroupNameEditActivity.this, url, params.toString(), "freshRequestTag", this);

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String responseJson, String urlStr) {
        try {
            JSONObject json = new JSONObject(responseJson);
            // getInt throws when "errorCode" is missing or not numeric. The catch then reports
            // failure.
            int errorCode = json.getInt("errorCode");
            if (errorCode == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        showCustomToast("保存成功");
                        Intent intent = new Intent("NOTIFICATION_GROUP_NOTICE_ADD");
                        sendBroadcast(intent);
                        finish();
                    }
                });
            } else if (json.getInt("errorCode") != 5) {
                onRequestFailed(request, urlStr);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, urlStr);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
        // Dismisses the dialog and shows the toast on the main thread, since this is also called
        // from onRequestSuccess.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("保存失败，请稍后重试");
            }
        });
    }
}
