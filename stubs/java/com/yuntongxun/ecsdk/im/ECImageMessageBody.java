/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): a picture attached to a message,
 * with its size in pixels.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

import com.yuntongxun.ecsdk.ECMessageBody;

public class ECImageMessageBody extends ECFileMessageBody {
    private int width;
    private int height;

    public ECImageMessageBody() {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void writeFields(Parcel dest) {
        super.writeFields(dest);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    protected ECMessageBody copy() {
        ECImageMessageBody body = new ECImageMessageBody();
        copyFields(body);
        body.width = width;
        body.height = height;
        return body;
    }

    public static ECImageMessageBody fromParcel(Parcel in) {
        ECImageMessageBody body = new ECImageMessageBody();
        body.readFields(in);
        body.width = in.readInt();
        body.height = in.readInt();
        return body;
    }
}
