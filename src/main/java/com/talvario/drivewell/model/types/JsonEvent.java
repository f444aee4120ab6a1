/*
 * Holds one driving event from the results JSON: its type, time, position, measured value,
 * severity flags and speed. It keeps a link to the reader that made it, and its toString prints
 * every field on one line for logs.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * Gson mapping target for one event in the results file; field names must match the snake_case
 * keys.
 */
class JsonEvent {
    // owning reader; transient so JSON mapping skips it
    final transient MapDataReader reader;
    public int event_type;
    /**
     * A missing ts leaves this null, and getScoredDrive then drops the event.
     */
    public Date ts;
    public float lat;
    public float lon;
    public double value;
    public boolean severe;
    public boolean minor;
    public double speed_kmh;

    /**
     * The reader is only stored; every other argument is copied unchanged into the field that has
     * the same JSON name.
     */
    public JsonEvent(MapDataReader reader, int event_type, Date ts, float lat, float lon, double value, boolean severe, boolean minor, double speed_kmh) {
        this.reader = reader;
        this.event_type = event_type;
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.value = value;
        this.severe = severe;
        this.minor=minor;
        this.speed_kmh = speed_kmh;
    }

    @Override
    public String toString() {
        return "JsonEvent [event_type=" + event_type + ", ts=" + ts + ", lat=" + lat + ", lon=" + lon + ", value=" + value + ", severe=" + severe + ", minor=" + minor + ", speed_kmh=" + speed_kmh + "]";
    }
}
