/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): the content of a message; each
 * kind writes its fields into the parcel of its message.
 */
package com.yuntongxun.ecsdk;

import android.os.Parcel;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

public abstract class ECMessageBody {

    /** Writes the fields that the kind's constructor from a parcel reads back. */
    protected abstract void writeFields(Parcel dest);

    /** A copy for the receiving side, so the two ends never share local state. */
    protected abstract ECMessageBody copy();

    static void write(ECMessageBody body, Parcel dest) {
        if (body == null) {
            dest.writeInt(0);
        } else if (body instanceof ECTextMessageBody) {
            dest.writeInt(1);
        } else if (body instanceof ECVoiceMessageBody) {
            dest.writeInt(2);
        } else if (body instanceof ECImageMessageBody) {
            dest.writeInt(3);
        } else {
            dest.writeInt(4);
        }
        if (body != null) {
            body.writeFields(dest);
        }
    }

    static ECMessageBody read(Parcel in) {
        switch (in.readInt()) {
            case 1:
                return ECTextMessageBody.fromParcel(in);
            case 2:
                return ECVoiceMessageBody.fromParcel(in);
            case 3:
                return ECImageMessageBody.fromParcel(in);
            case 4:
                return ECFileMessageBody.fromParcel(in);
            default:
                return null;
        }
    }
}
