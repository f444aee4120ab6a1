/*
 * Timestamped record of one FraudEvent with at most one detail. The constructor used decides
 * whether it carries a boolean flag, a string extra or neither, and the unused detail stays null.
 */
package com.talvario.drivewell.service;

public class FraudTuple extends TimedEvent {
   public final FraudEvent event;
   public final String extra;
   /**
    * Boxed, so null can mean "no flag" as distinct from false.
    */
   public final Boolean b;

   public FraudTuple(FraudEvent event, SyncedClock clock) {
      super(clock);
      this.event = event;
      this.extra = null;
      this.b = null;
   }

   public FraudTuple(FraudEvent event, boolean flag, SyncedClock clock) {
      super(clock);
      this.event = event;
      this.extra = null;
      this.b = flag;
   }

   public FraudTuple(FraudEvent event, String extra, SyncedClock clock) {
      super(clock);
      this.event = event;
      this.extra = extra;
      this.b = null;
   }

   @Override
   public String toString() {
      // ts is inherited from TimedEvent.
      return "FraudEvent [event=" + this.event + ", extra=" + this.extra + ", b=" + this.b + ", ts=" + this.ts + "]";
   }

   /**
    * Kinds of recorded event, several of them in ON/OFF or START/STOP pairs.
    */
   public enum FraudEvent {
      GPS_OFF,
      GPS_ON,
      MOCK_LOCATION_PROVIDER,
      LOCATION_SERVICES_OFF,
      LOCATION_SERVICES_ON,
      APP_INSTALLED,
      APP_LAUNCHED,
      TRIP_INTERRUPTED,
      LOW_BATTERY,
      QUOTE_REQUESTED,
      USER_LABEL_WHILE_RECORDING,
      VALID_COUNTRY,
      BLUETOOTH_ON,
      BLUETOOTH_OFF,
      STANDBY_ON,
      STANDBY_OFF,
      POWER_SAVE_MODE_ON,
      POWER_SAVE_MODE_OFF,
      GPS_START,
      GPS_STOP,
      SVR_FOUND,
      UPLOAD_WIFI_ONLY_ON,
      UPLOAD_WIFI_ONLY_OFF;
   }
}
