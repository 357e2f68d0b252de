/*
 * Sends one piano activation to the server on a background thread and records success locally. run
 * posts the prepared JSON to PianoActivator.activateUrl over HTTPS and reads the body only on HTTP
 * 200. When the body's statusCode is 0, it stores the piano id as true in the default
 * SharedPreferences, the flag PianoActivator.activate checks before sending again. Every failure
 * is only logged, so a later activate call simply retries.
 */
package com.welranix.piano.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welranix.piano.util.SdkLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ActivationRequest implements Runnable {
    private final JSONObject params;
    private final Context context;
    private final String pianoId;

    ActivationRequest(JSONObject params, Context context, String pianoId){
        this.params = params;
        this.context = context;
        this.pianoId = pianoId;
    }
    @Override
    public void run() {
        try {
            URL url = new URL(PianoActivator.activateUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(params.toString());
            wr.flush();
            wr.close();
            // For error status codes HttpURLConnection throws IOException here, before the 200
            // check, so those responses end in the IOException catch.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            if (200 == conn.getResponseCode()) {
                String temp = null;
                while ((temp = br.readLine()) != null) {
                    buffer.append(temp);
                }
                String body = buffer.toString();
                SdkLog.logDebug("response string: " + body);
                JSONObject response = new JSONObject(body);
                // getInt throws JSONException when statusCode is missing or not numeric, and that
                // is logged like any other failure.
                if (response.getInt("statusCode") == 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    // The key is the piano id itself, e.g. "P1" maps to true, which makes the next
                    // activate(context, "P1", ...) return early.
                    edit.putBoolean(pianoId, true).apply();
                    SdkLog.logDebug("active piano success.");
                } else {
                    SdkLog.logError("active piano fail!");
                }


            }
            br.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            SdkLog.logError(e.toString());
        } catch (IOException e) {
            SdkLog.logError(e.toString());
        } catch (JSONException e){
            SdkLog.logError(e.toString());
        }
    }
}
