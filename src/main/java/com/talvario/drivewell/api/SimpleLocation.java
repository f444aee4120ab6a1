/*
 * Plain location value (latitude, longitude, altitude, timestamp, source) that can be parceled and
 * compared by distance. All fields are private with getters only; copies come from the copy
 * constructor, because clone always throws. writeToParcel and the private Parcel constructor must
 * use the same field order.
 */
package com.talvario.drivewell.api;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/** a small location class that's easy to construct / use without the whole Location class */
public class SimpleLocation implements Parcelable {
	private double latitude;
	private double longitude;
	private double altitude;
	private LocationSource source;
	private long timestamp;

	public SimpleLocation(long timestamp, double latitude, double longitude, double altitude, LocationSource source) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.source = source;
		this.timestamp = timestamp;
	}

	/**
	 * Copies all five fields; the source is an enum constant, so both objects share the same
	 * value.
	 */
	public SimpleLocation(SimpleLocation loc) {
		this.latitude = loc.latitude;
		this.longitude = loc.longitude;
		this.altitude = loc.altitude;
		this.source = loc.source;
		this.timestamp = loc.timestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public LocationSource getSource() {
		return source;
	}

	/**
	 * Fails when latitude, longitude and altitude are all exactly zero, when the timestamp is 0,
	 * or when the source is null. For example, (0, 0, 5) with timestamp 1000 and GPS passes, while
	 * (0, 0, 0) fails whatever the other fields hold.
	 */
	public boolean checkIntegrity() {
		return !(getLatitude() == 0d && getLongitude() == 0d && getAltitude() == 0d) &&
			getTimestamp() != 0L && getSource() != null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(altitude);
		dest.writeLong(timestamp);
		// The source is written last with writeParcelable, so a null source comes back as null.
		dest.writeParcelable(source, flags);
	}

	/**
	 * Reads in writeToParcel's order: three doubles, the long timestamp, then the source.
	 */
	private SimpleLocation(Parcel src) {
		latitude = src.readDouble();
		longitude = src.readDouble();
		altitude = src.readDouble();
		timestamp = src.readLong();
		source = src.readParcelable(LocationSource.class.getClassLoader());
	}

	public static final Parcelable.Creator<SimpleLocation> CREATOR = new Parcelable.Creator<SimpleLocation>() {
		@Override
		public SimpleLocation createFromParcel(Parcel source) {
			return new SimpleLocation(source);
		}

		@Override
		public SimpleLocation[] newArray(int size) {
			return new SimpleLocation[size];
		}
	};

	/** cloning is not supported; use the copy constructor */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Uses the platform's ellipsoid distance on latitude and longitude only; altitude is ignored
	 * and the result is in meters.
	 */
	public float distanceTo(SimpleLocation b) {
		float[] distance = new float[1];
		Location.distanceBetween(latitude, longitude, b.latitude, b.longitude, distance);
		return distance[0];
	}
}
