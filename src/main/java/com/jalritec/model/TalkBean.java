/*
 * Models a posted talk or feed item with its text, images, counters, topic, author and location,
 * and moves it between Android components as a Parcel. Several fields hold delimited text, which
 * imgArray, bannerArray and tagArray split on demand. The nested TopicBean and UserBean parcel
 * themselves. The outer writeToParcel and Parcel constructor must list fields in one shared order,
 * and that order differs from the declaration order.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalritec.model.question.QuestionBean;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.List;

public class TalkBean implements Parcelable{
    public String id;
    public String topic_id;
    public String user_id;
    public String visitor;
    public String content;
    public String imgs;
    public String img_w;
    public String img_h;
    public String comment_num;
    public String like_num;
    public String view_num;
    public String create_time;
    public TopicBean topic;
    public UserBean user;
    public String description;
    public String ad_id;
    public String link;
    public String visitor_like;
    public String title;
    public String ratio;  // "3:1"
    public String index;  // "1"
    public String banners; // 以逗号分隔
    /**
     * Holds com.jalritec.model.UserBean, while user above is the nested TalkBean.UserBean.
     */
    public List<com.jalritec.model.UserBean> likeUsers;
    public String btn; //button text
    public String location;
    public QuestionBean question;
    /**
     * These plain floats default to 0 when unset and are parceled after all the string fields.
     */
    public float lat;
    public float lon;
    public String tag; //location + ":"+tag
    public DynamicEventEntity event;

    /**
     * Returns null, not an empty array, when imgs is null or empty; split drops trailing empty
     * entries, so "a.jpg,b.jpg," gives two items.
     */
    public String[] imgArray(){
        return !TextUtils.isEmpty(imgs) ? imgs.split(",") : null;
    }
    /**
     * Same comma split as imgArray, applied to banners.
     */
    public String[] bannerArray(){
        return !TextUtils.isEmpty(banners) ? banners.split(",") : null;
    }

    /**
     * Splits on every colon, so "Park:music" gives two parts, but a location that itself contains
     * a colon yields more; returns null when tag is empty.
     */
    public String[] tagArray(){
        return !TextUtils.isEmpty(tag) ? tag.split(":") : null;
    }

    /**
     * Topic summary that can be parceled or cloned; clone is the shallow Object copy, which here
     * shares only immutable strings.
     */
    public static class TopicBean implements Parcelable, Cloneable {
        public String id;
        public String name;
        public String icon;
        public String description;

        @Override
        public Object clone() throws CloneNotSupportedException {
            // This cannot throw because the class implements Cloneable; callers must cast the
            // result to TopicBean.
            return super.clone();
        }

        public TopicBean() {
        }

        /**
         * Reads the four strings in the order writeToParcel writes them.
         */
        protected TopicBean(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.icon = in.readString();
            this.description = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.icon);
            dest.writeString(this.description);
        }

        public static final Parcelable.Creator<TopicBean> CREATOR = new Parcelable.Creator<TopicBean>() {
            @Override
            public TopicBean createFromParcel(Parcel source) {
                return new TopicBean(source);
            }

            @Override
            public TopicBean[] newArray(int size) {
                return new TopicBean[size];
            }
        };
    }

    /**
     * Author profile shown with a talk; teacher and friendship are nested parcelables written with
     * writeParcelable, so each carries its class name and may be null.
     */
    public static class UserBean implements Parcelable {
        public String nickname;
        public String gender;
        public String portrait;
        public String birthday;
        public com.jalritec.model.UserBean.Teacher teacher; //if user is teacher
        public PersonalInfoActivity.Friendship friendship;
        /**
         * medals is neither written to nor read from the parcel, so a rebuilt copy has it null.
         */
        public List<MedalEntity> medals; // Medal tags, optional

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.portrait);
            dest.writeString(this.birthday);
            dest.writeParcelable(this.teacher, flags);
            dest.writeParcelable(this.friendship, flags);
        }

        public UserBean() {
        }

        /**
         * Field order must track writeToParcel exactly: strings first, then teacher, then
         * friendship.
         */
        protected UserBean(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readString();
            this.portrait = in.readString();
            this.birthday = in.readString();
            this.teacher = in.readParcelable(com.jalritec.model.UserBean.Teacher.class.getClassLoader());
            this.friendship = in.readParcelable(com.jalritec.model.UserBean.Teacher.class.getClassLoader());
        }

        public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
            @Override
            public UserBean createFromParcel(Parcel source) {
                return new UserBean(source);
            }

            @Override
            public UserBean[] newArray(int size) {
                return new UserBean[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the listed fields travel: likeUsers, question and event are never written, so a copy
     * made by CREATOR has them null, while topic and user go through their own CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.topic_id);
        dest.writeString(this.user_id);
        dest.writeString(this.visitor);
        dest.writeString(this.content);
        dest.writeString(this.imgs);
        dest.writeString(this.img_w);
        dest.writeString(this.img_h);
        dest.writeString(this.comment_num);
        dest.writeString(this.like_num);
        dest.writeString(this.view_num);
        dest.writeString(this.create_time);
        // The nested beans are written with their class name, which is why the reader supplies the
        // TopicBean and UserBean class loaders.
        dest.writeParcelable(this.topic, flags);
        dest.writeParcelable(this.user, flags);
        // From here the order departs from the declarations (visitor_like, link, ad_id, index,
        // title, and so on); the constructor reads the same sequence, so change both together.
        dest.writeString(this.visitor_like);
        dest.writeString(this.link);
        dest.writeString(this.ad_id);
        dest.writeString(this.index);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.banners);
        dest.writeString(this.ratio);
        dest.writeString(this.btn);
        dest.writeString(this.tag);
        dest.writeString(this.location);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lon);
    }

    public TalkBean() {
    }

    /**
     * Mirrors writeToParcel field for field; reading one value out of place misreads every value
     * after it.
     */
    protected TalkBean(Parcel in) {
        this.id = in.readString();
        this.topic_id = in.readString();
        this.user_id = in.readString();
        this.visitor = in.readString();
        this.content = in.readString();
        this.imgs = in.readString();
        this.img_w = in.readString();
        this.img_h = in.readString();
        this.comment_num = in.readString();
        this.like_num = in.readString();
        this.view_num = in.readString();
        this.create_time = in.readString();
        this.topic = in.readParcelable(TopicBean.class.getClassLoader());
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.visitor_like = in.readString();
        this.link = in.readString();
        this.ad_id = in.readString();
        this.index = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.banners = in.readString();
        this.ratio = in.readString();
        this.btn = in.readString();
        this.tag = in.readString();
        this.location = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
    }

    /**
     * The creator the framework uses to rebuild TalkBean instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TalkBean> CREATOR = new Parcelable.Creator<TalkBean>() {
        @Override
        public TalkBean createFromParcel(Parcel source) {
            return new TalkBean(source);
        }

        @Override
        public TalkBean[] newArray(int size) {
            return new TalkBean[size];
        }
    };
}
