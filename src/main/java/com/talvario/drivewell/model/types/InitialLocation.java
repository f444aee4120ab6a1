package com.talvario.drivewell.model.types;

/**
 * Plain latitude and longitude pair with a reference back to its owning ProfileLocation; the
 * back-reference is transient, so Gson sends the flat {lat, lon}.
 */
class InitialLocation
{
    final transient ProfileLocation location;
    final float lat;
    final float lon;
    boolean isSane()
    {
        // A point where both values are exactly 0 is taken as unset, and any other pair passes.
        return lat != 0  || lon != 0;
    }
    public InitialLocation(ProfileLocation location, float lat, float lon) {
        this.location = location;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "InitialLocation{" +
                "lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
