/*
 * Stand-in for the old Sina Weibo SDK (not served): an error answer of the Weibo open API, read
 * from its JSON (error, error_code, request).
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {

	public String error;
	public String error_code;
	public String request;

	public static ErrorInfo parse(String jsonString) {
		ErrorInfo info = new ErrorInfo();
		if (jsonString == null) {
			return info;
		}
		try {
			JSONObject object = new JSONObject(jsonString);
			info.error = object.optString("error", "");
			info.error_code = object.optString("error_code", "");
			info.request = object.optString("request", "");
		} catch (JSONException e) {
			info.error = jsonString;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
