package com.jalritec.ychmusic.activity2.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.jalritec.util.PackageUtils;
import com.jalritec.ychmusic.activity.WebViewActivity;

public class PFAuthWebViewActivity extends WebViewActivity {
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, PFAuthWebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // Sends the cancel URI and finishes before the default back handling runs.
        returnErrorCode(PFAuthActivity.CODE_CANCELLED);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    private void returnErrorCode(int errorCode) {
        // The "intent" bundle is added by PFAuthActivity.handleAuthRequest rather than by
        // createIntent, so callers must put it on the intent themselves.
        Bundle bundle = this.getIntent().getBundleExtra("intent");
        Uri uri = Uri.parse(bundle.getString("pkg") + "://" + bundle.getString("host") + "?errorCode="
                + errorCode);

        PackageUtils.openUri(this, uri);

        finish();
    }
}
