/*
 * Server response type that adds a tags list of VehicleLocation entries to AppServerResponse.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class VehicleLocations extends AppServerResponse {

  public List<VehicleLocation> tags;

  @Override
  public String toString() {
    return "VehicleLocations{" +
        "tags=" + tags +
        '}';
  }
}
