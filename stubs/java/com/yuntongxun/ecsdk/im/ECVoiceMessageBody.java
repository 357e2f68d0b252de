/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): a recorded voice clip (AMR file)
 * attached to a message, with its length in seconds.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

import com.yuntongxun.ecsdk.ECMessageBody;

import java.io.File;

public class ECVoiceMessageBody extends ECFileMessageBody {
    private int duration;

    public ECVoiceMessageBody(File file, int duration) {
        setLocalUrl(file.getAbsolutePath());
        this.duration = duration;
    }

    public ECVoiceMessageBody(String path) {
        this(new File(path), 0);
    }

    private ECVoiceMessageBody() {
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    protected void writeFields(Parcel dest) {
        super.writeFields(dest);
        dest.writeInt(duration);
    }

    @Override
    protected ECMessageBody copy() {
        ECVoiceMessageBody body = new ECVoiceMessageBody();
        copyFields(body);
        body.duration = duration;
        return body;
    }

    public static ECVoiceMessageBody fromParcel(Parcel in) {
        ECVoiceMessageBody body = new ECVoiceMessageBody();
        body.readFields(in);
        body.duration = in.readInt();
        return body;
    }
}
