package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorio.vast.VASTParser;

/**
 * When an ad may be skipped: a time in ms, or a percent of its duration.
 */
public class VASTSkipOffset implements Parcelable {
	public final int value;
	public final boolean percent;

	public VASTSkipOffset(int ms) {
		this(ms, false);
	}

	private VASTSkipOffset(int value, boolean percent) {
		this.value = value;
		this.percent = percent;
	}

	/**
	 * "HH:MM:SS(.mmm)" or "N%"; null for anything else.
	 */
	public static VASTSkipOffset parse(String text) {
		if (text == null) {
			return null;
		}

		text = text.trim();
		if (text.endsWith("%")) {
			try {
				// "50%" gives a percent of 50, and " 50 %" also works thanks to the inner trim.
				// "12.5%" gives null.
				return new VASTSkipOffset(Integer.parseInt(text.substring(0, text.length() - 1).trim()), true);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		int ms = VASTParser.parseTime(text);
		// Time text becomes ms. Anything parseTime rejects gives null rather than an offset of -1.
		return ms < 0 ? null : new VASTSkipOffset(ms);
	}

	/**
	 * Whether playback at position (ms) of duration (ms) has reached the offset.
	 */
	public static boolean eventHappened(VASTSkipOffset offset, int position, int duration) {
		// offset must not be null.
		if (offset.percent) {
			// long products avoid int overflow. For 50% of 10000 ms: 5000 * 100 >= 50 * 10000 is
			// true. A duration of 0 or less is never reached.
			return duration > 0 && (long) position * 100 >= (long) offset.value * duration;
		}
		return position >= offset.value;
	}

	public VASTSkipOffset(Parcel source) {
		// Arguments are evaluated left to right, so value is read before the flag, as they were
		// written.
		this(source.readInt(), source.readInt() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(value);
		parcel.writeInt(percent ? 1 : 0);
	}

	public static final Parcelable.Creator<VASTSkipOffset> CREATOR = new Parcelable.Creator<VASTSkipOffset>() {
		public VASTSkipOffset createFromParcel(Parcel source) {
			return new VASTSkipOffset(source);
		}

		public VASTSkipOffset[] newArray(int size) {
			return new VASTSkipOffset[size];
		}
	};
}
