/*
 * Shows the user's invite code and an HTML description loaded from the server, lets the user
 * redeem someone else's code, and shares the invitation through the system chooser. On open, auto
 * refresh and pull-to-refresh both call requestInviteInfo. The GET reply and the redeem POST both
 * land in onRequestSuccess, which tells them apart by request tag. Sharing first makes sure any
 * share image is cached, using a background download when needed, and then returns to the main
 * thread through the handler to call shareText.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.player.FileDownloader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFInviteActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private PFHeader header;
    private TextView inviteCodeView;
    private EditText codeInput;
    private HtmlView descriptionView;
    private AutoSwipeRefreshLayout refreshLayout;
    private ScrollView scrollView;

    private String inviteCode;
    private String description;
    private String shareDescription;
    private String attachParam;

    String imagePath = null;
    /**
     * Built as a field during construction, so it is tied to the main thread. Any message
     * dismisses the loading dialog, but only what 0 opens the share chooser; 1 means the download
     * failed and the dialog just closes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismissLoadingDialog();
            switch (msg.what) {
                case 0:
                    shareText(shareDescription);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pfinvite);
        // An optional query fragment appended to the invite URL in requestInviteInfo.
        attachParam = getIntent().getStringExtra("attach");
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chat_header);
        header.setDefaultTitle("邀请朋友", "");
        inviteCodeView = (TextView) findViewById(R.id.invite_code);
        codeInput = (EditText) findViewById(R.id.code_input);
        descriptionView = (HtmlView) findViewById(R.id.description);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_content);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestInviteInfo();
            }
        });
        // Starts a refresh on open so the invite info loads without a pull.
        refreshLayout.autoRefresh();
    }

    /**
     * A null or empty value leaves whatever the view already shows.
     */
    private void showInviteInfo() {
        if (!TextUtils.isEmpty(inviteCode)) {
            inviteCodeView.setText(inviteCode);
        }
        if (!TextUtils.isEmpty(description)) {
            String content = description;
            content = StringEscapeUtils.unescapeHtml4(content);
            descriptionView.loadHtml("<div>" + content + "</div>");
        }
    }

    private void requestInviteInfo() {
        int uid = AccountInfoManager.sharedManager().loginUserId();
        String url = PFInterface.inviteUrl(uid);
        if (!TextUtils.isEmpty(attachParam)) {
            // Joined with "&"; for example, attach "from=push" makes the URL end in "&from=push".
            url = String.format("%s&%s", url, attachParam);
        }
        // The freshRequestTag tag sends the reply to the branch that stores the code, description
        // and share text.
        RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this);
    }

    /**
     * If a put fails, the request is still sent with whatever fields were added.
     */
    private void redeemCode(String code) {
        assert (!TextUtils.isEmpty(code));
        String url = PFInterface.inviteRedeemUrl();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("处理中...");
        RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "loadRequestTag", this);
    }

    /**
     * Empty input sends nothing.
     */
    public void onVerify(View view) {
        if(!TextUtils.isEmpty(codeInput.getText())) {
            redeemCode(codeInput.getText().toString());
        }
    }

    /**
     * Sharing is possible only after a successful load has set shareDescription.
     */
    public void onShare(View view) {
        if (!TextUtils.isEmpty(shareDescription)) {
            prepareShare();
        }
    }

    private void shareText(String content) {
        assert(!TextUtils.isEmpty(content));

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        if (!TextUtils.isEmpty(imagePath)) {
            intent.setType("image/*");
            String path = imagePath;
            path = MusicApplication.getInstance().getFileStreamPath(FileDownloader.cacheName(path) + ".jpg").getAbsolutePath();
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "邀请朋友");
        intent.putExtra(Intent.EXTRA_TITLE, "邀请朋友");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra("sms_body", content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "邀请朋友"));
    }

    public void prepareShare() {
        showLoadingDialog("加载中...");
        final String url = imagePath;
        // download the share image first unless it is already cached
        if (!TextUtils.isEmpty(url) && !FileDownloader.fileExists(MusicApplication.getInstance().getFileStreamPath(FileDownloader.cacheName(url) + ".jpg").getAbsolutePath())) {
            // The download blocks, so it runs on its own thread and reports back through the
            // handler, and shareText then runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileDownloader downloader = new FileDownloader(MusicApplication.getInstance());
                    boolean success = downloader.download(url, FileDownloader.cacheName(url) + ".jpg");
                    if (success) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }).start();
        } else {
            // With no image or one already cached, sharing still goes through the handler, so the
            // loading dialog is dismissed in one place.
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
        try {
            JSONObject object = new JSONObject(content);
            int eno = object.getInt("errorCode");
            if (eno == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    inviteCode = object.getString("code");
                    description = object.getString("description");
                    shareDescription = object.getString("shareDescription");
                    showInviteInfo();
                } else if (instance.getTag().equalsIgnoreCase("loadRequestTag")) {
                    dismissLoadingDialog();
                    showAlertDialog("提示", "兑换成功");
                }
            } else {
                onRequestFailed(instance, urlStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, urlStr);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                dismissLoadingDialog();
            }
        });
    }
}
