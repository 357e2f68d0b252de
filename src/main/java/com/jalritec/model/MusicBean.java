/*
 * Describes one music item with its counters, prices, media URLs, location, owner and related
 * staves, event and question, and supports both Android Parcel transfer and Java serialization.
 * writeToParcel and the Parcel constructor must handle the parceled fields in the same order, and
 * the nested User class follows the same pattern for the owner. Numeric counters start at 0 and
 * several strings start as empty strings rather than null.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalritec.model.question.QuestionBean;

import java.io.Serializable;
import java.util.List;

public class MusicBean implements Parcelable,Serializable {

	private static final long serialVersionUID = 8327516930564543225L;
    public int id = 0;
    public int user_id = 0;
    public int visitor = 0;
    public String title;
    public int audio = 0;
    public int video = 0;
    public int digital_audio = 0;
    public int img = 0;
    public String imgs;
    public int img_width = 0;
    public int img_height = 0;
    public int purchase_num = 0;
    public int comment_num = 0;
    public int like_num = 0;
    public int hot_num = 0;
    public int view_num = 0;
    public int play_num = 0;
    public int cover = 0;
    public int price = 0;
    public String price_rmb = "";
    public String tags = "";
    public String purchased;
    public String create_time = "";
    /**
     * visitor_like and stave_type are set to null explicitly, which is also the Java default.
     */
    public String visitor_like = null;
    public String stave_type = null;
    public String img_url;
    public String cover_url;
    public String v_normal;
    public String v_m3u8;
    public String a_normal;
    public String content_url;
    public String duration;
    public String vip_free;
    public String vip_discount;
    public String album_id;
    public User user;
    public String location;
    public float lat;
    public float lon;
    /**
     * Plain booleans, each parceled as a single byte.
     */
    public boolean share_auto;
    public boolean reward_auto;
    public String app_id;
    public List<StaveEntity> pus;
    public DynamicEventEntity event;
    public QuestionBean question;
    public String share_link;
    public List<UserBean> likeUsers;

    /**
     * Owner details nested in the music bean; it is Serializable too, since MusicBean's Java
     * serialization reaches it through the user field.
     */
    public static class User implements Parcelable, Serializable {
        public String nickname = "";
        public int gender = 0;
        public int portrait = 0;
        public String reward_coin = "";
        public String is_teacher = "";
        public TeacherBean teacher;
        public List<MedalEntity> medals;

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nickname, gender, portrait, reward_coin, is_teacher and teacher in that order;
         * medals is not part of the parcel, so a rebuilt User has it null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
            dest.writeInt(this.gender);
            dest.writeInt(this.portrait);
            dest.writeString(this.reward_coin);
            dest.writeString(this.is_teacher);
            dest.writeParcelable(this.teacher, flags);
        }

        public User() {
        }

        /**
         * Mirrors writeToParcel's order, and teacher comes back null when null was written.
         */
        protected User(Parcel in) {
            this.nickname = in.readString();
            this.gender = in.readInt();
            this.portrait = in.readInt();
            this.reward_coin = in.readString();
            this.is_teacher = in.readString();
            this.teacher = in.readParcelable(TeacherBean.class.getClassLoader());
        }
    }

    /**
     * Lets Android rebuild MusicBean instances and arrays from a Parcel.
     */
    public static final Creator<MusicBean> CREATOR = new Creator<MusicBean>() {
        @Override
        public MusicBean createFromParcel(Parcel in) {
            return new MusicBean(in);
        }

        @Override
        public MusicBean[] newArray(int size) {
            return new MusicBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel reads are positional, so this order must match the constructor exactly, including
     * v_m3u8 before v_normal and user between v_normal and purchased. content_url, vip_free,
     * vip_discount, pus, event, question and likeUsers are not written, so a rebuilt instance has
     * them null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeInt(this.visitor);
        dest.writeString(this.title);
        dest.writeInt(this.audio);
        dest.writeInt(this.video);
        dest.writeInt(this.digital_audio);
        dest.writeInt(this.img);
        dest.writeString(this.imgs);
        dest.writeInt(this.img_width);
        dest.writeInt(this.img_height);
        dest.writeInt(this.purchase_num);
        dest.writeInt(this.comment_num);
        dest.writeInt(this.like_num);
        dest.writeInt(this.hot_num);
        dest.writeInt(this.view_num);
        dest.writeInt(this.play_num);
        dest.writeInt(this.cover);
        dest.writeInt(this.price);
        dest.writeString(this.price_rmb);
        dest.writeString(this.tags);
        dest.writeString(this.create_time);
        dest.writeString(this.visitor_like);
        dest.writeString(this.stave_type);
        dest.writeString(this.img_url);
        dest.writeString(this.cover_url);
        dest.writeString(this.v_m3u8);
        dest.writeString(this.v_normal);
        dest.writeParcelable(this.user, flags);
        dest.writeString(purchased);
        dest.writeString(this.a_normal);
        dest.writeString(this.album_id);
        dest.writeString(app_id);
        dest.writeString(duration);
        dest.writeString(share_link);
        // Each boolean goes out as one byte, 1 for true and 0 for false, and the constructor
        // treats any nonzero byte as true.
        dest.writeByte(this.share_auto ? (byte) 1 : (byte) 0);
        dest.writeByte(reward_auto ? (byte) 1 : (byte) 0);
        dest.writeString(location);
        dest.writeFloat(lat);
        dest.writeFloat(lon);
    }

    /**
     * Keeps the field initializers: counters are 0, price_rmb, tags and create_time are empty, and
     * the rest are null or false.
     */
    public MusicBean() {
    }

    /**
     * Field initializers run first, then each read overwrites its field in write order; a string
     * written as null reads back as null and replaces any empty default.
     */
    protected MusicBean(Parcel in) {
        this.id = in.readInt();
        this.user_id = in.readInt();
        this.visitor = in.readInt();
        this.title = in.readString();
        this.audio = in.readInt();
        this.video = in.readInt();
        this.digital_audio = in.readInt();
        this.img = in.readInt();
        this.imgs = in.readString();
        this.img_width = in.readInt();
        this.img_height = in.readInt();
        this.purchase_num = in.readInt();
        this.comment_num = in.readInt();
        this.like_num = in.readInt();
        this.hot_num = in.readInt();
        this.view_num = in.readInt();
        this.play_num = in.readInt();
        this.cover = in.readInt();
        this.price = in.readInt();
        this.price_rmb = in.readString();
        this.tags = in.readString();
        this.create_time = in.readString();
        this.visitor_like = in.readString();
        this.stave_type = in.readString();
        this.img_url = in.readString();
        this.cover_url = in.readString();
        this.v_m3u8 = in.readString();
        this.v_normal = in.readString();
        // User's class loader lets readParcelable find User.CREATOR, and a null user written
        // earlier reads back as null.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.purchased = in.readString();
        this.a_normal = in.readString();
        this.album_id = in.readString();
        this.app_id = in.readString();
        this.duration = in.readString();
        this.share_link = in.readString();
        this.share_auto = in.readByte() != 0;
        this.reward_auto = in.readByte() != 0;
        this.location = in.readString();
        this.lat = in.readFloat();
        this.lon = in.readFloat();
    }
}
