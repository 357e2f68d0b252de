/*
 * Holds the eight string fields of an embedded content block, such as title, description, image,
 * media icon, duration and link, and carries them across Parcels. DynamicDataBean clones it and
 * parcels it as a nested value.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InsideDataBean implements Parcelable ,Cloneable {

    public String title_prefix;
    public String title;
    public String description;
    public String img_url;
    public String media_icon;
    public String media_duration;
    public String link;
    public String create_time;

    /**
     * A shallow copy is enough because every field is an immutable String; the method is
     * protected, so only this package and subclasses can call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static final Creator<InsideDataBean> CREATOR = new Creator<InsideDataBean>() {
        @Override
        public InsideDataBean createFromParcel(Parcel in) {
            return new InsideDataBean(in);
        }

        @Override
        public InsideDataBean[] newArray(int size) {
            return new InsideDataBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads these eight strings back in this same order, so adding a field
     * means adding it at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title_prefix);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.img_url);
        dest.writeString(this.media_icon);
        dest.writeString(this.media_duration);
        dest.writeString(this.link);
        dest.writeString(this.create_time);
    }

    public InsideDataBean() {
    }

    protected InsideDataBean(Parcel in) {
        this.title_prefix = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.img_url = in.readString();
        this.media_icon = in.readString();
        this.media_duration = in.readString();
        this.link = in.readString();
        this.create_time = in.readString();
    }
}
