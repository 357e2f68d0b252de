/*
 * A coin option made of an int value and a text remark, passed through a Parcel in that order.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardCoinBean implements Parcelable {
    /**
     * These defaults apply only to new instances; a parceled copy takes whatever was written, so
     * remark can be null if null was sent.
     */
    public int value = 0;
    public String remark = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
        dest.writeString(this.remark);
    }

    public RewardCoinBean() {
        
    }

    /**
     * Field order must match writeToParcel.
     */
    protected RewardCoinBean(Parcel in) {
        this.value = in.readInt();
        this.remark = in.readString();
    }

    public static final Parcelable.Creator<RewardCoinBean> CREATOR = new Parcelable.Creator<RewardCoinBean>() {
        @Override
        public RewardCoinBean createFromParcel(Parcel source) {
            return new RewardCoinBean(source);
        }

        @Override
        public RewardCoinBean[] newArray(int size) {
            return new RewardCoinBean[size];
        }
    };
}
