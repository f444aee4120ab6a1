/*
 * Runs the service's timed work on the looper it is given, choosing an action by message code and
 * acting on the shared ServiceThread's collaborators. Code 9001 is a self-rescheduling heartbeat:
 * each run logs memory, queues the next run, and, once code 9002 has set isReady, refreshes
 * recording, battery, wake lock, tag and location helpers and checks whether the device is still
 * in a valid country. The other codes each trigger one collaborator, such as the drive detector
 * tick, the watchdog or the sync manager.
 */
package com.talvario.drivewell.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.FraudTuple.FraudEvent;

final class ServiceHandler extends Handler
{
	/**
	 * The looper decides which thread handleMessage runs on; serviceThread supplies every piece of
	 * state the cases touch.
	 */
	public ServiceHandler(ServiceThread serviceThread, Looper looper) {
		super(looper);
		this.service = serviceThread;
	}
	

	@Override
	public final void handleMessage(Message message)
	{
		switch (message.what) {
		case 9000: {
			if (service.driveDetector != null) {
				service.driveDetector.onTick();
			}
			break;
		}
		case 9001: {
			String info = service.service.getMemorySummary();
			if (info != null) {
				CLog.i("ServiceThread", "heartbeat " + info);
			}

			// reschedule the heartbeat
			service.handler.removeMessages(9001); // extra sanity, cancel any old ones

			long delay = service.service.sampleIntervalMs;
			service.handler.sendEmptyMessageDelayed(9001, delay);
							
			// Everything below waits until code 9002 has marked the service ready; before that the
			// heartbeat only logs and reschedules.
			if (service.isReady) {
				service.recordingManager.refresh();
				service.batteryMonitor.registerIfDue();
				service.checkStandbyExpiry();

				boolean isValidCountry = service.notifier.isInValidCountry();
				// Acts only when the country result differs from the stored one, so a repeated
				// result does no work and records no fraud tuple.
				if (service.isEnabled != isValidCountry) {
					CLog.i("ServiceThread", "isValidCountry " + isValidCountry);
					service.isEnabled = isValidCountry;
					// Leaving a valid country during a high-level recording ends it by
					// broadcasting a low level with the invalid-location method.
					if (service.recordingLevel == RecordingLevel.HIGH) {
						CLog.i("ServiceThread", "Stopping drive because we have left a valid country");
						service.broadcastStartStop(RecordingLevel.LOW, DriveStartStopMethod.INVALID_LOCATION);
					}
					service.userActivityMonitor.setValidCountry(isValidCountry);
					service.recordingManager.setValidCountry(isValidCountry);
                    service.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.VALID_COUNTRY, isValidCountry, service.service.clock));
				}
				
				if (service.wakeLockManager != null) {
					service.wakeLockManager.scanIfDue("HEARTBEAT");
				}

				if (service.recordingListener != null) {
					service.recordingListener.maybePing();
				}
				
				if (service.driveDetector != null) {
					service.driveDetector.onStart();
				}
				
				if (isValidCountry) {
					// refresh the activity recognition client if enough time has passed
					service.userActivityMonitor.refreshActivityRecognition();
				}

				if (service.tagDetector != null) {
					service.tagDetector.restartScanIfEnabled();
				}
				
				service.locationTracker.refresh();
				
				if (service.recordingLevel == RecordingLevel.HIGH) {
					long now = service.service.clock.now();
					// warn when there has been no GPS fix for 15 minutes while recording
					if (now > service.driveStartTime + 900000L) {
						CLog.w("ServiceThread", "No GPS for at least " + (now - service.driveStartTime) / 1000L + "s");
						service.service.sensorMonitor.sendWarningNotification(ServiceNotificationType.GPS_FAILURE, null);
						// The flag lets the receiver clear the warning on the next GPS fix.
						service.service.gpsFailureActive = true;
					}
					
					service.tripManager.recordHeartbeat("heartbeat");
				}
			}
			break;
		}
		case 9002: {
            // Sets the flag that opens the full heartbeat work above, then tells other components
            // the service is ready.
            service.isReady = true;
            Intent actionIntent = new Intent(IntentResolver.qualifyAction(service.context, "action.SERVICE_READY"));
            service.context.sendBroadcast(actionIntent);
            break;
        }
		case 9003: {
			service.checkStandbyExpiry();
			service.updateServiceState();
			break;
		}
		case 9004: {
			service.batteryMonitor.registerReceiver();
			break;
		}
		case 9005: {
			service.watchdog.onTick();
			break;
		}
		case 9006: {
			service.watchdog.onTimeout();
			break;
		}
		case 9007: {
			service.syncManager.tick();
			break;
		}
		case 9008: {
            if (service.service.config.isAuthenticated()) {
                service.recordingManager.checkLocationProviders();
            }

            // not recording but a drive is still open, so finish it
			if (service.recordingLevel == RecordingLevel.LOW &&
					service.tripManager.hasActiveDrive()) {
				service.tripManager.stopRestartedDrive();
			}
			break;
		}
		default: {
			CLog.w("ServiceThread", "received unhandled message");
			break;
		}
		}
	}

	/**
	 * Shared ServiceThread; the handler keeps no state of its own and reads and writes only this
	 * object's fields.
	 */
	final ServiceThread service;
}
