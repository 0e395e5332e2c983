/*
 * Holds a list of click-tracking strings and one click-through string, parcelled behind a leading
 * int version.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VASTVideoClicks implements Parcelable{
	public final List<String> clickTracking;
	public final String clickThrough;
	protected int version = 0;

	public VASTVideoClicks(List<String> clickTracking, String clickThrough) {
		this.clickTracking = clickTracking;
		this.clickThrough = clickThrough;
	}

	public VASTVideoClicks(Parcel source) {
		// Reads version, the tracking list and clickThrough in the order writeToParcel writes
		// them.
		this.version = source.readInt();

		// The reader always builds a fresh ArrayList and fills it with readList, so the list field
		// is never null on a parcelled copy.
		this.clickTracking = new ArrayList<String>();
		source.readList(this.clickTracking, String.class.getClassLoader());

		this.clickThrough = source.readString();
	}

	@Override
	public int describeContents() {
		return version;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes a literal 0 as the version, so describeContents on any parcelled copy returns 0.
		parcel.writeInt(0);
		parcel.writeList(clickTracking);
		parcel.writeString(clickThrough);
	}

	public static final Parcelable.Creator<VASTVideoClicks> CREATOR = new Parcelable.Creator<VASTVideoClicks>() {
		@Override
		public VASTVideoClicks createFromParcel(Parcel source) {
			return new VASTVideoClicks(source);
		}

		@Override
		public VASTVideoClicks[] newArray(int size) {
			return new VASTVideoClicks[size];
		}
	};
}
