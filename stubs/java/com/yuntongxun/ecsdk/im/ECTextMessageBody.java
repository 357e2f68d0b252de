/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the text of a message.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

import com.yuntongxun.ecsdk.ECMessageBody;

public class ECTextMessageBody extends ECMessageBody {
    private final String message;

    public ECTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    protected void writeFields(Parcel dest) {
        dest.writeString(message);
    }

    @Override
    protected ECMessageBody copy() {
        return new ECTextMessageBody(message);
    }

    public static ECTextMessageBody fromParcel(Parcel in) {
        return new ECTextMessageBody(in.readString());
    }
}
