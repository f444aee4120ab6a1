/*
 * Holds the counts from one updateGeocodes pass: rows fully geocoded and rows visited. onHeartbeat
 * posts a trip list change only when geocodedCount is above zero.
 */
package com.talvario.drivewell.model;

final class GeocodeUpdateResult
{
    public final int geocodedCount;
    public final int processedCount;
    final GeocodeManager manager;
    
    public GeocodeUpdateResult(final GeocodeManager a_manager, final int a_geocodedCount, final int a_processedCount) {
        this.manager = a_manager;
        this.geocodedCount = a_geocodedCount;
        this.processedCount = a_processedCount;
    }
}
