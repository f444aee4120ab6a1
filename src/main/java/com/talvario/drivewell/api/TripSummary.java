/*
 * Carries one trip's summary (identifiers, start and end positions, map-matched distance, time
 * zone, state and an optional tag MAC) and passes it between Android components as a Parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * the Parcel stores no field names. For Gson, the JSON key utc_offset maps onto the tz field.
 * getDurationMillis derives elapsed time from the two position timestamps.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public class TripSummary implements Parcelable{

	public String driveId;
	public int processingSequence;
	public boolean hide;

	public DateTimePosition start;
	public DateTimePosition end;
	public float distanceMapmatchedKm;
	@SerializedName("utc_offset") 
	public TimeZone tz;
	public TripState tripState;
	public String tagMacAddress; // can be null
	
	public TripSummary() {
	}
	
	public TripSummary(String driveId,
					   int processingSequence,
					   boolean hide,
					   TimeZone tz,
					   DateTimePosition start,
					   DateTimePosition end,
					   float distanceMapmatchedKm,
					   TripState tripState,
					   String tagMacAddress) {
		this.driveId = driveId;
		this.processingSequence = processingSequence;
		this.hide = hide;
		this.tz = tz;
		this.start = start;
		this.end = end;
		this.distanceMapmatchedKm = distanceMapmatchedKm;
		this.tripState = tripState;
		this.tagMacAddress = tagMacAddress;
	}
	
	/**
	 * Shallow copy: the new object holds the same start, end, tz and tripState objects as the
	 * source rather than copies of them.
	 */
	public TripSummary( TripSummary o ) {
		this.driveId =	o.driveId;
		this.processingSequence =	o.processingSequence;
		this.hide =	o.hide;
		this.start = o.start;
		this.end = o.end;
		this.distanceMapmatchedKm =	o.distanceMapmatchedKm;
		this.tz = o.tz;
		this.tripState = o.tripState;
		this.tagMacAddress = o.tagMacAddress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Float.floatToIntBits hashes the exact bit pattern, matching the bit comparison in
		// equals, so 0.0f and -0.0f hash differently.
		result = prime * result + Float.floatToIntBits( distanceMapmatchedKm );
		result = prime * result + ( ( driveId == null ) ? 0 : driveId.hashCode() );
		result = prime * result + ( ( tripState == null ) ? 0 : tripState.hashCode() );
		result = prime * result + ( ( end == null ) ? 0 : end.hashCode() );
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ( hide ? 1231 : 1237 );
		result = prime * result + processingSequence;
		result = prime * result + ( ( start == null ) ? 0 : start.hashCode() );
		result = prime * result + ( ( tagMacAddress == null ) ? 0 : tagMacAddress.hashCode() );
		result = prime * result + ( ( tz == null ) ? 0 : tz.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		TripSummary other = ( TripSummary ) obj;
		if ( Float.floatToIntBits( distanceMapmatchedKm ) != Float.floatToIntBits( other.distanceMapmatchedKm ) ) return false;
		if ( driveId == null ) {
			if ( other.driveId != null ) return false;
		} else if ( !driveId.equals( other.driveId ) ) return false;
		if ( tripState != other.tripState ) return false;
		if ( end == null ) {
			if ( other.end != null ) return false;
		} else if ( !end.equals( other.end ) ) return false;
		if ( hide != other.hide ) return false;
		if ( processingSequence != other.processingSequence ) return false;
		if ( start == null ) {
			if ( other.start != null ) return false;
		} else if ( !start.equals( other.start ) ) return false;
		if ( tagMacAddress == null ) {
			if ( other.tagMacAddress != null ) return false;
		} else if ( !tagMacAddress.equals( other.tagMacAddress ) ) return false;
		return true;
	}

	/**
	 * Returns end minus start in milliseconds, or 0 when either timestamp is null; for example a
	 * start of 1,000 ms and an end of 61,000 ms gives 60,000.
	 */
	public long getDurationMillis(){
		if(start.ts != null && end.ts != null)
			return end.ts.getTime() - start.ts.getTime();
		else return 0;
	}

	@Override
	public String toString() {
		return "TripSummary [driveId=" + driveId + ", processingSequence=" + processingSequence + ", hide=" + hide + ", tz="
				+ tz.getID() + ", start=" + start + ", end=" + end + ", distanceMapmatchedKm=" + distanceMapmatchedKm
				+ ", tripState=" + tripState + ", tagMacAddress=" + tagMacAddress + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(driveId);
		dest.writeInt(processingSequence);
		// The boolean is written as 1 or 0, and the Parcel constructor treats only 1 as true.
		dest.writeInt(hide ? 1 : 0);
		dest.writeParcelable(start, flags);
		dest.writeParcelable(end, flags);
		dest.writeFloat(distanceMapmatchedKm);
		// Only the zone ID is written; the Parcel constructor rebuilds the zone from it with
		// TimeZone.getTimeZone, which yields GMT for an ID it does not recognise.
		dest.writeString(tz.getID());
		dest.writeParcelable(tripState, flags);
		dest.writeString(tagMacAddress);
	}

	/**
	 * Android uses this CREATOR to rebuild TripSummary objects and arrays from a Parcel.
	 */
	public static Parcelable.Creator<TripSummary> CREATOR
			= new Parcelable.Creator<TripSummary>() {
		public TripSummary createFromParcel(Parcel in) {
			return new TripSummary(in);
		}

		public TripSummary[] newArray(int size) {
			return new TripSummary[size];
		}
	};

	public TripSummary(Parcel in) {
		this.driveId = in.readString();
		this.processingSequence = in.readInt();
		this.hide = in.readInt() == 1;
		// Nested Parcelables need a class loader that can find their class, so it is taken here
		// from each expected type.
		this.start = in.readParcelable(DateTimePosition.class.getClassLoader());
		this.end = in.readParcelable(DateTimePosition.class.getClassLoader());
		this.distanceMapmatchedKm = in.readFloat();
		this.tz = TimeZone.getTimeZone(in.readString());
		this.tripState = in.readParcelable(TripState.class.getClassLoader());
		this.tagMacAddress = in.readString();
	}
}
