/*
 * Carries the back-end's reply to a tag connection: the firmware version, image and CRC the tag
 * should run, and the log chunks the server still lacks. Each LogChunkDesc names a byte range of
 * the tag's log by start offset and length, and two descriptors are equal when both numbers match.
 * LogChunkDesc is an inner class, so every instance is bound to an enclosing
 * TagConnectionResponse.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.api.Version;

import java.util.List;

/**
 * Tag connection response from back-end
 */
public class TagConnectionResponse {
    public Version desiredFirmwareVersion;
    public String desiredFirmwareImage;
    public String desiredFirmwareCrc;
    public List<LogChunkDesc> missingLogChunks; // what we're missing

    @Override
    public String toString() {
        // Leaves the firmware CRC out of the string.
        return "TagConnectionResponse [desiredFirmwareVersion=" + desiredFirmwareVersion + ", desiredFirmwareImage="
                + desiredFirmwareImage + ", missingLogChunks=" + missingLogChunks + "]";
    }

    public TagConnectionResponse(Version desiredFirmwareVersion, String desiredFirmwareImage, String desiredFirmwareCrc,
                                 List<LogChunkDesc> missingLogChunks) {
        this.desiredFirmwareVersion = desiredFirmwareVersion;
        this.desiredFirmwareImage = desiredFirmwareImage;
        this.desiredFirmwareCrc = desiredFirmwareCrc;
        this.missingLogChunks = missingLogChunks;
    }

    /**
     * uniquely keyed tag log chunk
     */
    public class LogChunkDesc implements Cloneable {
        @Override
        public boolean equals(Object obj) {
            // The getClass comparison rejects subclasses, so only exact LogChunkDesc instances
            // compare equal; e.g. (0, 512) equals (0, 512) but not (512, 512).
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LogChunkDesc other = (LogChunkDesc) obj;
            if (length != other.length)
                return false;
            if (startOffset != other.startOffset)
                return false;
            return true;
        }

        /** offset in bytes at which to start downloading a tag's log */
        public long startOffset;

        /** number of bytes to download */
        public int length;

        @Override
        public String toString() {
            return "LogChunkDesc [startOffset=" + startOffset + ", length=" + length + "]";
        }

        public LogChunkDesc(long startOffset, int length) {
            this.startOffset = startOffset;
            this.length = length;
        }

        /** copy */
        @Override
        public LogChunkDesc clone() {
            // Builds a fresh descriptor instead of calling super.clone, so the copy is bound to
            // the same enclosing response as this one.
            return new LogChunkDesc(startOffset, length);
        }

        private TagConnectionResponse getOuterType() {
            return TagConnectionResponse.this;
        }
    }
}
