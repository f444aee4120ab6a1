/*
 * Serializable, timestamped copy of an Android Location's accuracy, position, altitude, speed,
 * bearing and fix time, tagged as GPS or network based.
 */
package com.talvario.drivewell.service;

import android.location.Location;

import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.SimpleLocation;

import java.io.Serializable;

public class LocationTuple extends TimedEvent implements Serializable {
   private static final long serialVersionUID = -8731107216262539631L;
   /**
    * Units follow Location: accuracy in meters, speed in meters per second and bearing in degrees.
    */
   public final float acc;
   public final double lat;
   public final double lon;
   public final double alt;
   public final float sp;
   public final float b;
   /**
    * epoch is the fix's own time, while ts comes from the synced clock at construction, so the two
    * can differ.
    */
   public final long epoch;
   /**
    * Transient, so a deserialized tuple has a null source, which toString handles.
    */
   public final transient LocationSource source;

   public float distanceTo(LocationTuple other) {
      float[] dt = new float[1];
      // distanceBetween writes the distance in meters into the first slot of the array.
      Location.distanceBetween(this.lat, this.lon, other.lat, other.lon, dt);
      return dt[0];
   }

   @Override
   public String toString() {
      return "LocationTuple [src=" + this.source + ", lat=" + this.lat + ", lon=" + this.lon + ", alt=" + this.alt + ", acc=" + this.acc + ", sp=" + this.sp + ", b=" + this.b + ", ts=" + this.ts + " src=" + (this.source != null?this.source.toString():"") + "]";
   }

   public LocationTuple(SyncedClock clock, Location location) {
      super(clock);
      this.acc = location.getAccuracy();
      this.lat = location.getLatitude();
      this.lon = location.getLongitude();
      this.alt = location.getAltitude();
      this.sp = location.getSpeed();
      this.b = location.getBearing();
      this.epoch = location.getTime();
      // Only the provider "gps" maps to GPS, and every other provider is labelled NETLOC.
      if("gps".equals(location.getProvider())) {
         this.source = LocationSource.GPS;
      } else {
         this.source = LocationSource.NETLOC;
      }

   }

   static SimpleLocation getSimpleLocation(LocationTuple lt) {
      // The simple location takes ts, not the fix time in epoch.
      return new SimpleLocation(lt.ts, lt.lat, lt.lon, lt.alt, lt.source);
   }
}
