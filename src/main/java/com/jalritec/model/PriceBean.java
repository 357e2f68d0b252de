/*
 * Describes one price option with its id, parent id, text, amount, refund, limits and order count
 * as strings, plus an int ticket_num, and passes it between Android components as a Parcelable.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PriceBean implements Parcelable{

    public String id;
    public String concert_id;
    public String title;
    public String detail;
    public String price;
    public String refund;
    public String max_num;
    public String limit_max;
    public String order_num;
    /**
     * The only numeric field: it starts at 0 and, unlike the strings, is parceled with writeInt.
     */
    public int ticket_num = 0;

    public static final Creator<PriceBean> CREATOR = new Creator<PriceBean>() {
        @Override
        public PriceBean createFromParcel(Parcel in) {
            return new PriceBean(in);
        }

        @Override
        public PriceBean[] newArray(int size) {
            return new PriceBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads these nine strings and the int in the same order, so moving one
     * write without moving its read would shift every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.concert_id);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeString(this.price);
        dest.writeString(this.refund);
        dest.writeString(this.max_num);
        dest.writeString(this.limit_max);
        dest.writeString(this.order_num);
        dest.writeInt(this.ticket_num);
    }

    public PriceBean() {
    }

    protected PriceBean(Parcel in) {
        this.id = in.readString();
        this.concert_id = in.readString();
        this.title = in.readString();
        this.detail = in.readString();
        this.price = in.readString();
        this.refund = in.readString();
        this.max_num = in.readString();
        this.limit_max = in.readString();
        this.order_num = in.readString();
        this.ticket_num = in.readInt();
    }
}
