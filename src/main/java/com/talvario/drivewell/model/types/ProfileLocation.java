/*
 * Wraps one latitude/longitude point in an InitialLocation that links back to this object. It
 * reports the point sane unless both coordinates are exactly zero; for example, (0, 18.4) is sane.
 */
package com.talvario.drivewell.model.types;

public class ProfileLocation {
    final InitialLocation initialLocation;

    public ProfileLocation(float lat, float lon) {
        initialLocation = new InitialLocation(this, lat, lon);
    }

    @Override
    public String toString() {
        return "ProfileLocation{" +
                "initialLocation=" + initialLocation +
                '}';
    }

    public boolean isSane() {
        return initialLocation.isSane();
    }
}
