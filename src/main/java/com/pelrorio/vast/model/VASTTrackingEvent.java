/*
 * One Tracking entry: event name, url and offset. It is parcelled as string, string, int, and the
 * Parcel constructor reads them back in that same order.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Tracking url for an event name; offset is in ms, -1 when the VAST gives none.
 */
public class VASTTrackingEvent implements Parcelable {
	public final String event;
	public final String url;
	/**
	 * Parsed by VASTParser.parseTime, so offset="00:00:02" becomes 2000. VASTDispatcher floors it
	 * to whole seconds when matching progress.
	 */
	public final int offset;

	public VASTTrackingEvent(String event, String url, int offset) {
		this.event = event;
		this.url = url;
		this.offset = offset;
	}

	public VASTTrackingEvent(Parcel source) {
		this(source.readString(), source.readString(), source.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(event);
		parcel.writeString(url);
		parcel.writeInt(offset);
	}

	public static final Parcelable.Creator<VASTTrackingEvent> CREATOR = new Parcelable.Creator<VASTTrackingEvent>() {
		public VASTTrackingEvent createFromParcel(Parcel source) {
			return new VASTTrackingEvent(source);
		}

		public VASTTrackingEvent[] newArray(int size) {
			return new VASTTrackingEvent[size];
		}
	};
}
