/*
 * Reward record holding its ids and coin amount as strings plus the nested user, passed between
 * Android components as a Parcel.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardBean implements Parcelable {
	public String id;
	public String user_id;
	public String to_user_id;
	public String music_id;
	/**
	 * Held as text; RewardsBean parses it to an int when totalling and skips values that fail to
	 * parse.
	 */
	public String coin;
	public UserBean user;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.user_id);
		dest.writeString(this.to_user_id);
		dest.writeString(this.music_id);
		dest.writeString(this.coin);
		// writeParcelable stores the class name ahead of the object, which is why the reader
		// passes UserBean's class loader; a null user comes back null.
		dest.writeParcelable(this.user, flags);
	}

	public RewardBean() {
	}

	/**
	 * Reads in exactly the write order; reordering either side shifts every later field.
	 */
	protected RewardBean(Parcel in) {
		this.id = in.readString();
		this.user_id = in.readString();
		this.to_user_id = in.readString();
		this.music_id = in.readString();
		this.coin = in.readString();
		this.user = in.readParcelable(UserBean.class.getClassLoader());
	}

	public static final Parcelable.Creator<RewardBean> CREATOR = new Parcelable.Creator<RewardBean>() {
		@Override
		public RewardBean createFromParcel(Parcel source) {
			return new RewardBean(source);
		}

		@Override
		public RewardBean[] newArray(int size) {
			return new RewardBean[size];
		}
	};
}
