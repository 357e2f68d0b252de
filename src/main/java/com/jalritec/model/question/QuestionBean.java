/*
 * Holds one question and its answer, passed around by Java serialization. serialVersionUID stays
 * fixed so that earlier serialized instances still load after compatible changes. A question links
 * an asker and a target through the inner user records and may carry an AnswerBean, the only
 * nested type that also supports Parcel and clone. The inner UserBean and TeacherBean belong to an
 * enclosing QuestionBean, so creating one needs an outer instance, and serializing one also writes
 * that outer question.
 */
package com.jalritec.model.question;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A Serializable question record. user and to_user use the nested UserBean declared below, whose
 * portrait and is_teacher are ints, not com.jalritec.model.UserBean.
 */
public class QuestionBean implements Serializable {
    private static final long serialVersionUID = 4493249286098798504L;
    public int id;

    public String title;

    public String imgs;

    public String reason;

    public String status;

    public int user_id;

    public int to_user_id;

    public int purchased;

    public float star;

    public String create_time;

    public String vip_discount;

    public long music_id;

    public double price;

    public String feedback;

    public UserBean user;

    public UserBean to_user;

    public String visitor_purchased;

    public String visitor;

    public long talk_id;

    public String vip_free;

    public String share_link;

    public AnswerBean answer;

    /** Hint for the question text box, sent with the teacher a question is asked to. */
    public String placeholder;

    /** HTML tips shown on the ask page, sent with the teacher a question is asked to. */
    public String tips;

    /**
     * AnswerBean is static, so it can be created and parceled on its own. Its public clone is
     * shallow, which still gives an independent copy because every field is an int or a String.
     */
    public static class AnswerBean implements Parcelable, Cloneable, Serializable {

        public int id;

        public String duration;

        public String v_normal;

        public String img_url;

        public String a_normal;

        public String create_time;

        public String v_m3u8;

        public int height;

        public int width;

        public String imgs;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Ints go first (id, width, height), then strings in a fixed order that differs from
         * declaration order. The Parcel constructor must read this exact sequence.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.duration);
            dest.writeString(this.v_normal);
            dest.writeString(this.a_normal);
            dest.writeString(this.img_url);
            dest.writeString(this.imgs);
            dest.writeString(this.v_m3u8);
            dest.writeString(this.create_time);
        }

        public AnswerBean() {
        }

        protected AnswerBean(Parcel in) {
            this.id = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
            this.duration = in.readString();
            this.v_normal = in.readString();
            this.a_normal = in.readString();
            this.img_url = in.readString();
            this.imgs = in.readString();
            this.v_m3u8 = in.readString();
            this.create_time = in.readString();
        }

        /**
         * Android requires this CREATOR to rebuild AnswerBean instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<AnswerBean> CREATOR = new Parcelable.Creator<AnswerBean>() {
            @Override
            public AnswerBean createFromParcel(Parcel source) {
                return new AnswerBean(source);
            }

            @Override
            public AnswerBean[] newArray(int size) {
                return new AnswerBean[size];
            }
        };
    }

    /**
     * As a non-static inner class, each instance keeps a hidden reference to its QuestionBean, so
     * serializing a user also writes the whole question. Code outside this class must create one
     * with question.new UserBean().
     */
    public class UserBean implements Serializable {

        public int id;

        /**
         * nickname starts as an empty string and portrait as 0, so instances built without those
         * values hold these defaults.
         */
        public String nickname = "";

        public int portrait = 0;

        public int is_teacher;

        public TeacherBean teacher;
    }

    /**
     * This is also a non-static inner class. Its prices and star are floats, unlike the string
     * fields of com.jalritec.model.UserBean.Teacher.
     */
    public class TeacherBean implements Serializable {

        public int user_id;

        public String nickname;

        public String teach_tags;

        public String phone;

        public int gender;

        public String birthday;

        public String school;

        public int portrait;

        public String service;

        public String q_enable;

        public String description;

        public float price_min;

        public float price_max;

        public int q_purchased;

        public float star;

        public int purchased;
    }
}
