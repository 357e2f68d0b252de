/*
 * Shows an agreement page: it reads an "htmlurl" extra, loads that URL into an HtmlView under a
 * header titled "申请协议" with its right button hidden, and closes when the header's left button is
 * pressed.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.kobjects.htmlview.HtmlView;

/**
 * 查看协议页面
 */
public class PFViewAgreementActivity extends BaseActivity implements PFHeader.PFHeaderListener {
    private PFHeader header;
    private HtmlView htmlView = null;
    private String htmlUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_view_agreement);

        Intent intent = this.getIntent();
        // Read before initViews runs, because initViews loads this URL straight away.
        htmlUrl = intent.getStringExtra("htmlurl");

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        // The right button is hidden, which is why onRightClicked does nothing.
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("申请协议", "");
        header.setListener(this);

        htmlView = (HtmlView) findViewById(R.id.modify_remark);
        htmlView.loadUrl(htmlUrl);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }
}
