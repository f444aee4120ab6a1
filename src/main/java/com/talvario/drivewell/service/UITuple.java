package com.talvario.drivewell.service;

/**
 * A timestamped UI event, such as the screen turning on or off, or a service shutdown.
 */
public class UITuple extends TimedEvent {
    public final UIEvent event;

    public UITuple(UIEvent event, SyncedClock clock) {
        super(clock);
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple [event="+event+", ts="+ts+"]";
    }

    /**
     * Describes a UI event -- eg. screen on/off
     */
    enum UIEvent {
        /**
         * the screen was turned on
         */
        SCREEN_ON,
        /**
         * the screen was turned off
         */
        SCREEN_OFF,
        /**
         * the service is shutting down
         */
        SHUTDOWN
    }
}
