/*
 * Request pairing a label sequence number with a list of trip labels; both are public, mutable and
 * stored as given, and toString prints the whole list.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class TripLabelsRequest {
    public int labelSequence;
    public List<TripLabel> driveLabels;

    public TripLabelsRequest(int labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }

    @Override
    public String toString() {
        return "TripLabelsRequest [labelSequence=" + labelSequence + ", driveLabels=" + driveLabels + "]";
    }
}
