/*
 * Label for one trip, identified by driveId, with a transport mode, a business flag and a note.
 * Because business is a Boolean rather than a boolean, it can be null as well as true or false,
 * and toString then prints "business=null".
 */
package com.talvario.drivewell.model.types;

public class TripLabel {
    public String driveId;
    public UserTransportationMode userTransportationMode;
    /**
     * true if business and false if personal.
     */
    public Boolean business;
    public String businessNote;

    public TripLabel(String driveId, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.driveId = driveId;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public String toString() {
        return "TripLabel [driveId=" + driveId + ", userTransportationMode=" + userTransportationMode +
                ", business=" + business + " businessNote=" + businessNote + "]";
    }
}
