package com.jalritec.model;

import java.io.File;
import java.io.Serializable;

/**
 * The training app of an album: a zip of resources at res_url, res_size bytes large. zipFile and
 * unzipFile are where this device keeps the download and its unpacked folder; they are set by the
 * app and not sent by the server.
 */
public class TrainEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String res_url;
    private long res_size;
    private transient File zipFile;
    private transient File unzipFile;

    public String getRes_url() {
        return res_url;
    }

    public long getRes_size() {
        return res_size;
    }

    public File getZipFile() {
        return zipFile;
    }

    public void setZipFile(File zipFile) {
        this.zipFile = zipFile;
    }

    public File getUnzipFile() {
        return unzipFile;
    }

    public void setUnzipFile(File unzipFile) {
        this.unzipFile = unzipFile;
    }
}
