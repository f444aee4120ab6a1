/*
 * Records one panic alert raised against a tag: when the phone generated it, the tag's id, the
 * tag's connection number and the trip, plus a list of compact location samples. Callers build it
 * with the constructor and then feed Android Location objects through addLocations, which converts
 * each into a PanicLocation holding seconds and float coordinates. The integer constants are not
 * read anywhere in this class.
 */
package com.talvario.drivewell.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class PanicAlert {
    public static final int START = 0;
    public static final int END = 3;
    public static final int TEST_ACTIVATE = 2;
    public static final int SEND_OK = 1;
    public static final int SEND_ERROR = -1;

    final long phoneTs; // when the alert was generated
    final String tagMacAddress; // tag id
    final int tagConnectionNumber; // when alert was given, tag was at this connection#
    final int tripNumber; // trip associated with the alert

    List<PanicLocation> locations;

    public PanicAlert(long ts, String tagMacAddress, int tagConnectionNumber, int tripNumber) {
        this.phoneTs = ts;
        this.tagMacAddress = tagMacAddress;
        this.tagConnectionNumber = tagConnectionNumber;
        this.tripNumber = tripNumber;
    }

    /**
     * Creates the list on first use, so locations stays null, and toString shows null, until this
     * is called; later calls append and keep earlier samples. A null locs throws
     * NullPointerException.
     */
    public void addLocations(List<Location> locs) {
        if (locations == null)
            locations = new ArrayList<>();
        for (Location from : locs)
            locations.add(new PanicLocation(from));
    }

    @Override
    public String toString() {
        return "PanicAlert{" +
                "phoneTs=" + phoneTs +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tripNumber=" + tripNumber +
                ", locations=" + locations +
                '}';
    }

    class PanicLocation {
        final long ts; // unix seconds
        final float lat;
        final float lon;
        final float acc;
        final float sp;

        PanicLocation(Location from) {
            // Location time is in milliseconds; integer division truncates to whole seconds, e.g.
            // 1500999 ms becomes 1500.
            ts = from.getTime() / 1000;
            // Narrowing the degrees from double to float keeps only about seven significant
            // digits.
            lat = (float) from.getLatitude();
            lon = (float) from.getLongitude();
            acc = from.getAccuracy();
            sp = from.getSpeed();
        }

        @Override
        public String toString() {
            return "PanicLocation{" +
                    "ts=" + ts +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    ", sp=" + sp +
                    ", acc=" + acc +
                    '}';
        }
    }
}
