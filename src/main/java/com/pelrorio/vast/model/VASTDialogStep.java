/*
 * Models one node of a dialog tree holding an id, values, a response URL and transitions to child
 * steps. Steps are found by action via getTransition or by id via the recursive getDialogStep.
 * They are parcelled field by field in the same order they are read back.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class VASTDialogStep implements Parcelable {
	public final String id;
	public final VASTValues values;
	public final List<VASTDialogTransition> transitions;
	public final String responseUrl;

	public VASTDialogStep(String id, VASTValues values, List<VASTDialogTransition> transitions, String responseUrl) {
		this.id = id;
		this.values = values;
		this.transitions = transitions;
		this.responseUrl = responseUrl;
	}

	public VASTDialogStep(Parcel source) {
		this.id = source.readString();
		this.values = source.readParcelable(VASTValues.class.getClassLoader());
		this.transitions = VASTDialogTransition.readList(source);
		this.responseUrl = source.readString();
	}

	@Override
	public String toString() {
		// A null transition list counts as zero here, as it does in hasTransitions.
		int nTransitions = (transitions == null) ? 0 : transitions.size();
		return id + "; " + nTransitions + "; " + values.toString() + "; " + responseUrl;
	}

	public boolean hasTransitions() {
		return transitions != null && transitions.size() > 0;
	}

	/**
	 * Returns the first transition in list order whose action equals the argument ignoring case,
	 * or whose expressions contain it ignoring case; priority is not consulted.
	 */
	public VASTDialogTransition getTransition(String action) {
		if(!hasTransitions()) return null;

		for (VASTDialogTransition item : transitions)
			if (item.matchAction(action) || item.matchExpression(action))
				return item;

		return null;
	}

	/**
	 * Searches depth-first in pre-order, comparing ids ignoring case and skipping transitions
	 * without a step. If root a links first to b (whose child is c) and then to a second c,
	 * searching "C" returns the c under b.
	 */
	public static VASTDialogStep getDialogStep(VASTDialogStep itemStep, String idStep) {
		if (itemStep.id.equalsIgnoreCase(idStep))
			return itemStep;

		if (!itemStep.hasTransitions())
			return null;

		for (VASTDialogTransition item : itemStep.transitions) {
			if (item.step == null)
				continue;

			VASTDialogStep dialogStep = getDialogStep(item.step, idStep);
			if (dialogStep != null)
				return dialogStep;
		}

		return null;
	}

	// Parcelable
	//---------------------------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order here must match the Parcel constructor: id, values, transitions, responseUrl.
		parcel.writeString(id);
		parcel.writeParcelable(values, 0);
		VASTDialogTransition.writeList(parcel, transitions);
		parcel.writeString(responseUrl);
	}

	public static final Creator<VASTDialogStep> CREATOR = new Creator<VASTDialogStep>() {
		@Override
		public VASTDialogStep createFromParcel(Parcel source) {
			return new VASTDialogStep(source);
		}

		@Override
		public VASTDialogStep[] newArray(int size) {
			return new VASTDialogStep[size];
		}
	};
}
