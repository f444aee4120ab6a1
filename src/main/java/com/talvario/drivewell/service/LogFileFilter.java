/*
 * Accepts a LogUploader's compressed archives only: names starting with its prefix and ending
 * ".log.bz2", so prefix "app" accepts "app.42.log.bz2" but not the live file "app".
 */
package com.talvario.drivewell.service;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(owner.prefix) && name.endsWith(".log.bz2");
    }

    private final LogUploader owner;

    LogFileFilter(LogUploader owner) {
        this.owner = owner;
    }
}
