/*
 * Holds one user's profile as strings, carries it between Android components through Parcel, and
 * answers VIP and relationship questions. writeToParcel and the Parcel constructor must keep the
 * same field order. The nested Teacher is carried along through writeParcelable. friendship,
 * share_link and medals are not written, so a copy rebuilt from a Parcel has them null. clone
 * copies the teacher, so edits to the copy's teacher do not reach the original. Friendship turns
 * its flag strings into small bit masks seen from the logged-in account, which it reads from
 * AccountInfoManager on each call.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.ServerTimeSync;

import java.util.List;

public class UserBean implements Parcelable , Cloneable {
    public String user_id;
    public String id;
    public String nickname;
    public String gender;
    public String tags;
    public String portrait;
    public String birthday;

    public String call_price;

    public String description;

    public String super_vip;

    public String vip_expire;

    public String quantity;

    public String checkin;

    public String is_teacher;

    public String album;

    public String city;

    public String follower_num;

    public String follow_num;

    public Friendship friendship;

    public Teacher teacher;

    public String followed;

    public String follow_commend;

    public String share_link;

    public List<MedalEntity> medals;

    /**
     * Object.clone gives a field-by-field copy, and only teacher is then replaced with its own
     * copy, so friendship and the medals list stay shared with the original. Because Teacher holds
     * only Strings, its shallow clone is enough to make it independent.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        UserBean bean = (UserBean)super.clone();
        // A null teacher is left null rather than cloned; after the shallow copy, teacher and
        // bean.teacher are the same reference, so either name works here.
        if (null != bean.teacher)
        {
            bean.teacher = (Teacher)teacher.clone();
        }

        return bean;
    }

    /**
     * Links user_id to to_user_id. Every getter parses user_id first, so a null or non-numeric
     * user_id throws NumberFormatException. A null flag the getter reads throws
     * NullPointerException. A flag counts as set only when it equals "1", ignoring case.
     */
    public static class Friendship implements Parcelable {

        /**
         * Bit 1 reads the follow flag of the side matching the branch and bit 2 the other side.
         * When user_id is the logged-in account, user_follow gives 1 and to_user_follow gives 2;
         * otherwise the roles swap. Example: user_id equal to the login id, user_follow "1" and
         * to_user_follow "1" gives 3. With a different user_id and only user_follow "1", it gives
         * 2. Blacklist flags do not change the value; getFollowStateWithBlack is the variant that
         * does.
         */
        public int getFollowState(){
            int state = 0;
            if (Integer.valueOf(user_id).intValue() == AccountInfoManager.sharedManager().loginUserId()) {
                state += (user_follow.equalsIgnoreCase("1") ? 1 : 0);
                state += (to_user_follow.equalsIgnoreCase("1") ? 2 : 0);
                if (user_blacklist.equalsIgnoreCase("1")) {
                }
            } else {
                state += (to_user_follow.equalsIgnoreCase("1") ? 1 : 0);
                state += (user_follow.equalsIgnoreCase("1") ? 2 : 0);
                if (to_user_blacklist.equalsIgnoreCase("1")) {
                }
            }
            return state;
        }
        /**
         * Uses the same bits as getFollowState, except bit 1 is dropped when the blacklist flag on
         * that same side is "1"; bit 2 is never affected. Example: user_id is the login id,
         * user_blacklist "1", user_follow "1", to_user_follow "1" gives 2 instead of 3.
         */
        public int getFollowStateWithBlack(){
            int state = 0;
            if (Integer.valueOf(user_id).intValue() == AccountInfoManager.sharedManager().loginUserId()) {
                state += (to_user_follow.equalsIgnoreCase("1") ? 2 : 0);
                if (user_blacklist.equalsIgnoreCase("1")) {
                }else{
                    state += (user_follow.equalsIgnoreCase("1") ? 1 : 0);
                }
            } else {
                state += (user_follow.equalsIgnoreCase("1") ? 2 : 0);
                if (to_user_blacklist.equalsIgnoreCase("1")) {
                }else{
                    state += (to_user_follow.equalsIgnoreCase("1") ? 1 : 0);
                }
            }
            return state;
        }
        /**
         * Applies getFollowState's orientation to the blacklist flags. With user_id as the login
         * id, user_blacklist gives 1 and to_user_blacklist gives 2, so both set gives 3.
         */
        public int getBlackState(){
            int black = 0;
            if (Integer.valueOf(user_id).intValue() == AccountInfoManager.sharedManager().loginUserId()) {
                black += (user_blacklist.equalsIgnoreCase("1") ? 1 : 0);
                black += (to_user_blacklist.equalsIgnoreCase("1") ? 2 : 0);
            } else {
                black += (to_user_blacklist.equalsIgnoreCase("1") ? 1 : 0);
                black += (user_blacklist.equalsIgnoreCase("1") ? 2 : 0);
            }
            return black;
        }

        /**
         * These fields are not public, so code outside com.jalritec.model reads them only through
         * the getters above.
         */
        String id;

        public String user_id;

        public String to_user_id;

        String user_follow;

        String to_user_follow;

        String user_blacklist;

        String to_user_blacklist;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor exactly, because Parcel strings are
         * read back by position.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.to_user_id);
            dest.writeString(this.user_follow);
            dest.writeString(this.to_user_follow);
            dest.writeString(this.user_blacklist);
            dest.writeString(this.to_user_blacklist);
        }

        public Friendship() {
        }

        protected Friendship(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.to_user_id = in.readString();
            this.user_follow = in.readString();
            this.to_user_follow = in.readString();
            this.user_blacklist = in.readString();
            this.to_user_blacklist = in.readString();
        }

        /**
         * Android looks up this static CREATOR field by name to rebuild Friendship objects from a
         * Parcel.
         */
        public static final Parcelable.Creator<Friendship> CREATOR = new Parcelable.Creator<Friendship>() {
            @Override
            public Friendship createFromParcel(Parcel source) {
                return new Friendship(source);
            }

            @Override
            public Friendship[] newArray(int size) {
                return new Friendship[size];
            }
        };
    }

    /**
     * All teacher fields are Strings, so the shallow Object.clone below yields a copy whose fields
     * can be reassigned without touching the original.
     */
    public static class Teacher implements Parcelable ,Cloneable {
        public String user_id;
        public String teach_tags;
        public String phone;
        public String address;
        public String school;
        public String q_enable;
        public String q_purchased;
        public String star;
        public String service;
        public String price_min;
        public String price_max;
        public String nickname;
        public String gender;
        public String birthday;
        public String portrait;
        public String description;
        public String price_commend;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes all 17 fields in declaration order, and the Parcel constructor reads them back in
         * the same order. Adding a field means adding it in both places at the same position.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.user_id);
            dest.writeString(this.teach_tags);
            dest.writeString(this.phone);
            dest.writeString(this.address);
            dest.writeString(this.school);
            dest.writeString(this.q_enable);
            dest.writeString(this.q_purchased);
            dest.writeString(this.star);
            dest.writeString(this.service);
            dest.writeString(this.price_min);
            dest.writeString(this.price_max);
            dest.writeString(this.nickname);
            dest.writeString(this.gender);
            dest.writeString(this.birthday);
            dest.writeString(this.portrait);
            dest.writeString(this.description);
            dest.writeString(this.price_commend);
        }

        public Teacher() {
        }

        protected Teacher(Parcel in) {
            this.user_id = in.readString();
            this.teach_tags = in.readString();
            this.phone = in.readString();
            this.address = in.readString();
            this.school = in.readString();
            this.q_enable = in.readString();
            this.q_purchased = in.readString();
            this.star = in.readString();
            this.service = in.readString();
            this.price_min = in.readString();
            this.price_max = in.readString();
            this.nickname = in.readString();
            this.gender = in.readString();
            this.birthday = in.readString();
            this.portrait = in.readString();
            this.description = in.readString();
            this.price_commend = in.readString();
        }

        public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
            @Override
            public Teacher createFromParcel(Parcel source) {
                return new Teacher(source);
            }

            @Override
            public Teacher[] newArray(int size) {
                return new Teacher[size];
            }
        };
    }

    /**
     * Only the text "1", with case ignored, counts. Calling equalsIgnoreCase on the literal makes
     * a null super_vip give false instead of throwing.
     */
    public boolean isSuperVip() {
        return "1".equalsIgnoreCase(super_vip);
    }

    /**
     * Returns true only when vip_expire is non-empty, even for a super VIP: an empty or null
     * vip_expire returns false before isSuperVip is checked. Otherwise a super VIP is always VIP.
     * Anyone else is VIP while vip_expire, read as a float, is greater than the server time, so it
     * must use the same unit as ServerTimeSync.currentServerTime. Example: super_vip "0",
     * vip_expire "2000" and server time 1500 gives true; server time 2500 gives false.
     */
    public boolean isVip() {
        boolean isVip = false;
        if (!TextUtils.isEmpty(vip_expire)) {
            float time = 0 + ServerTimeSync.currentServerTime();
            // Parsing happens before the super VIP check, so a non-numeric vip_expire throws
            // NumberFormatException even for a super VIP.
            float endTime = Float.parseFloat(vip_expire);
            Log.i("timestarp", "time:" + time);
            if (isSuperVip()) {
                isVip = true;
            } else if (endTime > time) {
                isVip = true;
            }
        }
        return isVip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes twenty strings and then teacher. The constructor below reads in exactly this order,
     * so a new field must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_id);
        dest.writeString(this.id);
        dest.writeString(this.nickname);
        dest.writeString(this.gender);
        dest.writeString(this.tags);
        dest.writeString(this.portrait);
        dest.writeString(this.birthday);
        dest.writeString(this.call_price);
        dest.writeString(this.description);
        dest.writeString(this.super_vip);
        dest.writeString(this.vip_expire);
        dest.writeString(this.quantity);
        dest.writeString(this.checkin);
        dest.writeString(this.is_teacher);
        dest.writeString(this.album);
        dest.writeString(this.city);
        dest.writeString(this.follower_num);
        dest.writeString(this.follow_num);
        dest.writeString(this.followed);
        dest.writeString(this.follow_commend);
        // writeParcelable records the class name ahead of the data and accepts a null teacher,
        // which reads back as null.
        dest.writeParcelable(this.teacher, flags);
    }

    public UserBean() {
    }

    protected UserBean(Parcel in) {
        this.user_id = in.readString();
        this.id = in.readString();
        this.nickname = in.readString();
        this.gender = in.readString();
        this.tags = in.readString();
        this.portrait = in.readString();
        this.birthday = in.readString();
        this.call_price = in.readString();
        this.description = in.readString();
        this.super_vip = in.readString();
        this.vip_expire = in.readString();
        this.quantity = in.readString();
        this.checkin = in.readString();
        this.is_teacher = in.readString();
        this.album = in.readString();
        this.city = in.readString();
        this.follower_num = in.readString();
        this.follow_num = in.readString();
        this.followed = in.readString();
        this.follow_commend = in.readString();
        // The Teacher class loader is passed so readParcelable can resolve the class name that
        // writeParcelable recorded.
        this.teacher = in.readParcelable(Teacher.class.getClassLoader());
    }

    /**
     * Android requires this static CREATOR to rebuild UserBean instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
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
