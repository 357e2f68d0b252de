/*
 * Signs a user in through the installed Weibo app and loads their Weibo profile. init must run
 * first: it builds the auth info and SSO handler and loads any saved token. authorize starts the
 * sign-in, and the host activity must pass its activity results to handleAuthResult so that
 * AuthListener receives the outcome. A valid token is saved, and fetchUserInfo then requests the
 * profile. requestListener copies the name, gender, avatar and id into the fields that the getters
 * read, and it reports success or failure through the callback.
 */
package com.jalritec.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalritec.ychmusic.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;

public class WeiboManager {

    private static WeiboManager instance = null;
    private Context context;
    private Activity activity;

    private AuthInfo authInfo;
    private Oauth2AccessToken accessToken;
    private SsoHandler ssoHandler;
    private UsersAPI usersAPI;
    private WeiboUserInfoCallback callback;

    private String userName = "";
    private String gender = "f";
    private String avatarUrl = "";
    private String userId = "";
    private String appKey = "";

    /**
     * Each call returns the same instance, so a later init replaces the activity, callback and key
     * set by an earlier one.
     */
    public static WeiboManager getInstance()
    {
        if (instance == null)
        {
            instance = new WeiboManager();
        }
        return instance;
    }

    public void init(Activity activity, Context context, String appKey, String redirectURL, String scope, WeiboUserInfoCallback infoCallback)
    {
        this.context = context;
        this.activity = activity;
        this.callback = infoCallback;
        this.appKey = appKey;

        authInfo = new AuthInfo(this.context, appKey, redirectURL, scope);
        ssoHandler = new SsoHandler(this.activity, authInfo);
        // Loads a token saved by an earlier sign-in so that usersAPI starts out with it.
        accessToken = AccessTokenKeeper.readAccessToken(this.context);
        usersAPI = new UsersAPI(this.context, appKey, accessToken);
    }

    public boolean authorize()
    {
        // Returns false without starting anything when the Weibo app is missing, so the caller
        // chooses the fallback.
        if (!ssoHandler.isWeiboAppInstalled())
        {
            return false;
        }

        ssoHandler.authorize(new AuthListener());
        return true;
    }

    /**
     * Must be called from the activity's onActivityResult with the same arguments, or AuthListener
     * never fires.
     */
    public void handleAuthResult(int requestCode, int resultCode, Intent data)
    {
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    private class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            accessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a token with a valid session is saved and used to fetch the profile. Any other
            // result goes to the failure callback.
            if (accessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.writeAccessToken(activity.getApplicationContext(), accessToken);
                Toast.makeText(activity.getApplicationContext(),
                        R.string.weibosdk_demo_toast_auth_success, Toast.LENGTH_SHORT).show();
                Log.i("WeiboManager", "auth complete");


                fetchUserInfo();
            } else {
                String code = values.getString("code");
                String message = activity.getString(R.string.weibosdk_demo_toast_auth_failed);
                // The code from the bundle is shown only when it is present.
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                callback.onUserAPIInfoFailed();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();

            callback.onUserAPIInfoFailed();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(activity.getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
            callback.onUserAPIInfoFailed();
        }
    }

    private void fetchUserInfo()
    {
        // The UsersAPI is rebuilt here because the one made in init holds the token as it was
        // then, not the token just parsed.
        usersAPI = new UsersAPI(context, appKey, accessToken);
        // The uid in the token is a numeric string, and show takes it as a long.
        long uid = Long.parseLong(accessToken.getUid());
        usersAPI.show(uid, requestListener);
    }

    private RequestListener requestListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            // An empty response, or one that User.parse cannot turn into a user, ends in the
            // failure callback. A parsed user fills the fields and returns early, so success and
            // failure are never both reported.
            if (!TextUtils.isEmpty(response)) {
                // 调用 User#parse 将JSON串解析成User对象
                User user = User.parse(response);

                if (user != null) {
                    userName = user.screen_name;
                    gender = user.gender;
                    avatarUrl = user.avatar_large;
                    userId = user.id;
                    callback.onUserAPIInfoGet();
                    return;
                } else {
                    Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                }
            }
            callback.onUserAPIInfoFailed();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is parsed as error JSON so the toast can show its fields.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Toast.makeText(context, info.toString(), Toast.LENGTH_LONG).show();
            callback.onUserAPIInfoFailed();
        }
    };

    /**
     * These getters return the defaults until onUserAPIInfoGet has been called.
     */
    public String getUserName() {
        return userName;
    }

    public String getGender() {
        return gender;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

}
