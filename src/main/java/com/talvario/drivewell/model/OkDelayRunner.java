/*
 * Runs a trip list fetch on TripManager with the OK delay and no completion callback.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Delay;

final class OkDelayRunner implements Runnable
{
    final TripManager model;

    OkDelayRunner( TripManager model )
    {
        this.model = model;
    }

    public final void run()
    {
        this.model.fetchTripList( Delay.OK, null );
    }
}
