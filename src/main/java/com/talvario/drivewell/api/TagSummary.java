/*
 * Parcelable record of one tag, holding its MAC, connection flag, version info, battery, counters,
 * a position with its epoch, and a last-connection timestamp. Fields are public and mutable.
 * writeToParcel and the private Parcel constructor must list the twelve fields in the same order,
 * and CREATOR and getCreator hand out the same creator.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public class TagSummary implements Parcelable {
	public String mac; // presence is guaranteed

	// info below is only accurate when we are connected to that tag

	public boolean isConnected;

	/**
	 * Written with writeParcelable, so either version may be null and is restored as null.
	 */
	public Version hardwareVersion;
	public Version firmwareVersion;
	public int batteryLevel;
	public long lastConnectionTs;
	public int tripCount;
	public int phoneConnectionCount;

	public int tagConnectionCount;

	public double lat;
	public double lon;
	public long epoch;

	@Override
	public String toString() {
		return "TagSummary [mac=" + mac + ", isConnected=" + isConnected 
				+ ", hardwareVersion=" + hardwareVersion + ", firmwareVersion=" + firmwareVersion 
				+ ", batteryLevel=" + batteryLevel + ", lastConnectionTs=" + lastConnectionTs 
				+ ", tripCount=" + tripCount + ", phoneConnectionCount=" + phoneConnectionCount 
				+ ", tagConnectionCount=" + tagConnectionCount + ", lat="
				+ lat + ", lon=" + lon + ", epoch=" + epoch + "]";
	}

	/**
	 * Parameter order puts tagConnectionCount before phoneConnectionCount, the reverse of the
	 * field and parcel order, so callers must pass them positionally with care.
	 */
	public TagSummary(String mac, boolean isConnected,
			Version hardwareVersion, Version firmwareVersion, int batteryLevel,
			long lastConnectionTs, int tripCount, 
			int tagConnectionCount, int phoneConnectionCount, 
			double lat, double lon, long epoch) {
		this.mac = mac;
		this.isConnected = isConnected;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.batteryLevel = batteryLevel;
		this.lastConnectionTs = lastConnectionTs;
		this.tripCount = tripCount;
		this.tagConnectionCount = tagConnectionCount;
		this.phoneConnectionCount = phoneConnectionCount;
		this.lat = lat;
		this.lon = lon;
		this.epoch = epoch;
	}

	/**
	 * Every field other than mac keeps its Java default: false, null, zero or 0.0.
	 */
	public TagSummary(TagSummary ts_in) {
		// note: copies only the mac
		this.mac = ts_in.mac;
	}

	/**
	 * Returns the same static CREATOR.
	 */
	public final static Parcelable.Creator<TagSummary> getCreator() {
		return CREATOR;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mac);
		// The boolean is stored as an int, 1 or 0; the reader treats only 1 as true.
		dest.writeInt(isConnected ? 1 : 0);
		dest.writeParcelable(hardwareVersion, flags);
		dest.writeParcelable(firmwareVersion, flags);
		dest.writeInt(batteryLevel);
		dest.writeLong(lastConnectionTs);
		dest.writeInt(tripCount);
		// Phone count is written before tag count; the reader follows the same order.
		dest.writeInt(phoneConnectionCount);
		dest.writeInt(tagConnectionCount);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeLong(epoch);
	}

	/**
	 * Mirrors writeToParcel field by field; adding a field means changing both in step.
	 */
	private TagSummary(Parcel in) {
		mac = in.readString();
		isConnected = in.readInt() == 1;
		hardwareVersion = in.readParcelable(Version.class.getClassLoader());
		firmwareVersion = in.readParcelable(Version.class.getClassLoader());
		batteryLevel = in.readInt();
		lastConnectionTs = in.readLong();
		tripCount = in.readInt();
		phoneConnectionCount = in.readInt();
		tagConnectionCount = in.readInt();
		lat = in.readDouble();
		lon = in.readDouble();
		epoch = in.readLong();
	}

	public static final Parcelable.Creator<TagSummary> CREATOR = new Parcelable.Creator<TagSummary>() {
		@Override
		public TagSummary createFromParcel(Parcel in) {
			return new TagSummary(in);
		}

		@Override
		public TagSummary[] newArray(int size) {
			return new TagSummary[size];
		}
	};
}
