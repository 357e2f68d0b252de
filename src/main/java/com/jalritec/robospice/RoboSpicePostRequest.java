/*
 * Builds a JSON POST for the RoboSpice Google HTTP client service and returns the response text
 * along with request metadata. The constructor captures the API and user header values from the
 * current login state, so they reflect the account at construction time, not at execution.
 * loadDataFromNetwork sends those headers plus the shared cookie, stores any new set-cookie back
 * into RoboSpiceConsts.cookie, and returns body, URL, status code and tag in that order.
 */
package com.jalritec.robospice;

import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.auth.AppUtils;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

import java.io.IOException;

import roboguice.util.temp.Ln;

public class RoboSpicePostRequest extends GoogleHttpClientSpiceRequest<String[]> {
	private String baseUrl;
	private String postData;
	private String tag;
	private final static String TAG = "RoboSpicePostRequest";
	private String x_meet_api_version = "";
	private String x_meet_app_id = "";
	private String x_meet_api_token = "";
	private String x_meet_user_id = "";
	private String x_meet_user_token = "";
	private String user_agent = "";
	private HttpUnsuccessfulResponseHandler unsucessfHandler;
	
	/**
	 * postData must be non-null because its length is logged right away.
	 */
	public RoboSpicePostRequest(String baseUrl, String postData, String tag,
			HttpUnsuccessfulResponseHandler unsucessfHandler) {
		super(String[].class);

		this.baseUrl = baseUrl;
		this.postData = postData;
		this.tag = tag;
		this.unsucessfHandler = unsucessfHandler;
		
		Log.i(TAG, this.baseUrl);
		Log.i(TAG, this.postData + " postData -> " + this.postData);
		Log.i(TAG, this.postData + " length -> " + this.postData.length());
		
		AccountInfoManager.sharedManager().loginUserId();
		
		x_meet_api_version = "1.0";
		x_meet_app_id = "3";
		x_meet_api_token = AppUtils.signRequest(this.baseUrl);
		// Concatenating the id never yields an empty string, so the user id header is always sent.
		x_meet_user_id = "" + AccountInfoManager.sharedManager().loginUserId();
		x_meet_user_token = AccountInfoManager.sharedManager().loginUserToken();
		user_agent = AppUtils.getUserAgent();
	}
	
	@Override
	public String[] loadDataFromNetwork() throws IOException {	
		Ln.d("Call web service " + baseUrl);
		
		HttpRequest httpRequest = getHttpRequestFactory().buildPostRequest(new GenericUrl(baseUrl), ByteArrayContent.fromString("application/json", postData));
		// IOExceptions during execute are retried up to two more times; unsuccessful responses go
		// to the supplied handler.
		httpRequest.setRetryOnExecuteIOException(true);
		httpRequest.setNumberOfRetries(2);
		httpRequest.setUnsuccessfulResponseHandler(unsucessfHandler);
		
		HttpHeaders requestHeader = new HttpHeaders();
		requestHeader.setContentType("application/json");
		
		Log.i("RoboSpicePost", "Header Begin");
		Log.i("X-MEET-API-VERSION", x_meet_api_version);
		// Each header is added only when its value is non-empty, using isEmpty below.
		if (!isEmpty(x_meet_api_version)) {
			requestHeader.put("X-MEET-API-VERSION", x_meet_api_version);
		}		
		Log.i("X-MEET-APP-ID", x_meet_app_id);
		if (!isEmpty(x_meet_app_id)) {
			requestHeader.set("X-MEET-APP-ID", x_meet_app_id);
		}
		// token values are not written to the log
		Log.i("X-MEET-API-TOKEN", isEmpty(x_meet_api_token) ? "empty" : "present");
		if (!isEmpty(x_meet_api_token)) {
			requestHeader.set("X-MEET-API-TOKEN", x_meet_api_token);			
		}
		Log.i("X-MEET-USER-ID", x_meet_user_id);
		if (!isEmpty(x_meet_user_id)) {
			requestHeader.set("X-MEET-USER-ID", x_meet_user_id);
		}
		Log.i("X-MEET-USER-TOKEN", isEmpty(x_meet_user_token) ? "empty" : "present");
		if (!isEmpty(x_meet_user_token)) {
			requestHeader.set("X-MEET-USER-TOKEN", x_meet_user_token);
		}
		Log.i("User-Agent", user_agent);
		if (!isEmpty(user_agent)) {
			requestHeader.setUserAgent(user_agent);
		}
		// The cookie is a static value shared by all requests; it is sent when set and replaced by
		// any set-cookie on the response below.
		if(!isEmpty(RoboSpiceConsts.cookie)) {
			requestHeader.setCookie(RoboSpiceConsts.cookie);
		}
		
		httpRequest.setHeaders(requestHeader);
		
		HttpResponse httpResponse = httpRequest.execute();
		String returnString = httpResponse.parseAsString();
		httpResponse.disconnect();
		
		// Strips every U+FEFF byte order mark so the body parses as JSON.
		returnString = returnString.replace("\uFEFF", "");
		
		Log.i("Status Code", String.valueOf(httpResponse.getStatusCode()));
        
        String setCookie = httpResponse.getHeaders().getFirstHeaderStringValue("set-cookie");
        if(!isEmpty(setCookie)) {
        	RoboSpiceConsts.cookie = setCookie;
        }

        //string, baseUrl, status code, tag
        String[] stringArray = {returnString, baseUrl, String.valueOf(httpResponse.getStatusCode()), tag};
		Log.i("stringArray", stringArray.toString());

		return stringArray;		
	}
	
	/**
	 * True for null or a zero-length string; whitespace alone counts as content.
	 */
	public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
