/*
 * Distance unit choice: follow the locale, or force kilometres or miles.
 */
package com.talvario.drivewell.model.types;

public enum MilesKmPreference {
    LOCALE,
    KM,
    MILES
}
