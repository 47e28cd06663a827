/*
 * Lets Android rebuild TennisPlayerProfile objects from a Parcel through its Parcel constructor
 * and creates typed arrays of the requested size.
 */
package de.quanerio.servespeed.common.objects;

import android.os.Parcel;
import android.os.Parcelable;

class TennisPlayerProfileCreator implements Parcelable.Creator<TennisPlayerProfile> {
	public TennisPlayerProfile createFromParcel(Parcel in) {
		return new TennisPlayerProfile(in);
	}

	public TennisPlayerProfile[] newArray(int size) {
		return new TennisPlayerProfile[size];
	}
}
