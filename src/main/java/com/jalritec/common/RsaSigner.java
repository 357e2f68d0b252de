/*
 * Signs UTF-8 text with SHA1withRSA using a PKCS#8 private key decoded by Base642, and returns the
 * signature encoded by Base642.
 */
package com.jalritec.common;

import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
	public static String sign(String content, String secretKey) {
		try {
			if (TextUtils.isEmpty(secretKey)) {
				secretKey = "YOUR_RSA_PRIVATE_KEY";
			}
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(
					Base642.decode(secretKey));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			PrivateKey privateKey = keyFactory.generatePrivate(spec);
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initSign(privateKey);
			sig.update(content.getBytes("UTF-8"));
			byte[] signed = sig.sign();
			return Base642.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
