/*
 * Listener attached to the telematics service that reshapes its foreground notification on each
 * state change; ticks are ignored.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.ServiceListener;
import com.talvario.drivewell.api.ServiceState;

/**
 * <p>
 * Updates the foreground notification of the service when its state changes.
 * </p>
 */
final class ServiceStateListener implements ServiceListener {

  final DriveWellService service;

  ServiceStateListener(DriveWellService service) {
    this.service = service;
  }

  @Override
  public final void onTick(String tick) {

  }

  @Override
  public final void onStateChanged(ServiceState state) {

    Configuration configuration = service.getManager().getConfiguration();
    service.getResources().getBoolean(R.bool.enableStandbySetting);
    boolean mOngoing = configuration.isServiceForeground();
    // When the configuration keeps the service in the foreground, every state re-posts the
    // notification under the same id, which updates its text. Recording, standby, low battery and
    // waiting for trip each get their own string; any other state gets the generic content text.
    if (mOngoing) {
      int msgId = R.string.service_notification_content;
      switch (state) {
        case RECORDING:
          msgId = R.string.service_notification_recording;
          break;
        case STANDBY:
          msgId = R.string.service_notification_standby;
          break;
        case LOW_BATTERY:
          msgId = R.string.service_notification_low_battery;
          break;
        case WAITING_FOR_TRIP:
          msgId = R.string.service_notification_waiting_for_trip;
          break;
        default:
          break;
      }
      service.startForeground(service.getNotificationIdDefault(),
          service.getNotification(service.getString(msgId), null));
    } else {
      // Otherwise, only RECORDING brings the service to the foreground, with the generic subtitle.
      // Standby, low battery and waiting for trip leave the foreground and remove the
      // notification, and any other state changes nothing.
      switch (state) {
        case RECORDING:
          service.startForeground(service.getNotificationIdDefault(),
              service.getNotification(service.getNotificationSubtitle(), null));
          break;
        case STANDBY:
        case LOW_BATTERY:
        case WAITING_FOR_TRIP:
          service.stopForeground(true);
          break;
      }
    }

  }

}
