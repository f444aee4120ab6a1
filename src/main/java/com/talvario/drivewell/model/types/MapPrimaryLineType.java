package com.talvario.drivewell.model.types;

public enum MapPrimaryLineType {

    /**
     * Speed band for the main route line.
     */
    DEFAULT(),
    SPEEDING_LOW(), // Lowest threshold
    SPEEDING_MEDIUM(), // Medium threshold
    SPEEDING_HIGH(), // Very high threshold
    ESTIMATED(); // Estimated speed data points

}
