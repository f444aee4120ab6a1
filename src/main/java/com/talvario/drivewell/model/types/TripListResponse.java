/*
 * Response carrying a processing sequence number and processed trip summaries.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class TripListResponse extends AppServerResponse {
    public int processingSequence;
    public List<ProcessedTripSummary> drives;


    /**
     * The trips argument is stored in the field named drives, while toString labels it "trips=".
     */
    public TripListResponse(int processingSequence, List<ProcessedTripSummary> trips) {
        this.processingSequence = processingSequence;
        this.drives = trips;
    }

    @Override
    public String toString() {
        return "TripListResponse [processingSequence=" + processingSequence +
                ", trips=" + drives + "]";
    }
}
