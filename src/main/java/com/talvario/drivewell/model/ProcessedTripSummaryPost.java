/*
 * Reads TripManager's last processed trip and publishes it on the shared event bus.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ProcessedTripSummary;

/**
 * posts the last processed trip, or an empty summary when there is none
 */
final class ProcessedTripSummaryPost implements Runnable
{
    final TripManager model;

    ProcessedTripSummaryPost( TripManager model )
    {
        this.model = model;
    }

    public final void run()
    {
        ProcessedTripSummary info;
        ProcessedTripSummary tripSummary = this.model.getLastProcessedTrip();
        // A new empty summary is posted in place of null, so subscribers still receive an event
        // when no trip has been processed yet.
        if ( tripSummary == null )
        {
            info = new ProcessedTripSummary();
        }
        else
        {
            info = tripSummary;
        }

        BusProvider.getBus().post( info );
    }
}
