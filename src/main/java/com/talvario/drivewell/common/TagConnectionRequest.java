/*
 * Snapshot of a tag's identity, firmware and hardware versions taken from a TagStatus at
 * construction, for the back-end; the TagStatus object itself rides along but Gson skips it as
 * transient.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.api.Version;

/**
 * tag connection info sent to the back-end
 */
public class TagConnectionRequest {
    final public String tagMacAddress;
    final public Version currentFirmwareVersion;
    final public Version hardwareVersion;
    // not mapped to JSON, just for plumbing helper info too
    transient final public TagStatus tagStatus;
    final public int tagConnectionNumber;

    @Override
    public String toString() {
        return "TagConnectionRequest [tagMacAddress=" + tagMacAddress + ", currentFirmwareVersion="
                + currentFirmwareVersion + ", hardwareVersion=" + hardwareVersion + "]";
    }

    /**
     * Reads every field from tagStatus, so a null argument throws NullPointerException; the
     * connection number is copied from countConnections.
     */
    public TagConnectionRequest(TagStatus tagStatus) {
        tagMacAddress = tagStatus.tagMacAddress;
        currentFirmwareVersion = tagStatus.getCurrentFirmwareVersion();
        hardwareVersion = tagStatus.getHardwareVersion();
        this.tagStatus = tagStatus;
        this.tagConnectionNumber = tagStatus.countConnections;
    }
}
