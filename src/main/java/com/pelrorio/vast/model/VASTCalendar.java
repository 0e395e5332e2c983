/*
 * Holds a calendar entry's title, description, begin and end as plain strings and makes them
 * Parcelable. The Parcel constructor reads the four strings in exactly the order writeToParcel
 * writes them, so both must change together.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A calendar entry that a dialog can offer to add, with its begin and end as the VAST gives them.
 */
public class VASTCalendar implements Parcelable {
	public final String title;
	public final String description;
	public final String begin;
	public final String end;

	public VASTCalendar(String title, String description, String begin, String end) {
		this.title = title;
		this.description = description;
		this.begin = begin;
		this.end = end;
	}

	public VASTCalendar(Parcel source) {
		// Argument order matters: the reads must follow writeToParcel's order title, description,
		// begin, end.
		this(source.readString(), source.readString(), source.readString(), source.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(begin);
		parcel.writeString(end);
	}

	public static final Parcelable.Creator<VASTCalendar> CREATOR = new Parcelable.Creator<VASTCalendar>() {
		public VASTCalendar createFromParcel(Parcel source) {
			return new VASTCalendar(source);
		}

		public VASTCalendar[] newArray(int size) {
			return new VASTCalendar[size];
		}
	};
}
