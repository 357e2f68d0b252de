/*
 * Signs data with the given credentials, or with QiniuTokenProvider's static keys when passed
 * null.
 */
package com.jalritec.qiniu;

public class QiniuSigner {
    public static String sign(QiniuAuth qiniuAuth, byte[] data) throws AuthException {
        if (qiniuAuth == null) {
            qiniuAuth = new QiniuAuth(QiniuTokenProvider.accessKey, QiniuTokenProvider.secretKey);
        }

        return qiniuAuth.sign(data);
    }
}
