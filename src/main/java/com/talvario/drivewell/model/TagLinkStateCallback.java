/*
 * Handles the reply to a link state request for one tag, which VehicleTagsManager.onTagScanned
 * starts. The mac and trust flag are captured when the request is made. They are combined with the
 * link state in the reply and with the nickname and registration of any stored vehicle that has
 * that mac. The result is appended to the manager's scannedTags, and the whole collection is
 * posted on the bus. Failed replies are logged, and deauthorized, enqueued and skipped do nothing.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.ScannedTag;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.talvario.drivewell.model.types.Vehicle;
import com.talvario.drivewell.service.CLog;

/**
 * adds a scanned tag with its link state and posts the scanned tags
 */
final class TagLinkStateCallback implements Callback<TagsLinkStateResponse>
{
    final VehicleTagsManager manager;
    final String   tagMac;
    final boolean           scanFlag;

    TagLinkStateCallback( VehicleTagsManager model, String mac, boolean scanFlag )
    {
        this.manager = model;
        this.tagMac = mac;
        this.scanFlag = scanFlag;
    }

    public final void post(TagsLinkStateResponse tagsLinkStateResponse)
    {
        this.onTagLinkState(tagsLinkStateResponse);
    }

    private void onTagLinkState(TagsLinkStateResponse tagsLinkStateResponse)
    {
        // Only the first tag in the response is read, because the request was built from a single
        // mac.
        if (tagsLinkStateResponse.isSuccess)
        {
            Vehicle tag = this.manager.getVehicle(this.tagMac);
            ScannedTag scannedTag = new ScannedTag(
                    this.tagMac, this.scanFlag, tagsLinkStateResponse.tags.get(0).isLinked,
                    tag != null ? tag.nickname : null, tag != null ? tag.registration : null );
            // stopTagScan sets scannedTags to null, so a reply that arrives after the scan has
            // stopped is dropped without being posted.
            if ( this.manager.scannedTags != null )
            {
                this.manager.scannedTags.add( scannedTag );
                BusProvider.getBus().post(this.manager.scannedTags );
            }
        }
        else
        {
            CLog.w("VehicleTagsManager", "getTagsLinkState failed " + tagsLinkStateResponse );
        }
    }

    private void ignoreResponse(TagsLinkStateResponse tagsLinkStateResponse)
    {
    }

    public final void deauthorized( TagsLinkStateResponse tagsLinkStateResponse )
    {
        this.ignoreResponse(tagsLinkStateResponse);
    }

    public final void enqueued()
    {
    }

    public final void skipped()
    {
    }
}
