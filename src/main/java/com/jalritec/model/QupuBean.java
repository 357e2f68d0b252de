/*
 * Holds one score with its names, credits, page files and share link, and moves it between
 * components as a Parcelable rather than a Serializable. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, since a Parcel stores values by position. CREATOR
 * is the hook the platform uses to rebuild the object.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A score (qupu) as the server describes it: names and credits, the page files and a share link.
 */
public class QupuBean implements Parcelable {
	private int id;
	private String name;
	private String composition;
	private String lyrics;
	private String singer;
	private String origin;
	private String origin_url;
	private String pu_file_type;
	private String shareUrl;
	/**
	 * A null array is written as such by writeStringArray and read back as null by
	 * createStringArray.
	 */
	private String[] pu_files;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComposition() {
		return composition;
	}

	public void setComposition(String composition) {
		this.composition = composition;
	}

	public String getLyrics() {
		return lyrics;
	}

	public void setLyrics(String lyrics) {
		this.lyrics = lyrics;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * origin_url and pu_file_type have getters only, so a bean built through setters keeps them
	 * null, though a parcel round trip still copies them.
	 */
	public String getOrigin_url() {
		return origin_url;
	}

	public String getPu_file_type() {
		return pu_file_type;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String[] getPu_files() {
		return pu_files;
	}

	public void setPu_files(String[] pu_files) {
		this.pu_files = pu_files;
	}

	@Override
	public int describeContents() {
		// 0 because the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here is id, then eight strings, then the array; a new field must be added at the
		// same place in the constructor below.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.composition);
		dest.writeString(this.lyrics);
		dest.writeString(this.singer);
		dest.writeString(this.origin);
		dest.writeString(this.origin_url);
		dest.writeString(this.pu_file_type);
		dest.writeString(this.shareUrl);
		dest.writeStringArray(this.pu_files);
	}

	public QupuBean() {
	}

	protected QupuBean(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.composition = in.readString();
		this.lyrics = in.readString();
		this.singer = in.readString();
		this.origin = in.readString();
		this.origin_url = in.readString();
		this.pu_file_type = in.readString();
		this.shareUrl = in.readString();
		this.pu_files = in.createStringArray();
	}

	public static final Parcelable.Creator<QupuBean> CREATOR = new Parcelable.Creator<QupuBean>() {
		@Override
		public QupuBean createFromParcel(Parcel source) {
			return new QupuBean(source);
		}

		@Override
		public QupuBean[] newArray(int size) {
			return new QupuBean[size];
		}
	};
}
