/*
 * Holds scanned tags in the order they were added, with at most one entry per mac, because add
 * appends only when contains finds no match.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class ScannedTags {
    public static String TAG = "ScannedTags";

    public final List<ScannedTag> tags = new ArrayList<>();

    /**
     * Scans the whole list and compares each stored mac with the argument by equals, so the cost
     * grows with the number of tags.
     */
    public boolean contains(String mac) {
        for (ScannedTag tag : tags) {
            if (tag.mac.equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public void add(ScannedTag btDevice) {
        if (!contains(btDevice.mac))
            tags.add(btDevice);
    }

}
