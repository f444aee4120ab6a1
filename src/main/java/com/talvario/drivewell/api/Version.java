/*
 * Holds a release version as four short numbers and passes it between Android components as a
 * Parcel. Each short is written as an int and cast back on reading, in the order major, minor,
 * beta, appId.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Version implements Parcelable{

	public short major;			// major version number of this release
	public short minor;			// minor version number of this release
	public short beta;			// beta version of this release
	public short appId;		// application id
	
	public Version(short major, short minor, short beta, short appId){
		this.major = major;
		this.minor = minor;
		this.beta = beta;
		this.appId = appId;
	}
	
	public Version(Version o){
		this.major = o.major;
		this.minor = o.minor;
		this.beta = o.beta;
		this.appId = o.appId;
	}

	@Override
	public String toString() {
		return "Version [major=" + major + ", minor=" + minor + ", beta=" + beta
				+ ", appid=" + appId + "]";
	}



	/**
	 * Parcel support.
	 */


	public static final Parcelable.Creator<Version> getCreator() {
		return CREATOR;
	}

	/**
	 * Android reads this CREATOR field to rebuild Version objects and arrays; getCreator returns
	 * this same instance.
	 */
	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		public Version createFromParcel(Parcel in) {
			return new Version(in);
		}

		public Version[] newArray(int size) {
			return new Version[size];
		}
	};


	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		// Each short widens to an int here, and the private Parcel constructor casts them back in
		// the same order, so a major of 3 round-trips as 3.
		out.writeInt(major);
		out.writeInt(minor);
		out.writeInt(beta);
		out.writeInt(appId);
	}

	private Version(Parcel in) {
		major = (short) in.readInt();
		minor = (short) in.readInt();
		beta = (short) in.readInt();
		appId = (short) in.readInt();
	}
	
}
