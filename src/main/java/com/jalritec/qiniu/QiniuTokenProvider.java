/*
 * Produces signed Qiniu upload tokens for the current account's bucket: a generic one and others
 * for images, audio and video. Each getter builds new credentials and an UploadPolicy with its own
 * operations and callback body, then signs the policy. Every getter logs any error and returns
 * null, so callers must handle a null token.
 */
package com.jalritec.qiniu;

import com.jalritec.api.AccountInfoManager;
import com.zennerel.appconfig.AppSettings;

import org.json.JSONException;

public class QiniuTokenProvider {

    /**
     * These keys are mutable statics; QiniuSigner also falls back to them when it gets no
     * credentials.
     */
    public static String accessKey = AppSettings.accessKey;
    public static String secretKey = AppSettings.secretKey;

    /**
     * This is read once when the class initializes, whereas each UploadPolicy reads the callback
     * URL again when it is created.
     */
    public static final String callbackUrl = AccountInfoManager.sharedManager().getQiniuCallbackUrl();

    public static String getUploadToken(){

        String bucket = AccountInfoManager.sharedManager().getQiniuBucket();

        QiniuAuth qiniuAuth = new QiniuAuth(accessKey,secretKey);

        // The one-argument constructor keeps the default callback body and clears the pipeline.
        UploadPolicy uploadPolicy = new UploadPolicy(bucket);

        try {
            String uptoken = uploadPolicy.generateToken(qiniuAuth);

            return uptoken;
        } catch (AuthException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getImageUploadToken(){

        QiniuAuth qiniuAuth = new QiniuAuth(accessKey,secretKey);

        UploadPolicy uploadPolicy = new UploadPolicy(AccountInfoManager.sharedManager().getQiniuBucket(),
                null,
                AccountInfoManager.sharedManager().getQiniuCallbackBody_Img());
        // Images get no persistent operations, and the account's pipeline is dropped from the
        // policy.
        uploadPolicy.persistentPipeline = null;

        try {
            String uptoken = uploadPolicy.generateToken(qiniuAuth);

            return uptoken;
        } catch (AuthException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAudioUploadToken(){

        QiniuAuth qiniuAuth = new QiniuAuth(accessKey,secretKey);

        UploadPolicy uploadPolicy = new UploadPolicy(AccountInfoManager.sharedManager().getQiniuBucket(),
                AccountInfoManager.sharedManager().getQiniuPersistentOps_Audio(),
                AccountInfoManager.sharedManager().getQiniuCallbackBody_Audio());
        // The audio operations and callback body are used, but the pipeline is cleared just as for
        // images.
        uploadPolicy.persistentPipeline = null;

        try {
            String uptoken = uploadPolicy.generateToken(qiniuAuth);

            return uptoken;
        } catch (AuthException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getVideoUploadToken(){

        QiniuAuth qiniuAuth = new QiniuAuth(accessKey, secretKey);

        // Unlike the image and audio tokens, the video policy keeps the account's persistent
        // pipeline.
        UploadPolicy uploadPolicy = new UploadPolicy(AccountInfoManager.sharedManager().getQiniuBucket(),
                AccountInfoManager.sharedManager().getQiniuPersistentOps_Video(),
                AccountInfoManager.sharedManager().getQiniuCallbackBody_Video());

        try {
            String uptoken = uploadPolicy.generateToken(qiniuAuth);

            return uptoken;
        } catch (AuthException e) {
            e.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
