/*
 * Mirrors the top level of a scored-drive JSON document. It holds drive metadata (processing
 * sequence, matched distance, star rating, time zone, start and end times) next to the waypoint
 * and event arrays that describe the route. Each instance also keeps a link to the MapDataReader
 * it belongs to.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Root object of the scored-results file. Only waypoints and events are used by getScoredDrive.
 */
class JsonMapData {
    // owning reader; transient so JSON mapping skips it
    final transient MapDataReader reader;
    public long processing_sequence;
    public float distance_mapmatched_km;
    public float star_rating;
    /**
     * The utc_offset key is parsed into a TimeZone through the registered TimeZone adapter.
     */
    public @SerializedName("utc_offset") TimeZone tz;
    public Date start_ts;
    public Date end_ts;
    /**
     * Either array is null when its key is absent, and getScoredDrive then fails and returns null.
     */
    public JsonWaypoint[] waypoints;
    public JsonEvent[] events;

    /**
     * Both arrays are stored by reference, not copied, so changes made through the caller's arrays
     * show here too.
     */
    public JsonMapData(MapDataReader reader, long processing_sequence, float distance_mapmatched_km, float star_rating, TimeZone tz, Date start_ts, Date end_ts, JsonWaypoint[] waypoints, JsonEvent[] events) {
        this.reader = reader;
        this.processing_sequence = processing_sequence;
        this.distance_mapmatched_km = distance_mapmatched_km;
        this.star_rating = star_rating;
        this.tz = tz;
        this.start_ts= start_ts;
        this.end_ts= end_ts;
        this.waypoints = waypoints;
        this.events = events;
    }

    @Override
    public String toString() {
        // The printed label reads ViewDriveData, not the class name, and both arrays are printed
        // in full through Arrays.toString, which gives "null" for a missing array.
        return "ViewDriveData [processing_sequence=" + processing_sequence + ", distance_mapmatched_km=" + distance_mapmatched_km + ", star_rating=" + star_rating + ", tz=" + tz + ", start_ts=" + start_ts + ","+
        " end_ts=" + end_ts + ", waypoints=" + Arrays.toString(waypoints) + ", events=" + Arrays.toString(events) + "]";
    }
}
