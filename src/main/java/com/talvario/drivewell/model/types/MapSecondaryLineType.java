package com.talvario.drivewell.model.types;

public enum MapSecondaryLineType {

    /**
     * Overlay style drawn over the primary line.
     */
    DEFAULT(),
    DISTRACTED(); // Used in case a distracted event polyline data point is drawn

}
