package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.SimpleLocation;

import java.util.List;

/**
 * A drive still in progress, built from the pending location file.
 */
public class MapUnscoredTrip extends MapTrip {

    /**
     * Contains the most recent locations for the trip that could be directly
     * dumped on the screen like a breadcrumb trail.
     */
    public final List<SimpleLocation> locations;

    public MapUnscoredTrip(BoundingBox boundingBox, List<SimpleLocation> locations) {
        super(boundingBox);
        this.locations = locations;
    }

}
