/*
 * Holds upload settings sent by the server as public fields, read directly with no accessors.
 */
package com.jalritec.model;

import java.io.Serializable;

/**
 * Upload settings for Qiniu storage, as the server sends them.
 */
public class QiniuConf implements Serializable {
    private static final long serialVersionUID = 1L;

    public String Bucket;
    public String CallbackUrl;
    public String CallbackBodyType;
    public String CallbackBody;
    /**
     * The callback body comes in variants per media kind, audio, image and video, beside the
     * general CallbackBody, and the persistent operations are split the same way for video and
     * audio.
     */
    public String CallbackBody_Audio;
    public String CallbackBody_Img;
    public String CallbackBody_Video;
    public String PersistentNotifyUrl;
    public String PersistentOps_Video;
    public String PersistentOps_Audio;
    public String PersistentPipeline;
}
