/*
 * Builds a stolen-vehicle alert for one tag: the constructor wraps a single Alert in a list, and
 * setLocation attaches a location to that first Alert. The list holds the one entry added by the
 * constructor, and every accessor reads index 0. Each Alert keeps at most one location, because
 * later calls replace rather than append, so the newest fix wins.
 */
package com.talvario.drivewell.common;

import android.location.Location;

import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.List;

public class SVRAlert {
    private static final String TAG = "SVRAlert";
    List<Alert> alerts = new ArrayList<>(); // may just be only 1

    public SVRAlert(long phoneTs, String tagMacAddress) {
        Alert alert = new Alert(phoneTs, tagMacAddress);
        alerts.add(alert);
    }

    /**
     * Drops a null location with a log line, so any location stored earlier is kept.
     */
    public void setLocation(Location location) {
        if (location == null) {
            CLog.i(TAG, "setLocation: ignoring null location");
            return;
        }
        alerts.get(0).setLocation(location);
    }

    @Override
    public String toString() {
        Alert entry = alerts.get(0);
        return "SVRAlert{" +
                "phoneTs=" + entry.phoneTs +
                ", tagMacAddress='" + entry.tagMacAddress + '\'' +
                ", locations=" + entry.locations +
                '}';
    }

    public String getAddress() {
        return alerts.get(0).tagMacAddress;
    }

    class Alert {
        final long phoneTs; // Unix timestamp (seconds) of when the alert was generated
        final String tagMacAddress; // tag id

        List<StolenVehicleLocation> locations;

        public Alert(long ts, String tagMacAddress) {
            // Callers pass milliseconds; integer division stores whole seconds, e.g. 1700000000999
            // becomes 1700000000.
            this.phoneTs = ts / 1000;
            this.tagMacAddress = tagMacAddress;
            this.locations = new ArrayList<>();
        }

        void setLocation(Location location) {
            StolenVehicleLocation loc = new StolenVehicleLocation(location);
            // The list starts empty, so the first call adds and every later call overwrites slot
            // 0.
            if (locations.size() == 1) {
                locations.set(0, loc);
            } else {
                locations.add(loc);
            }
        }
    }

    class StolenVehicleLocation {
        final long ts; // unix seconds
        final float lat;
        final float lon;
        final float acc;
        final float sp;

        /**
         * Converts like PanicLocation: milliseconds truncated to seconds and double coordinates
         * narrowed to float.
         */
        StolenVehicleLocation(Location from) {
            ts = from.getTime() / 1000;
            lat = (float) from.getLatitude();
            lon = (float) from.getLongitude();
            acc = from.getAccuracy();
            sp = from.getSpeed();
        }

        @Override
        public String toString() {
            return "StolenVehicleLocation{" +
                    "ts=" + ts +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    ", acc=" + acc +
                    ", sp=" + sp +
                    '}';
        }
    }
}
