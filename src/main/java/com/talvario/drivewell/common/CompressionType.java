/*
 * Names the file compression formats FileUtils handles; UNKNOWN makes readFileToString probe for
 * each.
 */
package com.talvario.drivewell.common;

public enum CompressionType {
    NONE,
    GZIP,
    BZIP2,
    UNKNOWN
}
