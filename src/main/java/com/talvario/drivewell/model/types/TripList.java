/*
 * Trips linked to one tag MAC address; Gson reads and writes trips under the JSON key "trips", and
 * tagMacAddress under its field name.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripList {
    @SerializedName("trips")
    public final List<ProcessedTripSummary> trips;
    public final String tagMacAddress;

    public TripList(List<ProcessedTripSummary> trips, String tagMacAddress) {
        this.trips = trips;
        this.tagMacAddress = tagMacAddress;
    }
}
