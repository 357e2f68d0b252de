/*
 * Holds one question purchase record as nine string fields, among them prices, expiry and status,
 * and makes it Parcelable so it can be passed between Android components. writeToParcel and the
 * Parcel constructor write and read the fields in the same order, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.jalritec.ychmusic.activity3.question;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionTradeBean implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.trade_id);
        dest.writeString(this.question_id);
        dest.writeString(this.user_id);
        dest.writeString(this.price);
        dest.writeString(this.total_fee);
        dest.writeString(this.expire);
        dest.writeString(this.status);
        dest.writeString(this.create_time);
    }

    public QuestionTradeBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field in
     * one method but not the other shifts every later value into the wrong field; for example,
     * price would receive total_fee.
     */
    protected QuestionTradeBean(Parcel in) {
        this.id = in.readString();
        this.trade_id = in.readString();
        this.question_id = in.readString();
        this.user_id = in.readString();
        this.price = in.readString();
        this.total_fee = in.readString();
        this.expire = in.readString();
        this.status = in.readString();
        this.create_time = in.readString();
    }

    public static final Parcelable.Creator<QuestionTradeBean> CREATOR = new Parcelable.Creator<QuestionTradeBean>() {
        @Override
        public QuestionTradeBean createFromParcel(Parcel source) {
            return new QuestionTradeBean(source);
        }

        @Override
        public QuestionTradeBean[] newArray(int size) {
            return new QuestionTradeBean[size];
        }
    };

    public String id;
    public String trade_id;
    public String question_id;
    public String user_id;
    public String price;
    public String total_fee;
    public String expire;
    public String status;
    public String create_time;


}
