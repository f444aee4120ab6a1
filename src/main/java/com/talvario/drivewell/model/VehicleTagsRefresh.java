/*
 * Builds the list of vehicle tags by merging the tags reported by DwServiceManager's service with
 * the locally stored vehicles, then posts it on the bus. Each reported tag keeps its connected
 * flag and takes the nickname of a stored vehicle with the same mac. Each stored vehicle that the
 * service did not report is added as not connected. When the service is missing or not ready, an
 * empty list is posted.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Vehicle;
import com.talvario.drivewell.model.types.VehicleTag;
import com.talvario.drivewell.model.types.VehicleTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class VehicleTagsRefresh implements Runnable
{
    final DwServiceManager model;

    VehicleTagsRefresh( DwServiceManager model )
    {
        this.model = model;
    }

    public final void run()
    {
        List vehicleTags = new ArrayList();
        Set connectedMacs = new HashSet();
        if ( this.model.service != null && this.model.ready )
        {
            List<TagSummary> tagSummaryList = this.model.service.getTagSummaryList();
            List<Vehicle> vehicles = this.model.callbacks.getVehiclesList();
            if ( tagSummaryList != null )
            {
                Iterator allVehiclesIter = tagSummaryList.iterator();
                while ( allVehiclesIter.hasNext() )
                {
                    TagSummary vehicle            = ( TagSummary ) allVehiclesIter.next();
                    String     vehicleNickname    = null;

                    // If several stored vehicles share the mac, the nickname of the last one wins;
                    // with no match, the nickname stays null.
                    if (vehicles != null)
                    {
                        for (Vehicle v : vehicles)
                        {
                            if (vehicle.mac.equals(v.tagMacAddress))
                            {
                                vehicleNickname = v.nickname;
                            }
                        }
                    }

                    // This set holds every mac the service reported, connected or not, so the
                    // second pass skips all of them.
                    connectedMacs.add(vehicle.mac);
                    vehicleTags.add(new VehicleTag(vehicle.isConnected, vehicleNickname, vehicle.mac));
                }
            }

            // For example, if the service reports A as connected and the stored vehicles are A
            // "Van" and B "Car", the result is A connected with "Van", then B not connected with
            // "Car".
            if (vehicles != null)
            {
                for (Vehicle v : vehicles)
                {
                    if (!connectedMacs.contains(v.tagMacAddress))
                    {
                        vehicleTags.add(new VehicleTag(false, v.nickname, v.tagMacAddress));
                    }
                }
            }
        }

        BusProvider.getBus().post(new VehicleTags(vehicleTags));
    }
}
