/*
 * Holds a URL and a type string and parcels them behind a leading int version.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VASTFile implements Parcelable {
	public final String url;
	public final String type;
	protected int version = 0;

	public VASTFile(String url, String type) {
		this.url = url;
		this.type = type;
	}

	public VASTFile(Parcel source) {
		// Reads in the order writeToParcel writes: version, url, type.
		this.version = source.readInt();
		this.url = source.readString();
		this.type = source.readString();
	}

	@Override
	public int describeContents() {
		return this.version;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes a literal 0 instead of the field, so every parcelled copy reads back version 0,
		// which describeContents then returns.
		parcel.writeInt(0);
		parcel.writeString(url);
		parcel.writeString(type);
	}

	public static Creator<VASTFile> CREATOR = new Creator<VASTFile>() {

		public VASTFile createFromParcel(Parcel source) {
			return new VASTFile(source);
		}

		public VASTFile[] newArray(int size) {
			return new VASTFile[size];
		}

	};
}
