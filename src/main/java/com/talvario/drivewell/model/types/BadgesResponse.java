/*
 * Wraps the app server's list of badges. Two responses count as equal when both lists have the
 * same length and the badges match pairwise in order under Badge.equals. Inherited fields such as
 * httpCode are not compared.
 */
package com.talvario.drivewell.model.types;

import java.util.Iterator;
import java.util.List;

public class BadgesResponse extends AppServerResponse {

    public static String TAG = "BadgesResponse";
    public List<Badge> badges;

    @Override
    public String toString() {
        return "BadgesResponse{" +
                "badges=" + badges +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BadgesResponse that = (BadgesResponse) o;
        // Two null lists are equal. A null on only one side makes them unequal.
        if (that.badges == null && badges == null) return true;
        if (that.badges == null || badges == null) return false;
        // Matching sizes let the paired loop call newBadges.next() without running past the end.
        // Lists holding the same badges in a different order still compare unequal.
        if (that.badges.size() != badges.size()) {
            return false;
        }

        Iterator<Badge> srcBadges = this.badges.iterator();
        Iterator<Badge> newBadges = that.badges.iterator();
        while (srcBadges.hasNext()) {
            Badge src = srcBadges.next();
            Badge nb = newBadges.next();
            if (!src.equals(nb)) {
                return false;
            }
        }

        return true;
    }
}
