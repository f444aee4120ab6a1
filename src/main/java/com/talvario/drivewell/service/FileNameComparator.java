/*
 * Sorts files by name in descending order, so UploadQueue.waitForDataset finds the highest-named
 * dataset at index 0; for example, 300 sorts before 200.
 */
package com.talvario.drivewell.service;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator<File> {

    final UploadQueue enclosingInstance;

    FileNameComparator(UploadQueue owner) {
        this.enclosingInstance = owner;
    }

    @Override
    public final int compare(File f1, File f2) {
        return compareByName(f1, f2);
    }

    // descending by name
    private int compareByName(File f1, File f2) {
        // The comparison is by character, not by numeric value, so it matches numeric order only
        // for names of equal length: "99" sorts ahead of "100".
        return f2.getName().compareTo(f1.getName());
    }

}
