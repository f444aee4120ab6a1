/*
 * Timestamped, immutable snapshot of the battery state, built by getBatteryTuple from the extras
 * of a battery status broadcast.
 */
package com.talvario.drivewell.service;

import android.content.Intent;

class BatteryTuple extends TimedEvent {
   public final int level;
   public final int health;
   public final int plugged;
   public final int scale;
   public final boolean present;
   public final int status;
   public final String technology;
   /**
    * Temperature and voltage keep the raw integers from the intent, which Android reports in
    * tenths of a degree Celsius and in millivolts.
    */
   public final int temperature;
   public final int voltage;

   @Override
   public String toString() {
      // The plugged value is printed under the label power_src, and present is left out of the
      // text.
      return "BatterySample [level=" + this.level + ", health=" + this.health + ", scale=" + this.scale + ", power_src=" + this.plugged + ", status=" + this.status + ", technology=" + this.technology + ", temperature=" + this.temperature + ", voltage=" + this.voltage + "]";
   }

   public BatteryTuple(SyncedClock clock, int level, int health, int plugged, int scale, boolean present, int status, String technology, int temperature, int voltage) {
      super(clock);
      this.level = level;
      this.health = health;
      this.plugged = plugged;
      this.scale = scale;
      this.present = present;
      this.status = status;
      this.technology = technology;
      this.temperature = temperature;
      this.voltage = voltage;
   }

   /**
    * Reads the standard BatteryManager extra keys. Missing int extras become 0, a missing present
    * flag becomes false, and technology may be null. The level is relative to the scale, so level
    * 45 with scale 100 means 45 percent.
    */
   static BatteryTuple getBatteryTuple(SyncedClock clock, Intent intent) {
      int level = intent.getIntExtra("level", 0);
      int health = intent.getIntExtra("health", 0);
      int plugged = intent.getIntExtra("plugged", 0);
      boolean present = intent.getBooleanExtra("present", false);
      int scale = intent.getIntExtra("scale", 0);
      int status = intent.getIntExtra("status", 0);
      String technology = intent.getStringExtra("technology");
      int temperature = intent.getIntExtra("temperature", 0);
      int voltage = intent.getIntExtra("voltage", 0);
      BatteryTuple st = new BatteryTuple(clock, level, health, plugged, scale, present, status, technology, temperature, voltage);
      return st;
   }
}
