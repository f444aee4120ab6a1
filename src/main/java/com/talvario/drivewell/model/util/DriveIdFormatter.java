package com.talvario.drivewell.model.util;

/**
 * Shortens a drive id for display on the diagnostics line of a trip row.
 */
public final class DriveIdFormatter {

    /**
     * Keeps the leading 8 characters, as the other ids shown to the user are shortened; null comes
     * back as null.
     */
    public static String format(String driveId) {
        return StringUtils2.truncate(driveId);
    }
}
