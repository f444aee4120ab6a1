package com.talvario.drivewell.service;

/**
 * Records an event of interest. Each constructor fills at most one of extra and b, and leaves the
 * other null.
 */
public class FraudTuple extends TimedEvent {
   public final FraudTuple$FraudEvent event;
   public final String extra;
   public final Boolean b;

   public FraudTuple(FraudTuple$FraudEvent event, SyncedClock clock) {
      super(clock);
      this.event = event;
      this.extra = null;
      this.b = null;
   }

   public FraudTuple(FraudTuple$FraudEvent event, boolean flag, SyncedClock clock) {
      super(clock);
      this.event = event;
      this.extra = null;
      this.b = flag;
   }

   public FraudTuple(FraudTuple$FraudEvent event, String extra, SyncedClock clock) {
      super(clock);
      this.event = event;
      this.extra = extra;
      this.b = null;
   }

   @Override
   public String toString() {
      return "FraudEvent [event=" + this.event + ", extra=" + this.extra + ", b=" + this.b + ", ts=" + this.ts + "]";
   }
}
