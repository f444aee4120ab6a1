/*
 * Pairs a tag address and its connected flag with a nested location fix. toString prints both, and
 * the location part shows only lat, lon and epoch.
 */
package com.talvario.drivewell.model.types;

public class VehicleLocation {
  public String tagMacAddress;
  public boolean connected;

  /**
   * Because this class is not static, each Location instance needs an enclosing VehicleLocation.
   */
  public class Location {
    public float lat;
    public float lon;
    public float acc;
    public float sp;
    public float alt;
    public float b;
    public long epoch;

    @Override
    public String toString() {
      return "Location [lat=" + lat + ", lon=" + lon + ", epoch=" + epoch + "]";
    }
  }
  public Location location;

  @Override
  public String toString() {
    return "VehicleLocation [tagMacAddress=" + tagMacAddress + ", connected=" + connected + ", location="
        + location + "]";
  }
}
