/*
 * Keeps the last trip summary list and its timestamp for DwServiceManager, so that a repeated
 * update can be dropped. filterChanged returns null when an update has the same timestamp as the
 * stored one and its trips are equal one by one in the same order. Any other update replaces the
 * stored pair and is returned as it was given.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.api.TripSummary;

import java.util.Iterator;
import java.util.List;

/**
 * filters out identical trip list updates
 */
final class TripSummaryCache
{
    final DwServiceManager model;
    List                   tripSummaries;
    long                   lastTimestamp;

    TripSummaryCache( DwServiceManager model )
    {
        this.model = model;
        // -1 marks that nothing has been stored yet. With tripSummaries still null, sameTrips is
        // false, so the first call always returns its list and stores it.
        this.lastTimestamp = -1L;
    }

    final List filterChanged( List changedList, long timestamp )
    {
        List result   = changedList;
        boolean isEqual = this.lastTimestamp == timestamp && this.sameTrips( this.tripSummaries, changedList );
        if ( isEqual )
        {
            result = null;
        }
        else
        {
            this.tripSummaries = changedList;
            this.lastTimestamp = timestamp;
        }
        return result;
    }

    private boolean sameTrips( List oldList, List newList )
    {
        boolean result;
        // A null list on either side counts as different, so the update replaces the stored pair.
        // Lists of different sizes also differ at once, and the iterators are only walked when the
        // sizes match.
        if ( oldList != null && newList != null )
        {
            if ( oldList.size() == newList.size() )
            {
                result = true;
                Iterator oldIter = oldList.iterator();
                Iterator newIter = newList.iterator();
                while ( oldIter.hasNext() )
                {
                    TripSummary oldSummary = ( TripSummary ) oldIter.next();
                    TripSummary newSummary      = ( TripSummary ) newIter.next();
                    if ( !oldSummary.equals(newSummary) )
                    {
                        result = false;
                        break;
                    }
                }
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }
}
