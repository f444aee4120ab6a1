/*
 * Accepts only names ending in .bz2 or .gz, so a directory listing yields just the compressed
 * drive files.
 */
package com.talvario.drivewell.service;

import java.io.File;
import java.io.FilenameFilter;

final class ArchivedFileFilter implements FilenameFilter {
    final VTrackUploader uploader;

    ArchivedFileFilter(VTrackUploader vTrackUploader) {
        this.uploader = vTrackUploader;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // Matching is case-sensitive, so a name ending in .GZ is rejected.
        return name.endsWith(".bz2") || name.endsWith(".gz");
    }
}
