/*
 * Record of one driving event from a scored drive: its time, coordinates, measured value, speed,
 * severity flags and event type. The main constructor derives a harsh flag from the minor and
 * severe flags, and the copy constructor carries every field over unchanged. Getters only return
 * fields, so nothing in the class recomputes or changes a value after construction.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

public class MapEvent {
    public final Date ts;
    public final double lat;
    public final double lon;
    public final double value;
    public final double speedKmh;
    public final boolean isSevere;
    private boolean isMinor;
    public final MapEventType mEventType;
    private boolean isHarsh;

    public MapEvent(Date ts, double lat, double lon, double value, double speedKmh, boolean isSevere, boolean isMinor, MapEventType mEventType) {
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.value = value;
        this.speedKmh = speedKmh;
        this.isSevere = isSevere;
        this.isMinor=isMinor;
        // Harsh means neither minor nor severe. With minor=false and severe=false it is true; with
        // either flag true it is false. The non-short-circuit & gives the same result here as &&
        // would.
        this.isHarsh=!isMinor & !isSevere;
        this.mEventType=mEventType;
    }


    @Override
    public String toString() {
        // Leaves out the minor and harsh flags.
        return "MapEvent{" +
                "ts=" + ts +
                ", lat=" + lat +
                ", lon=" + lon +
                ", value=" + value +
                ", speedKmh=" + speedKmh +
                ", isSevere=" + isSevere +
                ", mEventType="+mEventType+
                '}';
    }

    /**
     * Copies every field, including the derived isHarsh, without recomputing. The copy shares the
     * same Date object as the source.
     */
    public MapEvent(MapEvent mapEvent) {
        this.ts = mapEvent.ts;
        this.lat = mapEvent.lat;
        this.lon = mapEvent.lon;
        this.value = mapEvent.value;
        this.speedKmh = mapEvent.speedKmh;
        this.isSevere = mapEvent.isSevere;
        this.isHarsh=mapEvent.isHarsh;
        this.isMinor=mapEvent.isMinor;
        this.mEventType=mapEvent.mEventType;
    }

    public final Date getTimestamp() {
        return ts;
    }

    public final double getLat() {
        return lat;
    }

    public final double getLon() {
        return lon;
    }

    public final double getValue() {
        return value;
    }

    public final double getSpeedKmh() {
        return speedKmh;
    }

    public final boolean isSevere() {
        return isSevere;
    }

    public final boolean isHarsh() {
        return isHarsh;
    }

    public final MapEventType getEventType() {
        return mEventType;
    }
}
