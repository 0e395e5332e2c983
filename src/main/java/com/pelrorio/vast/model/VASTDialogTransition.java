/*
 * Links a dialog step to a child step by an action name, a priority and an expressions string used
 * for substring matching. Each transition parcels a presence flag ahead of its optional child
 * step. The static writeList/readList pair parcels whole transition lists with a leading count.
 */
package com.pelrorio.vast.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VASTDialogTransition implements Parcelable {
	public final String action;
	public final Integer priority;
	public final VASTDialogStep step;
	public final String expressions;

	public VASTDialogTransition(String action, Integer priority, VASTDialogStep step, String expressions) {
		this.action = action;
		this.priority = priority;
		this.step = step;
		this.expressions = expressions;
	}

	public VASTDialogTransition(String action, VASTDialogStep step, String expressions) {
		// Defaults priority to 0.
		this(action, 0, step, expressions);
	}

	public boolean matchAction(String action) {
		return (this.action != null) && this.action.equalsIgnoreCase(action);
	}

	public boolean matchExpression(String action) {
		// Performs a case-insensitive substring test, so with expressions "yes,sure" the action
		// "SURE" matches.
		return (expressions != null) && expressions.toLowerCase().contains(action.toLowerCase());
	}

	@Override
	public String toString() {
		byte isStep = (step == null) ? (byte)0 : (byte)1;
		return action + "; " + priority + "; " + isStep + ";" + expressions;
	}

	// Parcelable
	//----------------------------------------------------------
	public VASTDialogTransition(Parcel source) {
		this.action = source.readString();
		this.priority = source.readInt();

		byte isStep = source.readByte();
		// The step is read only when the flag byte is positive, mirroring writeToParcel, which
		// writes the step only when it is non-null; without the flag the reader could not tell
		// whether a step follows.
		this.step = (isStep > 0) ? source.readParcelable(VASTDialogStep.class.getClassLoader()): null;

		this.expressions = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(action);
		parcel.writeInt(priority);

		byte isStep = (step == null) ? (byte) 0 : (byte) 1;
		parcel.writeByte(isStep);

		if(isStep > 0)
			parcel.writeParcelable(step, 0);

		parcel.writeString(expressions);
	}

	public static final Creator<VASTDialogTransition> CREATOR = new Creator<VASTDialogTransition>() {
		@Override
		public VASTDialogTransition createFromParcel(Parcel source) {
			return new VASTDialogTransition(source);
		}

		@Override
		public VASTDialogTransition[] newArray(int size) {
			return new VASTDialogTransition[size];
		}
	};

	public static List<VASTDialogTransition> readList(Parcel source) {
		int nValues = source.readInt();

		// A count of 0 yields null rather than an empty list, so an empty list and a null list
		// both come back as null.
		if(nValues == 0)
			return null;

		List<VASTDialogTransition> transitions = new ArrayList<>();
		for(int i = 0; i < nValues; i++) {
			VASTDialogTransition item = source.readParcelable(VASTDialogTransition.class.getClassLoader());
			transitions.add(item);
		}

		return transitions;
	}

	public static void writeList(Parcel parcel, List<VASTDialogTransition> transitions) {
		// The count goes first so readList knows how many parcelables follow; a null list is
		// written as 0.
		int nValues = (transitions != null) ? transitions.size(): 0;
		parcel.writeInt(nValues);

		if(nValues == 0)
			return;

		for (VASTDialogTransition item : transitions)
			parcel.writeParcelable(item, 0);
	}
}
