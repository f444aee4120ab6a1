/*
 * Holds one immutable map waypoint: position, timestamp, speed figures in km/h, and the primary
 * and secondary line styles used to draw its segment. The constructor sets both line types once.
 * Explicit line classes take priority. Otherwise the primary type comes from the estimated flag or
 * from the scaled speeding check on the maximum speed, and the secondary type comes from the
 * distraction level.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;

/**
 * Simple POJO class representing the GPS Waypoints on the map
 */
public class MapWaypoint {
    public final String TAG = "MapWaypoint";

    public final double lat;
    public final double lon;
    public final Date ts;

    public final double avgSpeedKmh;
    public final double maxSpeedKmh;
    public final double speedLimitKmh;

    public final MapPrimaryLineType primaryLineType;
    public final MapSecondaryLineType secondaryLineType;

    /**
     * The distractionLevel, lineClasses and isEstimated arguments are not stored; they only decide
     * the two line types.
     */
    public MapWaypoint(double lat, double lon, Date ts, double avgSpeedKmh, double maxSpeedKmh, double speedLimitKmh, int distractionLevel, int[] lineClasses, boolean isEstimated) {
        this.lat = lat;
        this.lon = lon;
        this.ts = ts;

        this.avgSpeedKmh = avgSpeedKmh;
        this.maxSpeedKmh = maxSpeedKmh;
        this.speedLimitKmh = speedLimitKmh;

        // Use the line classes when they are present, otherwise derive the line types from speed and distraction
        if (lineClasses == null || lineClasses.length == 0) {
            if (isEstimated) {
                this.primaryLineType = MapPrimaryLineType.ESTIMATED;
            } else {
                // This path can only pick SPEEDING_LOW, because the medium and high levels come
                // solely from line classes; the check uses the maximum speed, not the average.
                this.primaryLineType = isSpeedingScaled(maxSpeedKmh, speedLimitKmh) ? MapPrimaryLineType.SPEEDING_LOW : MapPrimaryLineType.DEFAULT;
            }
            // Any positive distraction level marks the segment distracted, while zero or a
            // negative value leaves it DEFAULT.
            this.secondaryLineType = distractionLevel > 0 ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
        } else {
            // The first class picks the primary type: -1 is estimated, 1 to 3 are rising speeding
            // levels, and any other value is DEFAULT. The isEstimated flag is ignored here, and
            // the array needs at least two entries because index 1 is read next.
            switch (lineClasses[0]) {
                case -1:
                    this.primaryLineType = MapPrimaryLineType.ESTIMATED;
                    break;
                case 1:
                    this.primaryLineType = MapPrimaryLineType.SPEEDING_LOW;
                    break;
                case 2:
                    this.primaryLineType = MapPrimaryLineType.SPEEDING_MEDIUM;
                    break;
                case 3:
                    this.primaryLineType = MapPrimaryLineType.SPEEDING_HIGH;
                    break;
                default:
                    this.primaryLineType = MapPrimaryLineType.DEFAULT;
            }
            switch (lineClasses[1]) {
                case 1:
                    this.secondaryLineType = MapSecondaryLineType.DISTRACTED;
                    break;
                default:
                    this.secondaryLineType = MapSecondaryLineType.DEFAULT;
            }
        }
    }

    /**
     * Simple logic to determine if speeding needs to be highlighted.
     */
    protected boolean isSpeedingScaled(double speed, double posted) {
        // A zero or negative limit never counts. From 70 km/h up the margin is 15 percent (limit
        // 100 flags at 115 or more); from 30 to under 70 it is a flat 10 km/h (limit 50 flags at
        // 60 or more); below 30 nothing is flagged.
        if (posted <= 0)
            return false;
        if (posted >= 70) {
            return speed >= 1.15d * posted;
        } else if (posted >= 30) {
            return speed - posted >= 10d;
        }
        return false;
    }


    @Override
    public String toString() {
        return "MapWaypoint{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", ts=" + ts +
                ", avgSpeedKmh=" + avgSpeedKmh +
                ", maxSpeedKmh=" + maxSpeedKmh +
                ", speedLimitKmh=" + speedLimitKmh +
                ", primaryLineType=" + primaryLineType +
                ", secondaryLineType=" + secondaryLineType +
                '}';
    }
}
