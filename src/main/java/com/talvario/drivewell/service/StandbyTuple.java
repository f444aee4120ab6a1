package com.talvario.drivewell.service;

/**
 * A fraud event describing a standby period and how it was detected.
 */
public class StandbyTuple extends FraudTuple {
    /**
     * Free-form label for how the standby was detected; it is printed by toString but not
     * otherwise checked here.
     */
    public final String method; //method used to determine standby
    public final Long endTs; //end timestamp of the standby

    /**
     * @param event  the event type
     * @param method the method used to determine this event
     * @param endTs  end timestamp of the standby
     * @param clock  the clock
     */
    public StandbyTuple(FraudEvent event, String method, Long endTs, SyncedClock clock) {
        super(event, clock);
        this.method = method;
        this.endTs = endTs;
    }

    @Override
    public String toString() {
        return "StandbyTuple{" +
                "event=\'" + this.event + '\'' +
                "method=\'" + method + '\'' +
                ", endTs=" + endTs +
                ", ts=" + ts +
                '}';
    }
}
