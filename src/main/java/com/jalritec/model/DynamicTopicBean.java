/*
 * Wraps one dynamic entry with its author, topic, data and event. It supports Parcelable, Java
 * serialization and a clone that also copies the nested user, topic and data. clone marks each
 * copy by setting isClone to "1".
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class DynamicTopicBean implements Parcelable,Serializable,Cloneable {

	private static final long serialVersionUID = -6964298647750096611L;

    public String id;
    public String origin;
    public String top_user;
    public String isTop;
    public UserBean user;
    public TalkBean.TopicBean topic;
    public DynamicDataBean data;
    public String isClone;
    public DynamicEventEntity event;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// After the shallow copy, user, topic and data are each cloned when non-null, so editing
		// them on the copy leaves the original alone, while event is still shared.
		DynamicTopicBean bean = (DynamicTopicBean) super.clone();
		if(bean.user != null)
			bean.user = (UserBean) bean.user.clone();
		if(bean.topic != null)
			bean.topic = (TalkBean.TopicBean) bean.topic.clone();
		if(bean.data != null)
			bean.data = (DynamicDataBean) bean.data.clone();
		// Only the copy is marked; the original keeps its isClone value, and the flag travels
		// through the parcel.
		bean.isClone = "1";
		return bean;
	}

	/**
	 * The result comes from top_user, not the isTop string field: it is true only when top_user
	 * equals "1" ignoring case, and false for null or empty.
	 */
	public boolean isTop() {
		return !TextUtils.isEmpty(top_user) ? top_user.equalsIgnoreCase("1"): false;
	}

	public static final Creator<DynamicTopicBean> CREATOR = new Creator<DynamicTopicBean>() {
        @Override
        public DynamicTopicBean createFromParcel(Parcel in) {
            return new DynamicTopicBean(in);
        }

        @Override
        public DynamicTopicBean[] newArray(int size) {
            return new DynamicTopicBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * top_user is written before origin, and the Parcel constructor follows this order; event is
     * not written, so a rebuilt instance has it null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.top_user);
        dest.writeString(this.origin);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.topic, flags);
        dest.writeParcelable(this.data, flags);
		dest.writeString(this.isClone);
		dest.writeString(this.isTop);
    }

    public DynamicTopicBean() {
    }

    protected DynamicTopicBean(Parcel in) {
        this.id = in.readString();
        this.top_user = in.readString();
        this.origin = in.readString();
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.topic = in.readParcelable(TalkBean.TopicBean.class.getClassLoader());
        this.data = in.readParcelable(DynamicDataBean.class.getClassLoader());
		this.isClone = in.readString();
		this.isTop = in.readString();
    }
}
