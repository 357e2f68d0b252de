/*
 * Stand-in for the old Sina Weibo SDK (not served): a Weibo user profile, read from its JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String id;
	public String screen_name;
	public String gender;
	public String avatar_large;

	/**
	 * Null for text that is not a JSON object.
	 */
	public static User parse(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(jsonString);
			User user = new User();
			user.id = object.optString("id", "");
			user.screen_name = object.optString("screen_name", "");
			user.gender = object.optString("gender", "");
			user.avatar_large = object.optString("avatar_large", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
