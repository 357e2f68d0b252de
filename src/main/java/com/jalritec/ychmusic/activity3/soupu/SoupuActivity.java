/*
 * A WebViewActivity that adds a right header button opening the downloaded scores list, and turns
 * off the refresh layout on pages whose URL contains "/Pu/search#".
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

public class SoupuActivity extends WebViewActivity {
    public static Intent createIntent(Context context, String link, PFWebOption option) {
        Intent intent = new Intent(context, SoupuActivity.class);
        intent.putExtra("url", (link.startsWith("http://") || link.startsWith("https://")) ? link : "http://"+link);
        intent.putExtra("option", option);
        return intent;
    }

    @Override
    protected void initViews() {
        super.initViews();
        header.getmRightBtn().setVisibility(View.VISIBLE);
        header.getmRightBtn().setText("已下载");
        header.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));
    }

    @Override
    public void onRightClicked() {
        startActivity(QupuListActivity.class);
    }

    @Override
    public void onPageLoaded(String url) {
        super.onPageLoaded(url);
        // The else branch is needed because the setting persists across navigations; leaving the
        // search page enables refresh again.
        if(url != null && url.contains("/Pu/search#")) {
            refreshLayout.setEnabled(false);
        } else {
            refreshLayout.setEnabled(true);
        }
    }
}
