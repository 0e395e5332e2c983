/*
 * A companion banner that adds width, height and click-through to the url and type its superclass
 * holds. It parcels these three after whatever super.writeToParcel writes.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A companion banner: its image (url, creative type), size and click-through.
 */
public class VASTCompanion extends VASTFile {
	/**
	 * 0 when the Companion gives no size or a non-numeric one.
	 */
	public final int width;
	public final int height;
	public final String clickThrough;

	public VASTCompanion(String url, String type, int width, int height, String clickThrough) {
		super(url, type);
		this.width = width;
		this.height = height;
		this.clickThrough = clickThrough;
	}

	public VASTCompanion(Parcel source) {
		// The superclass fields are read first, matching writeToParcel, which calls super first.
		// width, height and clickThrough then follow in that order.
		super(source);
		this.width = source.readInt();
		this.height = source.readInt();
		this.clickThrough = source.readString();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(width);
		parcel.writeInt(height);
		parcel.writeString(clickThrough);
	}

	public static final Parcelable.Creator<VASTCompanion> CREATOR = new Parcelable.Creator<VASTCompanion>() {
		public VASTCompanion createFromParcel(Parcel source) {
			return new VASTCompanion(source);
		}

		public VASTCompanion[] newArray(int size) {
			return new VASTCompanion[size];
		}
	};
}
