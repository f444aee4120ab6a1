/*
 * Holds one point of the driven route from the results JSON: position, time, average, maximum and
 * limit speeds, a phone-motion code, display codes and a prepended flag. It links back to its
 * MapDataReader, and its toString prints every field, using Arrays.toString for the display codes.
 */
package com.talvario.drivewell.model.types;

import java.util.Arrays;
import java.util.Date;

/**
 * Gson mapping target for one route point; primitives default to 0 or false when a key is missing.
 */
class JsonWaypoint {
    // owning reader; transient so JSON mapping skips it
    final transient MapDataReader reader;
    public float lat;
    public float lon;
    public Date ts;
    public double avg_moving_speed_kmh;
    public double max_speed_kmh;
    public double speed_limit_kmh;
    public int phone_motion;
    /**
     * The array is passed to MapWaypoint by reference, not copied.
     */
    public int[] display_code;
    /**
     * Marks a waypoint added ahead of the recorded route; see MapScoredTrip.PREPENDED_WAYPOINT.
     */
    public boolean prepended;

    /**
     * Every value is stored as given; display_code stays the caller's array.
     */
    public JsonWaypoint(MapDataReader reader, float lat, float lon, Date ts, double avg_moving_speed_kmh, double max_speed_kmh, double speed_limit_kmh, int phone_motion, int[] display_code, boolean prepended) {
        this.reader = reader;
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avg_moving_speed_kmh = avg_moving_speed_kmh;
        this.max_speed_kmh = max_speed_kmh;
        this.speed_limit_kmh = speed_limit_kmh;
        this.phone_motion = phone_motion;
        this.display_code = display_code;
        this.prepended = prepended;
    }

    @Override
    public String toString() {
        return "JsonWaypoint [lat=" + lat + ", lon=" + lon + ", ts=" + ts + ", avg_moving_speed_kmh=" + avg_moving_speed_kmh + ", max_speed_kmh=" + max_speed_kmh + ", speed_limit_kmh=" + speed_limit_kmh + ", phone_motion=" + phone_motion + ", display_code=" + Arrays.toString(display_code) + ", prepended=" + prepended + "]";
    }
}
