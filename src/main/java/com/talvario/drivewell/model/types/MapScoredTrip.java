package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * A finished drive with its events and timestamped waypoints.
 */
public class MapScoredTrip extends MapTrip {

    // a prepended waypoint has this displayCode
    public static final int PREPENDED_WAYPOINT=-1;

    /**
     * List of events generated for this Map Trip.
     */
    public final List<MapEvent> events;
    /**
     * List of waypoints for this Map Trip.
     */
    public final List<MapWaypoint> waypoints;

    public MapScoredTrip(BoundingBox boundingBox, List<MapEvent> events, List<MapWaypoint> waypoints) {
        super(boundingBox);
        this.events = events;
        this.waypoints = waypoints;
    }

}
