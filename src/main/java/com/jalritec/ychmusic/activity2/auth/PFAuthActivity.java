package com.jalritec.ychmusic.activity2.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFCompleteInfoActivity;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.zennerel.appconfig.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class PFAuthActivity extends BaseActivity {
    /**
     * Result codes appended as the errorCode query parameter of the URI sent back to the calling
     * app.
     */
    public static int CODE_DEFAULT = -1;
    public static int CODE_SUCCESS = 0;
    public static int CODE_INVALID_REQUEST = 10001;
    public static int CODE_CANCELLED = 11001;

    private LoginReceiver loginReceiver;
    private AuthCancelReceiver authCancelReceiver;
    private AuthCompleteReceiver authCompleteReceiver;
    /**
     * Filled lazily from getIntent so that all routing and reply methods read the extras and data
     * of the launching intent.
     */
    private Intent launchIntent = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfauth);
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including each return from the login or profile screens, so
        // verification and routing repeat each time.
        verifyAppSignature();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void routeByLoginState() {
        if (null == launchIntent) {
            launchIntent = getIntent();
        }

        boolean isLogin = AccountInfoManager.sharedManager().isUserLogined();
        // A profile counts as complete only when the login user's portrait value is above 0.
        boolean isComplete = AccountInfoManager.sharedManager().loginUserPortrait() > 0;
        if (!isLogin) {
            startActivityForResult(new Intent(getApplicationContext(), PFPhoneLoginActivity.class), 10);
        } else if (!isComplete) {
            startActivityForResult(new Intent(this, PFCompleteInfoActivity.class), 200);
        } else {
            handleAuthRequest();
        }
    }

    private String getAppSignature(String packageName) {
        // In test mode a fixed string is sent instead of the MD5 of the package's signature.
        if (AppSettings.testMode) {
            return "sign";
        } else {
            return PackageUtils.getSignatureMd5(this, packageName);
        }
    }

    private void verifyAppSignature() {
        if (null == launchIntent) {
            launchIntent = getIntent();
        }

        if (!PackageUtils.isActivityRunning(this, MainActivity.class)) {
        }

        String pkg = launchIntent.getStringExtra("pkg");
        // Without a package name there is no calling app to answer, so the app's loading screen
        // opens in a new task instead.
        if (TextUtils.isEmpty(pkg)) {
            Intent intent = new Intent(this, PFLoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        String url = PFInterface.appVerifySignUrl(pkg, getAppSignature(pkg));
        RoboSpiceManager manager = RoboSpiceManager.getInstance();
        // Both callbacks hop to the UI thread because they start activities and finish this one.
        manager.startGetRequest(this, url, false, "", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(final RoboSpiceInstance request, final String responseText, final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject response = new JSONObject(responseText);
                            int errorCode = response.optInt("errorCode");
                            // 0 continues to login routing, 201 sends the user straight back to
                            // the calling app, and any other code or an unparsable body goes
                            // through onRequestFailed, which also returns to the caller.
                            if (errorCode == 0) {
                                // 获取登录状态
                                routeByLoginState();
                            } else if (errorCode == 201) {
                                returnToCaller();
                            } else {
                                onRequestFailed(request, url);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            onRequestFailed(request, url);
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(final RoboSpiceInstance request, final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        returnToCaller();
                    }
                });
            }
        });
    }

    private void handleAuthRequest() {
        Uri data = launchIntent.getData();
        // A request needs a data URI whose query contains both pid and appId, for example
        // "?pid=1&appId=2"; the raw query string is then passed to openAuthUrl.
        if (data == null) {
            returnErrorCode(CODE_INVALID_REQUEST);
            return;
        }
        String query = data.getQuery();
        boolean hasPid = data.getQueryParameterNames().contains("pid") && data.getQueryParameterNames().contains("appId");
        if (hasPid) {
            Intent intent = PFAuthWebViewActivity.createIntent(this, PFInterface.openAuthUrl(query));
            // Forwards the launching extras, including pkg and host, under "intent" so the web
            // screen can build the same error URI.
            intent.putExtra("intent", launchIntent.getExtras());
            // NO_HISTORY keeps the web page off the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        } else {
            returnErrorCode(CODE_INVALID_REQUEST);
        }
    }

    private void returnToCaller() {
        // Closes this screen and brings the calling app forward by its package name, without
        // sending any error code.
        finish();
        PackageUtils.launchApp(this, launchIntent.getStringExtra("pkg"));
    }

    private void returnErrorCode(int errorCode) {
        Uri uri = Uri.parse(launchIntent.getStringExtra("pkg") + "://" + launchIntent.getStringExtra("host")
                + "?errorCode=" + errorCode);

        PackageUtils.openUri(this, uri);

        finish();
    }

    @Override
    protected void initViews() {
        Log.d("PFAuthActivity", "pid = " + android.os.Process.myPid());
    }

    @Override
    protected void initEvents() {
        // These registrations are undone in onDestroy; the two lists must stay paired, or a
        // receiver would leak or unregistering would fail.
        loginReceiver = new LoginReceiver();
        registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

        authCancelReceiver = new AuthCancelReceiver();
        registerReceiver(authCancelReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN_CANCEL"));

        authCompleteReceiver = new AuthCompleteReceiver();
        registerReceiver(authCompleteReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN_COMPLETE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(loginReceiver);
        unregisterReceiver(authCancelReceiver);
        unregisterReceiver(authCompleteReceiver);
        super.onDestroy();
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a login broadcast this goes straight to handleAuthRequest, skipping the
            // portrait check made in routeByLoginState.
            handleAuthRequest();
        }
    }

    class AuthCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    class AuthCancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cancelled login is reported to the caller as CODE_CANCELLED.
            returnErrorCode(CODE_CANCELLED);
        }
    }
}
