package com.talvario.drivewell.model.types;

/**
 * Represents a trip such as an unscored drive trip or a scored drive trip.
 */
public abstract class MapTrip {

    /**
     * Contains appropriate values to indicate the bounding box of the given trip.
     */
    public final BoundingBox boundingBox;

    /**
     * The box is never null when built by MapDataReader, but it is all zeros when no points were
     * read.
     */
    public MapTrip(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }


}
