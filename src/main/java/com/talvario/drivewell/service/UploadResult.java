/*
 * Holds the outcome of one upload pass: the names uploaded, whether files remain to send, and the
 * byte count. toString reports the number of uploaded names instead of listing them.
 */
package com.talvario.drivewell.service;

import java.util.List;

final class UploadResult {

    final UploadQueue owner;
    final List<String> uploadedFiles;
    final boolean havePendingUploads;
    final long byteCount;

    public UploadResult(UploadQueue owner, List uploadedFiles, boolean havePendingUploads, long byteCount) {
        this.owner = owner;
        this.uploadedFiles = uploadedFiles;
        this.havePendingUploads = havePendingUploads;
        this.byteCount = byteCount;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UploadResult [havePendingUploads=").append(havePendingUploads)
          .append(", uploadedCount=");
        // A null list is printed as "null" instead of a count.
        if (uploadedFiles != null) {
            sb.append(uploadedFiles.size());
        } else {
            sb.append("null");
        }
        sb.append(", byteCount=").append(byteCount).append("]");
        return sb.toString();
    }

}
