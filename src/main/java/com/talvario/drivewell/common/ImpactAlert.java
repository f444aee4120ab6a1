/*
 * Describes one impact event: the tag's impact id, timing, magnitude and duration, optional phone
 * and tag acceleration samples, tag firmware and hardware versions, the connected tag's identity
 * and a list of positions. The measurement fields are final and are copied from another instance
 * by the constructor. The timestamp, tag identity and locations are filled in afterwards through
 * setTimestamp, setConnectedTag and setLocations. setLocations turns queued location samples, or
 * failing that the device's last known fix, into LatLonTs entries with times in seconds.
 */
package com.talvario.drivewell.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.LocationTuple;

import java.util.Arrays;
import java.util.Deque;

public class ImpactAlert {

    long ts;
    public double phoneTs;
    String tagMacAddress;
    long tripNumber;
    int tagConnectionNumber;
    public final short tagImpactId;
    public final short tagTimeDelta;
    public final float planarMagnitude;
    public final int durationMs;
    public final int logOffset;
    public final AccelData phoneAccelData;
    public final AccelData tagAccelData;
    public final Version tagFwVersion;
    public final Version tagHwVersion;



    /**
     * Null when setLocations found neither queued samples nor a last known fix.
     */
    LatLonTs[] locations;

    @Override
    public String toString() {
        return "ImpactDesc{" +
                "ts=" + ts +
                ", phoneTs=" + phoneTs +
                ", macAddress='" + tagMacAddress + '\'' +
                ", tripNumber=" + tripNumber +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tagImpactId=" + tagImpactId +
                ", tagTimeDelta=" + tagTimeDelta +
                ", planarMagnitude=" + planarMagnitude +
                ", durationMs=" + durationMs +
                ", logOffset=" + logOffset +
                ", tagFwVersion=" + tagFwVersion +
                ", tagHwVersion=" + tagHwVersion +
                ", phoneAccelData=" + (phoneAccelData!=null?phoneAccelData.toString():"null") +
            ", tagAccelData=" + (tagAccelData!=null?tagAccelData.toString():"null") +
                '}';
    }

    // one-level deep copy
    public ImpactAlert( ImpactAlert d, boolean deepCopy ) {
        // Scalar fields and the two Version references are copied directly, so both alerts share
        // the same Version objects.
        this.ts = d.ts;
        this.phoneTs = d.phoneTs;

        this.tagMacAddress = d.tagMacAddress;
        this.tripNumber = d.tripNumber;
        this.tagConnectionNumber = d.tagConnectionNumber;

        this.tagImpactId = d.tagImpactId;
        this.tagTimeDelta = d.tagTimeDelta;
        this.planarMagnitude = d.planarMagnitude;
        this.durationMs = d.durationMs;
        this.logOffset = d.logOffset;

        this.tagHwVersion = d.tagHwVersion;
        this.tagFwVersion = d.tagFwVersion;

        // The acceleration buffers are duplicated through the AccelData copy constructor only when
        // deepCopy is set; otherwise both stay null rather than being shared, so a light copy
        // carries no sample data.
        if ( deepCopy ) {
            if (d.phoneAccelData != null)
                this.phoneAccelData = new AccelData(d.phoneAccelData);
            else
                phoneAccelData = null;
            if (d.tagAccelData != null)
                this.tagAccelData = new AccelData(d.tagAccelData);
            else
                tagAccelData = null;
        } else {
            this.phoneAccelData = null;
            this.tagAccelData = null;
        }
    }

	
	public void setTimestamp( long ts ) {
		this.ts = ts;
	}
	
	public long getTimestamp() {
		return ts;
	}
	
	/**
	 * Records the tag connection the alert came from: the tag's MAC, trip count and connection
	 * count at the time of the call.
	 */
	public void setConnectedTag( TagStatus status ) {
		this.tagMacAddress = status.tagMacAddress;
		this.tripNumber = status.getTripCount();
		this.tagConnectionNumber = status.countConnections;
	}
	
	public String getMacAddress() {
		return tagMacAddress;
	}

    public void setLocations( Deque<LocationTuple> locations, Context context ) {
        // Each queued sample becomes one LatLonTs, in the deque's iteration order.
        if ( locations.size() > 0 ) {
            this.locations = new LatLonTs[locations.size()];
            int i = 0;
            for ( LocationTuple l: locations ) {
                this.locations[i++] = new LatLonTs( l.lat, l.lon, l.sp, l.acc, l.ts);
            }
        } else { // default to get the last known location
            // With no queued samples, falls back to the last GPS fix and then the last network
            // fix; getLastKnownLocation can return null for either.
            LocationManager mLocationManager = ( LocationManager ) context.getSystemService( Context.LOCATION_SERVICE );
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                this.locations = new LatLonTs[1];
                this.locations[0] = new LatLonTs( location.getLatitude(), location.getLongitude(),
                        location.getSpeed(), location.getAccuracy(), location.getTime());
            } else {
                this.locations = null;
            }
        }
    }


    /**
     * This is an inner (non-static) class, so each instance is tied to an enclosing ImpactAlert
     * and must be created through one.
     */
    public class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;  // speed
        public final float acc; // accuracy
        public final long ts;   // seconds

        public LatLonTs( double lat, double lon, float speed, float accuracy, long timestamp) {
            this.lat = lat;
            this.lon = lon;
            this.sp = speed;
            this.acc = accuracy;
            // Integer division truncates, so 5,999 ms becomes 5 seconds; setLocations passes
            // Location.getTime() unchanged, and that value is in milliseconds.
            this.ts = timestamp / 1000;
        }
    }

    /**
     * Holds acceleration samples that start at startTs at the given rate; data is an array of
     * rows, and the rows may differ in length.
     */
    public class AccelData {
        final long startTs;
        final int rate;
        final float[][] data;

        public AccelData( long startTs, int rate, float[][] data ) {
            this.startTs = startTs;
            this.rate = rate;
            this.data = data;
        }

        @Override
        public String toString() {
            return "AccelData{" +
                    "startTs=" + startTs +
                    ", rate=" + rate +
                    ", dataLength=" + ( data==null?-1:data.length ) +
                    '}';
        }

        // deep copy constructor
        AccelData( AccelData d ) {
            this.startTs = d.startTs;
            this.rate = d.rate;
            if ( d.data == null ) {
                data = null;
            } else {
                data = new float [d.data.length][];
                // Each row is copied with Arrays.copyOf, so the new instance shares no arrays with
                // the source.
                for ( int i = 0; i < d.data.length; ++i ) {
                    data[i] = Arrays.copyOf(d.data[i], d.data[i].length);
                }
            }
        }
    }
}
