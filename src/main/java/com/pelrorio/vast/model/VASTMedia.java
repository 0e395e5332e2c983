/*
 * A MediaFile's url and type, held by the superclass, plus width, height and bitrate. These three
 * are parcelled after the superclass fields, in that order.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MediaFile; width and height are 0 when the VAST gives none.
 */
public class VASTMedia extends VASTFile {
	public final int width;
	public final int height;
	/**
	 * Like width and height, 0 when the attribute is missing or not numeric.
	 */
	public final int bitrate;

	public VASTMedia(String url, String type, int width, int height, int bitrate) {
		super(url, type);
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
	}

	public VASTMedia(Parcel source) {
		// Superclass fields first, matching writeToParcel.
		super(source);
		this.width = source.readInt();
		this.height = source.readInt();
		this.bitrate = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(width);
		parcel.writeInt(height);
		parcel.writeInt(bitrate);
	}

	public static final Parcelable.Creator<VASTMedia> CREATOR = new Parcelable.Creator<VASTMedia>() {
		public VASTMedia createFromParcel(Parcel source) {
			return new VASTMedia(source);
		}

		public VASTMedia[] newArray(int size) {
			return new VASTMedia[size];
		}
	};
}
