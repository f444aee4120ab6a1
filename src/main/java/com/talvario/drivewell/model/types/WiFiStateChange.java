/*
 * Two constants signalling that Wi-Fi has connected or disconnected.
 */
package com.talvario.drivewell.model.types;

public enum WiFiStateChange {
  CONNECTED, DISCONNECTED
}
