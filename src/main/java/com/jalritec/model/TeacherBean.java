/*
 * A teacher profile with contact, pricing, location and VIP fields, usable both as an Android
 * Parcel and through Java serialization. isVip compares the stored expiry with the time from
 * ServerTimeSync, and super VIP status alone also counts. A decoded avatar Bitmap can be attached
 * in memory, but it is neither parceled nor serialized.
 */
package com.jalritec.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalritec.common.ServerTimeSync;

import java.io.Serializable;

public class TeacherBean implements Parcelable, Serializable {
    public String teach_tags;
    public String phone;
    public String school;
    public String q_enable;
    public String q_purchased;
    public String album_enable;
    public String album_num;
    public String star;
    public String service; // "“优质服务 六品钢琴奖，活动主持”"
    public String price_min;
    public String price_max;
    public String user_id;
    public float longitude;
    public float latitude;
    public String address;
    public String nickname;
    public String gender;
    public String portrait;
    public String description;

    public String super_vip; //"1";
    public String vip_expire; //"1490766425";

    /**
     * Only the text "1" counts; null or any other value gives false.
     */
    public boolean isSuperVip() {
        return "1".equalsIgnoreCase(super_vip);
    }

    public boolean isVip(){
       // Adding 0.0f turns the server time into a float so it can be compared with the parsed
       // expiry.
       float now = ServerTimeSync.currentServerTime() + 0.0f;
       // The expiry is parsed before the super VIP check, so a null vip_expire throws
       // NullPointerException and non-numeric text throws NumberFormatException, even when
       // super_vip is "1".
       float expire = Float.parseFloat(vip_expire);
       Log.i("timestarp", "time:" + now);
       // True for super VIPs or when the expiry is strictly later than now; equal values count as
       // expired.
       return  isSuperVip() || (expire > now);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all 21 fields in declaration order with the two floats in place; the Parcel
     * constructor reads the same order, so add or move fields on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.teach_tags);
        dest.writeString(this.phone);
        dest.writeString(this.school);
        dest.writeString(this.q_enable);
        dest.writeString(this.q_purchased);
        dest.writeString(this.album_enable);
        dest.writeString(this.album_num);
        dest.writeString(this.star);
        dest.writeString(this.service);
        dest.writeString(this.price_min);
        dest.writeString(this.price_max);
        dest.writeString(this.user_id);
        dest.writeFloat(this.longitude);
        dest.writeFloat(this.latitude);
        dest.writeString(this.address);
        dest.writeString(this.nickname);
        dest.writeString(this.gender);
        dest.writeString(this.portrait);
        dest.writeString(this.description);
        dest.writeString(this.super_vip);
        dest.writeString(this.vip_expire);
    }

    public TeacherBean() {
    }

    protected TeacherBean(Parcel in) {
        this.teach_tags = in.readString();
        this.phone = in.readString();
        this.school = in.readString();
        this.q_enable = in.readString();
        this.q_purchased = in.readString();
        this.album_enable = in.readString();
        this.album_num = in.readString();
        this.star = in.readString();
        this.service = in.readString();
        this.price_min = in.readString();
        this.price_max = in.readString();
        this.user_id = in.readString();
        this.longitude = in.readFloat();
        this.latitude = in.readFloat();
        this.address = in.readString();
        this.nickname = in.readString();
        this.gender = in.readString();
        this.portrait = in.readString();
        this.description = in.readString();
        this.super_vip = in.readString();
        this.vip_expire = in.readString();
    }

    public static final Parcelable.Creator<TeacherBean> CREATOR = new Parcelable.Creator<TeacherBean>() {
        @Override
        public TeacherBean createFromParcel(Parcel source) {
            return new TeacherBean(source);
        }

        @Override
        public TeacherBean[] newArray(int size) {
            return new TeacherBean[size];
        }
    };

    /**
     * Marking it transient keeps the Bitmap out of Java serialization, and the parcel code does
     * not write it either, so copies arrive without an avatar until setAvatar is called.
     */
    private transient Bitmap avatar;

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
