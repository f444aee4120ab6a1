/*
 * Carries the outcome of a geocode table lookup: whether a row matched, that row's id, and its
 * stored place names. A miss gives id -1 and a null result.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.GeocodeResult;

final class GeocodeLookupResult
{
    final boolean found;
    final long id;
    final GeocodeResult result;
    final GeocodeManager manager;
    
    public GeocodeLookupResult(final GeocodeManager a_manager, final boolean a_found, final long a_id, final GeocodeResult a_result) {
        this.manager = a_manager;
        this.found = a_found;
        this.id = a_id;
        this.result = a_result;
    }
}
