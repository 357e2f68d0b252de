/*
 * Activates a piano with the activation server at most once per piano id for this app. activate
 * skips ids already flagged in the default SharedPreferences, reads the app key and description
 * from the app's manifest meta-data, and checks their lengths. It then builds a JSON request and
 * hands it to an ActivationRequest on a new thread, which sets the flag on success.
 */
package com.welranix.piano.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welranix.piano.util.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PianoActivator {
    private static String appKeyMetaName = "INNOMUSIC_APPKEY";
    private static String appDescMetaName = "INNOMUSIC_APPDESC";
    /**
     * Read by ActivationRequest as the POST target.
     */
    static String activateUrl = "https://activation.example/sdk/activate";

    public static void activate(Context context, String pianoId, String pianoModel){
        SdkLog.logDebug("pianoID: " + pianoId + ", pianoModel: " + pianoModel);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.getBoolean(pianoId, false)) {
            SdkLog.logDebug(pianoId + " has activated yet!!!");
            return;
        }

        String key = "";
        String desc = "";
        try {
            ApplicationInfo info = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without any meta-data there is no app key, so activation stops here.
            if (info.metaData == null){
                return;
            }
            // A value that is not a string, e.g. a numeric key, is ignored and leaves the default
            // empty string, which later fails the key check.
            if (info.metaData.get(appKeyMetaName) instanceof String) {
                key = info.metaData.getString(appKeyMetaName);
            }
            if(info.metaData.get(appDescMetaName) instanceof String){
                desc = info.metaData.getString(appDescMetaName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // key stays empty here, so the validation below ends the call.
            SdkLog.logError(e.toString());
        }

        // Limits: key 1 to 32 chars, pianoId 1 to 128, and model and description up to 128 when
        // given. For example, a 33-char key or an empty pianoId ends the call with nothing sent.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(pianoId)
                || key.length() > 32 || pianoId.length() > 128
                || (!TextUtils.isEmpty(pianoModel) && pianoModel.length() > 128)
                ||(!TextUtils.isEmpty(desc) && desc.length() > 128)) {
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("app_id", key);
            params.put("piano_id",pianoId);
            // A null pianoModel removes the key, so the request then has no piano_model field.
            params.put("piano_model",pianoModel);
            params.put("description",desc);
            SdkLog.logDebug("request params: " + params.toString());
        } catch (JSONException e) {
            SdkLog.logError("request params: " + params.toString() + ", error: " + e);
            return;
        }

        SdkLog.logDebug("params: " + params.toString());

        // Runs the network call off the calling thread; nothing here waits for it or learns its
        // result.
        new Thread(new ActivationRequest(params, context, pianoId)).start();
    }
}
