/*
 * Builds a Qiniu credential string laid out as access key, colon, signature, colon, encoded data.
 * The signature is HMAC-SHA1 over the URL-safe Base64 form of the data, keyed by the secret key.
 */
package com.jalritec.qiniu;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.jalritec.common.UrlBase64;

public class QiniuAuth {

    public String accessKey;
    public String secretKey;

    public QiniuAuth(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String sign(byte[] data) throws AuthException {
        // getBytes uses the platform default charset for both keys.
        byte[] accessKeyBytes = accessKey.getBytes();
        byte[] secretKeyBytes = secretKey.getBytes();

        try {
            byte[] dataBase64 = UrlBase64.encode(data).getBytes();
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKey sk = new SecretKeySpec(secretKeyBytes, "HmacSHA1");
            mac.init(sk);
            byte[] signBytes = mac.doFinal(dataBase64);

            byte[] encodedSignBytes = UrlBase64.encode(signBytes).getBytes();
            // The layout reserves 28 bytes for the encoded signature between the colons. With a
            // 5-byte access key, the colons sit at indexes 5 and 34 and the data starts at 35.
            byte[] token = new byte[accessKeyBytes.length + 30 + dataBase64.length];

            System.arraycopy(accessKeyBytes, 0, token, 0, accessKeyBytes.length);
            token[accessKeyBytes.length] = ':';
            System.arraycopy(encodedSignBytes, 0, token, accessKeyBytes.length + 1, encodedSignBytes.length);
            token[accessKeyBytes.length + 29] = ':';
            System.arraycopy(dataBase64, 0, token, accessKeyBytes.length + 30, dataBase64.length);
            return new String(token);
        } catch (Exception e) {
            // Every failure, from a missing algorithm to an invalid key or a copy out of range,
            // surfaces as an AuthException.
            throw new AuthException("Fail to sign with data!", e);
        }
    }
}
