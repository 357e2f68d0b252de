/*
 * Holds one dynamic entry's content as public string fields plus an embedded InsideDataBean, an
 * answer, likes and comments, and moves it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must list the parceled fields in exactly the same
 * order, since Parcel reads are positional. clone gives a copy whose embedded data and answer are
 * separate objects, while the lists stay shared.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalritec.model.question.QuestionBean;

import java.util.List;

public class DynamicDataBean implements Parcelable,Cloneable {

    public String id;
    public String topic_id;
    public String user_id;
    public String content;
    public String imgs;
    public String img_w;
    public String img_h;
    public String comment_num;
    public String like_num;
    public String view_num;
    public String create_time;
    public String title;
    public String audio;
    public String video;
    public String duration;
    public String img;
    public String to_user_id;
    public String version;
    public String status;
    public String star;
    public String price;
    public String commented;
    public String img_width;
    public String img_height;
    public String purchased;
    public String share_link;
    public String description;
    public String difficulty_tag;
    public String join_num;
    public String cover;
    public String img_url;
    public String title_prefix;
    public InsideDataBean data;//内嵌的data属性
    public List<UserBean> likes;
    public List<CommentBean> comments;
    public QuestionBean.AnswerBean answer;
    public String visitor_like;
    public String location;
    /**
     * Stored as float, so a coordinate keeps only about seven significant digits.
     */
    public float lat;
    public float lon;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies every field by reference, so likes, comments and all strings are
        // shared with the original, and only data and answer are replaced below.
        DynamicDataBean bean = (DynamicDataBean) super.clone();
        // A null data or answer stays null in the copy instead of throwing.
        if(bean.data != null)
            bean.data = (InsideDataBean) bean.data.clone();
        if(bean.answer != null)
            bean.answer = (QuestionBean.AnswerBean) bean.answer.clone();
        return bean;
    }

    /**
     * Splits the comma-separated imgs string, so "a.jpg,b.jpg" gives two entries. It returns null,
     * not an empty array, when imgs is null or empty, and String.split drops trailing empty
     * pieces, so "a.jpg," gives one entry.
     */
    public String[] imgArray() {
        return !TextUtils.isEmpty(imgs) ? imgs.split(",") : null;
    }

    /**
     * The Android framework uses this to rebuild instances and arrays from a Parcel through the
     * protected constructor.
     */
    public static final Creator<DynamicDataBean> CREATOR = new Creator<DynamicDataBean>() {
        @Override
        public DynamicDataBean createFromParcel(Parcel in) {
            return new DynamicDataBean(in);
        }

        @Override
        public DynamicDataBean[] newArray(int size) {
            return new DynamicDataBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order differs from the field declaration order, with img_width, img_height, price
     * and img_url following img, and the Parcel constructor reads in this exact order. likes and
     * comments are not part of the parcel, so a rebuilt instance has both null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.topic_id);
        dest.writeString(this.user_id);
        dest.writeString(this.content);
        dest.writeString(this.imgs);
        dest.writeString(this.img_w);
        dest.writeString(this.img_h);
        dest.writeString(this.comment_num);
        dest.writeString(this.like_num);
        dest.writeString(this.view_num);
        dest.writeString(this.create_time);
        dest.writeString(this.title);
        dest.writeString(this.audio);
        dest.writeString(this.video);
        dest.writeString(this.duration);
        dest.writeString(this.img);
        dest.writeString(this.img_width);
        dest.writeString(this.img_height);
        dest.writeString(this.price);
        dest.writeString(img_url);
        dest.writeString(this.to_user_id);
        dest.writeString(this.status);
        dest.writeString(this.star);
        dest.writeString(this.commented);
        dest.writeString(this.version);
        dest.writeString(this.purchased);
        dest.writeString(this.description);
        dest.writeString(this.difficulty_tag);
        dest.writeString(this.join_num);
        dest.writeString(cover);
        dest.writeString(title_prefix);
        // Nested beans go through writeParcelable, which records the class along with the value
        // and accepts null.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.answer, flags);
        dest.writeString(visitor_like);
        dest.writeString(share_link);
        dest.writeString(location);
        // lat and lon go last as raw floats; any field added here must be read at the matching
        // position in the constructor.
        dest.writeFloat(lat);
        dest.writeFloat(lon);
    }

    /**
     * Leaves every field at its Java default, null or 0.
     */
    public DynamicDataBean() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them, and one mismatch shifts every later
     * value into the wrong field.
     */
    protected DynamicDataBean(Parcel in) {
        this.id = in.readString();
        this.topic_id = in.readString();
        this.user_id = in.readString();
        this.content = in.readString();
        this.imgs = in.readString();
        this.img_w = in.readString();
        this.img_h = in.readString();
        this.comment_num = in.readString();
        this.like_num = in.readString();
        this.view_num = in.readString();
        this.create_time = in.readString();
        this.title = in.readString();
        this.audio = in.readString();
        this.video = in.readString();
        this.duration = in.readString();
        this.img = in.readString();
        this.img_width = in.readString();
        this.img_height = in.readString();
        this.price = in.readString();
        this.img_url = in.readString();
        this.to_user_id = in.readString();
        this.status = in.readString();
        this.star = in.readString();
        this.commented = in.readString();
        this.version = in.readString();
        this.purchased = in.readString();
        this.description = in.readString();
        this.difficulty_tag = in.readString();
        this.join_num = in.readString();
        this.cover = in.readString();
        this.title_prefix = in.readString();
        // The class loaders let readParcelable find each nested bean's CREATOR.
        this.data = in.readParcelable(InsideDataBean.class.getClassLoader());
        this.answer = in.readParcelable(QuestionBean.AnswerBean.class.getClassLoader());
        this.visitor_like = in.readString();
        this.share_link = in.readString();
        this.location = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
    }
}
