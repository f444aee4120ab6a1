/*
 * An immutable snapshot of a tag's MAC address, connection count and trip count taken when it is
 * built. TagStatusManager uses it as the current tag, so later changes to the TagStatus do not
 * alter it.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.TagStatus;

final class TagStatusSummary {
    final TagStatusManager owner;

    final String tagMacAddress;
    final int connectionCount;
    final int tripCount;

    TagStatusSummary(TagStatusManager owner_, TagStatus tagStatus) {
        owner = owner_;
        tagMacAddress = tagStatus.tagMacAddress;
        connectionCount = tagStatus.getCountConnections();
        tripCount = tagStatus.getTripCount();
    }

    @Override
    public String toString() {
        // The labels tagConnectionNumber and tripNumber stand for the connectionCount and
        // tripCount fields.
        return "TagStatusSummary{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + connectionCount +
                ", tripNumber=" + tripCount +
                '}';
    }
}
