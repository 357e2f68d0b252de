/*
 * Builds one GET request and reads its header values from AppUtils and AccountInfoManager in the
 * constructor, not when it runs. RoboSpice later calls loadDataFromNetwork, which sends those
 * headers with the current shared cookie and reads the body. It then strips byte-order marks,
 * stores any new cookie in RoboSpiceConsts and returns the four-element result.
 */
package com.jalritec.robospice;

import android.util.Log;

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

/**
 * GET counterpart of RoboSpicePostRequest: the same headers, and the same result array
 * {body, url, status code, tag}. An unsuccessful status goes to the handler given here.
 */
public class RoboSpiceGetRequest extends GoogleHttpClientSpiceRequest<String[]> {
	private String baseUrl;
	private String tag;
	private HttpUnsuccessfulResponseHandler unsuccessfulHandler;
	private final static String TAG = "RoboSpiceGetRequest";
	private String x_meet_api_version = "";
	private String x_meet_app_id = "";
	private String x_meet_api_token = "";
	private String x_meet_user_id = "";
	private String x_meet_user_token = "";
	private String user_agent = "";

	public RoboSpiceGetRequest(String baseUrl, String tag,
			HttpUnsuccessfulResponseHandler unsucessfHandler) {
		super(String[].class);

		this.baseUrl = baseUrl;
		this.tag = tag;
		this.unsuccessfulHandler = unsucessfHandler;

		Log.i(TAG, this.baseUrl);

		x_meet_api_version = "1.0";
		x_meet_app_id = "3";
		// The token is signed over this exact baseUrl, which is never changed afterwards, so
		// signing once here matches the URL that is sent.
		x_meet_api_token = AppUtils.signRequest(this.baseUrl);
		// The login values are read now, so a request built before a login or logout still carries
		// the ones read here; "" + turns the numeric id into text.
		x_meet_user_id = "" + AccountInfoManager.sharedManager().loginUserId();
		x_meet_user_token = AccountInfoManager.sharedManager().loginUserToken();
		user_agent = AppUtils.getUserAgent();
	}

	@Override
	public String[] loadDataFromNetwork() throws IOException {
		Ln.d("Call web service " + baseUrl);

		HttpRequest httpRequest = getHttpRequestFactory().buildGetRequest(new GenericUrl(baseUrl));
		// An IOException during execute is retried up to 2 more times, so at most 3 attempts are
		// made.
		httpRequest.setRetryOnExecuteIOException(true);
		httpRequest.setNumberOfRetries(2);
		if (unsuccessfulHandler != null) {
			httpRequest.setUnsuccessfulResponseHandler(unsuccessfulHandler);
		}

		HttpHeaders requestHeader = new HttpHeaders();
		// Each header is sent only when its value is non-empty, so an empty token or user id
		// leaves the header out instead of sending it blank.
		if (!isEmpty(x_meet_api_version)) {
			requestHeader.set("X-MEET-API-VERSION", x_meet_api_version);
		}
		if (!isEmpty(x_meet_app_id)) {
			requestHeader.set("X-MEET-APP-ID", x_meet_app_id);
		}
		if (!isEmpty(x_meet_api_token)) {
			requestHeader.set("X-MEET-API-TOKEN", x_meet_api_token);
		}
		if (!isEmpty(x_meet_user_id)) {
			requestHeader.set("X-MEET-USER-ID", x_meet_user_id);
		}
		if (!isEmpty(x_meet_user_token)) {
			requestHeader.set("X-MEET-USER-TOKEN", x_meet_user_token);
		}
		if (!isEmpty(user_agent)) {
			requestHeader.setUserAgent(user_agent);
		}
		// The cookie is the one value read at execution time, so it reflects any cookie stored by
		// requests that finished after this one was built.
		if (!isEmpty(RoboSpiceConsts.cookie)) {
			requestHeader.setCookie(RoboSpiceConsts.cookie);
		}
		httpRequest.setHeaders(requestHeader);

		HttpResponse httpResponse = httpRequest.execute();
		String returnString = httpResponse.parseAsString();
		httpResponse.disconnect();

		// A leading byte-order mark would stop JSONObject from parsing the body.
		returnString = returnString.replace("\uFEFF", "");

		// Only the first set-cookie header is kept, and it replaces the stored cookie; an absent
		// or empty header leaves the old cookie in place.
		String setCookie = httpResponse.getHeaders().getFirstHeaderStringValue("set-cookie");
		if (!isEmpty(setCookie)) {
			RoboSpiceConsts.cookie = setCookie;
		}

		// The status code becomes decimal text, e.g. "200". The order body, url, status, tag is
		// what the file cache stores and reads back.
		return new String[] {returnString, baseUrl, String.valueOf(httpResponse.getStatusCode()), tag};
	}

	/**
	 * Both null and "" count as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
