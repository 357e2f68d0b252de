/*
 * Holds the fields of a Qiniu upload policy, signs them as JSON with an expiry, and returns the
 * token. The field initializers copy the callback, notify and pipeline settings and the user id
 * from AccountInfoManager each time a policy is created. The constructors then set the bucket and
 * may override some of those values. toJson writes scope and deadline every time and adds each
 * other key only when non-empty.
 */
package com.jalritec.qiniu;

import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;

import org.json.JSONException;
import org.json.JSONStringer;

public class UploadPolicy {
	public String scope;


	public String callbackUrl = AccountInfoManager.sharedManager().getQiniuCallbackUrl();
	public String callbackBody = AccountInfoManager.sharedManager().getQiniuCallbackBody();

	public String returnUrl;
	public String returnBody;

	public String asyncOps;
	public String persistentNotifyUrl = AccountInfoManager.sharedManager().getQiniuPersistentNotifyUrl();
	public String persistentOps;
	public String persistentPipeline = AccountInfoManager.sharedManager().getQiniuPersistentPipeline();

	/**
	 * String concatenation makes this non-null, so endUser is sent whenever the id text is
	 * non-empty.
	 */
	public String endUser = ""+AccountInfoManager.sharedManager().loginUserId();

	public long deadline;

	public UploadPolicy(String bucket) {
		this.scope = bucket;
		// The pipeline is cleared here, so policies made with only a bucket never send
		// persistentPipeline.
		this.persistentPipeline = null;
	}

	public UploadPolicy(String bucket, String persistentOps, String callbackBody) {
		this.scope = bucket;
		this.persistentOps = persistentOps;
		this.callbackBody = callbackBody;
	}

	private String toJson() throws JSONException {
		JSONStringer stringer = new JSONStringer();
		stringer.object();
		stringer.key("scope").value(this.scope);

		if (this.callbackUrl != null && this.callbackUrl.length() > 0) {
			stringer.key("callbackUrl").value(this.callbackUrl);
		}
		if (this.returnUrl != null && this.returnUrl.length() > 0) {
			stringer.key("returnUrl").value(this.returnUrl);
		}
		if (this.asyncOps != null && this.asyncOps.length() > 0) {
			stringer.key("asyncOps").value(this.asyncOps);
		}
		if (this.returnBody != null && this.returnBody.length() > 0) {
			stringer.key("returnBody").value(this.returnBody);
		}
		if (!TextUtils.isEmpty(this.callbackBody)) {
			stringer.key("callbackBody").value(this.callbackBody);
		}
		if (!TextUtils.isEmpty(endUser)) {
			stringer.key("endUser").value(this.endUser);
		}
		if (!TextUtils.isEmpty(persistentOps)) {
			stringer.key("persistentOps").value(this.persistentOps);
		}
		if (!TextUtils.isEmpty(persistentNotifyUrl)) {
			stringer.key("persistentNotifyUrl").value(this.persistentNotifyUrl);
		}

		if (!TextUtils.isEmpty(persistentPipeline)) {
			stringer.key("persistentPipeline").value(this.persistentPipeline);
		}

		stringer.key("deadline").value(this.deadline);
		stringer.endObject();
		return stringer.toString();
	}

	/**
	 * deadline holds a lifetime in seconds, and 0 means 3600. For a call at T seconds since the
	 * epoch, the JSON carries T + 3600. The field is then put back to its old value, 0 here, so
	 * repeated calls do not add up.
	 */
	public String generateToken(QiniuAuth auth) throws AuthException, JSONException {
        // 有效期
        long lifetime = deadline;
        if (deadline == 0) {
            deadline = 3600;
        }
        deadline = (System.currentTimeMillis() / 1000) + deadline;

		String originJson = toJson();
		deadline = lifetime;
        return QiniuSigner.sign(auth, originJson.getBytes());
	}
}
