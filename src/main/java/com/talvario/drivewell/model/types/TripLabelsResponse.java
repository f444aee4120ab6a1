/*
 * Response with the same sequence number and label list as TripLabelsRequest; its toString leaves
 * out the AppServerResponse part.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class TripLabelsResponse extends AppServerResponse {
    public int labelSequence;
    public List<TripLabel> driveLabels;

    public TripLabelsResponse(int labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }

    @Override
    public String toString() {
        return "TripLabelsResponse [labelSequence=" + labelSequence + ", driveLabels=" + driveLabels + "]";
    }
}
