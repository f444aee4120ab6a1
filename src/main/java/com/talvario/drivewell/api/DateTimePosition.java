/*
 * Value type for a timestamped latitude and longitude that can travel in a Parcel and be compared
 * by value. writeToParcel stores the time as epoch milliseconds followed by the two floats, and
 * the private Parcel constructor reads them back in the same order through CREATOR. equals and
 * hashCode use the float bit patterns and the Date, so two positions are equal only when all three
 * fields match.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class DateTimePosition implements Parcelable {
    public DateTimePosition(Date ts, float lat, float lon) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Copies the fields, but the Date object is shared with dtp, so mutating one ts changes both.
     */
    public DateTimePosition(DateTimePosition dtp) {
        this.ts = dtp.ts;
        this.lat = dtp.lat;
        this.lon = dtp.lon;
    }

    public Date ts;
    public float lat;
    public float lon;

    @Override
    public String toString() {
        return "DateTimePosition [ts=" + ts + ", lat=" + lat + ", lon=" + lon + "]";
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // ts must be non-null here, since getTime is called on it.
        parcel.writeLong(ts.getTime());
        parcel.writeFloat(lat);
        parcel.writeFloat(lon);
    }

    /**
     * Reads in exactly the order writeToParcel writes (long time, lat, lon); changing one side
     * without the other garbles the values.
     */
    private DateTimePosition(Parcel parcel) {
        ts = new Date(parcel.readLong());
        lat = parcel.readFloat();
        lon = parcel.readFloat();
    }

    public static final Parcelable.Creator<DateTimePosition> getCreator() {
        return CREATOR;
    }

    public static final Parcelable.Creator<DateTimePosition> CREATOR = new Parcelable
            .Creator<DateTimePosition>() {
        public DateTimePosition createFromParcel(Parcel in) {
            return new DateTimePosition(in);
        }

        public DateTimePosition[] newArray(int size) {
            return new DateTimePosition[size];
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(lat);
        result = prime * result + Float.floatToIntBits(lon);
        result = prime * result + ((ts == null) ? 0 : ts.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DateTimePosition other = (DateTimePosition) obj;
        // floatToIntBits makes NaN equal NaN and 0.0f differ from -0.0f, matching the bits
        // hashCode uses.
        if (Float.floatToIntBits(lat) != Float.floatToIntBits(other.lat))
            return false;
        if (Float.floatToIntBits(lon) != Float.floatToIntBits(other.lon))
            return false;
        if (ts == null) {
            if (other.ts != null)
                return false;
        } else if (!ts.equals(other.ts))
            return false;
        return true;
    }


}
