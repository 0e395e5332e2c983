/*
 * Holds everything parsed from one InLine ad and carries it across a Parcel. Fields are filled
 * either by VASTParser through the long constructor or by the Parcel constructor, which must read
 * in the exact order writeToParcel writes. Extensions are written as a count followed by each
 * entry and rebuilt into a map keyed by type. isVoice and isVideo classify the ad by its type
 * attribute, and toVASTInline filters a parsed ad list down to its inline ads.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrorio.vast.VASTExtension;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An InLine ad: what to play, what to show beside it and where to report.
 */
public class VASTInline extends VASTAd implements Parcelable {
	/**
	 * The Ad's type attribute as given, null when absent.
	 */
	public final String type;
	public final String adSystem;
	/**
	 * In ms; -1 when the VAST gives none.
	 */
	public final int duration;
	public final List<VASTMedia> medias;
	public final List<VASTCompanion> companions;
	public final List<VASTTrackingEvent> events;
	public final List<String> impressions;
	public final List<String> errors;
	public final VASTVideoClicks videoClicks;
	/**
	 * null when the ad has no skipoffset.
	 */
	public final VASTSkipOffset skipoffset;
	/**
	 * Extensions by their type, e.g. "linkTxt".
	 */
	public final Map<String, VASTExtension> extensions;
	/**
	 * The dialog's root step; null when the ad has no dialog.
	 */
	public final VASTDialogStep dialog;

	public VASTInline(String id, String type, String adSystem, int duration, List<VASTMedia> medias,
					  List<VASTCompanion> companions, List<VASTTrackingEvent> events, List<String> impressions,
					  List<String> errors, VASTVideoClicks videoClicks, VASTSkipOffset skipoffset,
					  Map<String, VASTExtension> extensions, VASTDialogStep dialog) {
		super(id);
		this.type = type;
		this.adSystem = adSystem;
		this.duration = duration;
		this.medias = medias;
		this.companions = companions;
		this.events = events;
		this.impressions = impressions;
		this.errors = errors;
		this.videoClicks = videoClicks;
		this.skipoffset = skipoffset;
		this.extensions = extensions;
		this.dialog = dialog;
	}

	public boolean isVoice() {
		// The constant is the receiver, so a null type gives false instead of throwing.
		return VASTValues.TYPE_VOICE_MOBILE.equalsIgnoreCase(type);
	}

	public boolean isVideo() {
		// A null type gives false without calling VASTValues.isVideo.
		return type != null && VASTValues.isVideo(type);
	}

	public boolean hasDialog() {
		return dialog != null;
	}

	/**
	 * A new list of the inline ads among the given ones.
	 */
	public static List<VASTInline> toVASTInline(List<VASTAd> ads) {
		// Input order is kept, and plain VASTAd entries such as Wrappers are dropped.
		List<VASTInline> inlines = new ArrayList<>();
		for (VASTAd ad : ads) {
			if (ad instanceof VASTInline) {
				inlines.add((VASTInline) ad);
			}
		}
		return inlines;
	}

	// PARCELABLE
	//---------------------------------------------------------------------
	public VASTInline(Parcel source) {
		// id comes first because the superclass constructor needs it, and writeToParcel writes it
		// first to match.
		super(source.readString());
		this.type = source.readString();
		this.adSystem = source.readString();
		this.duration = source.readInt();
		// createTypedArrayList with each class's CREATOR mirrors writeTypedList, which writes
		// elements without class names.
		this.medias = source.createTypedArrayList(VASTMedia.CREATOR);
		this.companions = source.createTypedArrayList(VASTCompanion.CREATOR);
		this.events = source.createTypedArrayList(VASTTrackingEvent.CREATOR);
		this.impressions = source.createStringArrayList();
		this.errors = source.createStringArrayList();
		this.videoClicks = source.readParcelable(VASTVideoClicks.class.getClassLoader());
		// A null written by writeParcelable reads back as null, so an absent skipoffset or dialog
		// stays null.
		this.skipoffset = source.readParcelable(VASTSkipOffset.class.getClassLoader());

		this.extensions = new LinkedHashMap<>();
		int nExtensions = source.readInt();
		for (int i = 0; i < nExtensions; i++) {
			VASTExtension extension = source.readParcelable(VASTExtension.class.getClassLoader());
			// Rebuilt by each extension's type. The parser's map already holds one entry per type,
			// so the keys come back the same.
			extensions.put(extension.type, extension);
		}

		this.dialog = source.readParcelable(VASTDialogStep.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(type);
		parcel.writeString(adSystem);
		parcel.writeInt(duration);
		parcel.writeTypedList(medias);
		parcel.writeTypedList(companions);
		parcel.writeTypedList(events);
		parcel.writeStringList(impressions);
		parcel.writeStringList(errors);
		parcel.writeParcelable(videoClicks, 0);
		parcel.writeParcelable(skipoffset, 0);

		// The count goes first so the reader knows how many entries follow. Entries go in the
		// map's iteration order.
		parcel.writeInt(extensions.size());
		for (VASTExtension extension : extensions.values()) {
			parcel.writeParcelable(extension, 0);
		}

		parcel.writeParcelable(dialog, 0);
	}

	public static final Parcelable.Creator<VASTInline> CREATOR = new Parcelable.Creator<VASTInline>() {
		@Override
		public VASTInline createFromParcel(Parcel source) {
			return new VASTInline(source);
		}

		@Override
		public VASTInline[] newArray(int size) {
			return new VASTInline[size];
		}
	};
}
