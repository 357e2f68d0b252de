/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): a file attached to a message. The
 * local URL is the file on this device; the remote URL is where the stand-in cloud keeps it (a
 * local path followed by "?fileName=" and the file's name).
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

import com.yuntongxun.ecsdk.ECMessageBody;

import java.io.File;

public class ECFileMessageBody extends ECMessageBody {
    protected String localUrl;
    protected String remoteUrl;
    protected String fileName;
    protected String fileExt;

    public ECFileMessageBody() {
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
        if (localUrl != null) {
            fileName = new File(localUrl).getName();
            int dot = fileName.lastIndexOf('.');
            fileExt = dot >= 0 ? fileName.substring(dot + 1) : "";
        }
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /** Set by the cloud when the file has been taken up. */
    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    @Override
    protected void writeFields(Parcel dest) {
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeString(fileName);
        dest.writeString(fileExt);
    }

    protected void readFields(Parcel in) {
        localUrl = in.readString();
        remoteUrl = in.readString();
        fileName = in.readString();
        fileExt = in.readString();
    }

    protected void copyFields(ECFileMessageBody to) {
        to.localUrl = localUrl;
        to.remoteUrl = remoteUrl;
        to.fileName = fileName;
        to.fileExt = fileExt;
    }

    @Override
    protected ECMessageBody copy() {
        ECFileMessageBody body = new ECFileMessageBody();
        copyFields(body);
        return body;
    }

    public static ECFileMessageBody fromParcel(Parcel in) {
        ECFileMessageBody body = new ECFileMessageBody();
        body.readFields(in);
        return body;
    }
}
