package com.talvario.drivewell.model.types;

/**
 * The smallest latitude/longitude rectangle that holds every point of a trip.
 */
public class BoundingBox {
    public final float minLat;
    public final float minLon;
    public final float maxLat;
    public final float maxLon;

    public BoundingBox(float minLat, float minLon, float maxLat, float maxLon) {
        this.minLat = minLat;
        this.minLon = minLon;
        this.maxLat = maxLat;
        this.maxLon = maxLon;
    }

    @Override
    public String toString() {
        return "BoundingBox{" +
                "minLat=" + minLat +
                ", minLon=" + minLon +
                ", maxLat=" + maxLat +
                ", maxLon=" + maxLon +
                '}';
    }
}
