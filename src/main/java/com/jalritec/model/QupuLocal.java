/*
 * Extends QupuBean with a download state and a progress value, and carries both through an Android
 * Parcel after the parent's fields.
 */
package com.jalritec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QupuLocal extends QupuBean{
	/**
	 * These are the codes for downloadState; a new instance starts at 0, so it reads as failed
	 * until a state is set.
	 */
	public static int DOWNLOADSTATE_FAILED = 0;
	public static int DOWNLOADSTATE_DOWNLOADED = 1;
	public static int DOWNLOADSTATE_DOWNLOADING = 2;
	
	public int getDownloadState() {
		return downloadState;
	}
	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}
	public float getProgress() {
		return progress;
	}
	public void setProgress(float progress) {
		this.progress = progress;
	}
	int downloadState; //0:下载失败 1:下载完成 2:下载中
	float progress; //下载进度

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent writes first and the Parcel constructor calls super(in) first, so both sides
		// keep one order: parent fields, then downloadState, then progress.
		super.writeToParcel(dest, flags);

		dest.writeInt(this.downloadState);
		dest.writeFloat(this.progress);
	}

	public QupuLocal() {
	}

	protected QupuLocal(Parcel in) {
		super(in);
		this.downloadState = in.readInt();
		this.progress = in.readFloat();
	}

	public static final Parcelable.Creator<QupuLocal> CREATOR = new Parcelable.Creator<QupuLocal>() {
		@Override
		public QupuLocal createFromParcel(Parcel source) {
			return new QupuLocal(source);
		}

		@Override
		public QupuLocal[] newArray(int size) {
			return new QupuLocal[size];
		}
	};
}
