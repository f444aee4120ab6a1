/*
 * Loads the trip summaries that match one tag filter from TripManager, one row at a time. It then
 * posts them on the bus as a TripList that carries the same filter, so subscribers can tell which
 * filter a list belongs to.
 */
package com.talvario.drivewell.model;

import android.database.Cursor;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripList;

import java.util.ArrayList;
import java.util.List;

final class TripListLoader implements Runnable
{
    final TripManager model;

    String                  tripFilter;

    TripListLoader( TripManager model, String tripFilter )
    {
        this.model = model;
        this.tripFilter = tripFilter;
    }

    public final void run()
    {
        List<ProcessedTripSummary> tripSummaries       = new ArrayList<>();
        Cursor                   cursor = null;
        try
        {
            cursor = this.model.queryTripsByTag( this.tripFilter );
            for ( ; cursor.moveToNext(); )
            {
                ProcessedTripSummary ts = this.model.readTripSummary(cursor);
                tripSummaries.add(ts);
            }
        }
        finally
        {
            // The cursor is closed even if a query or a row read throws. In that case the
            // exception propagates and no TripList is posted.
            if ( cursor != null )
            {
                cursor.close();
            }
        }
        BusProvider.getBus().post( new TripList( tripSummaries, tripFilter ) );
    }
}
