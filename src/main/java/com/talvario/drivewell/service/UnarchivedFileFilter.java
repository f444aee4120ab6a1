/*
 * Accepts every name not ending in .bz2 or .gz, the complement of ArchivedFileFilter, including
 * subdirectory names.
 */
package com.talvario.drivewell.service;

import java.io.File;
import java.io.FilenameFilter;

final class UnarchivedFileFilter implements FilenameFilter {
    final VTrackUploader uploader;

    UnarchivedFileFilter(VTrackUploader vTrackUploader) {
        this.uploader = vTrackUploader;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return !(name.endsWith(".bz2") || name.endsWith(".gz"));
    }
}
