/*
 * Receives system broadcasts and the app's own actions and turns each into calls on the shared
 * ServiceThread, mostly by recording tuples in the trip manager and nudging the detectors and
 * monitors. Actions are tested in a fixed chain, and only the first match runs; app actions are
 * compared through IntentResolver.qualifyAction so they match the names built with the same
 * context. The start-stop branch is the gate for changing the recording level: it checks the user
 * ID, authentication, country, drive detection, battery and passcode, then applies the new level,
 * broadcasts it, logs the start-stop tuple and schedules a heartbeat. Location, activity and
 * filter-engine broadcasts feed the drive and tag detectors only when drive detection is active.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.FraudTuple.FraudEvent;
import com.talvario.drivewell.service.ServiceConstants.ScreenState;
import com.talvario.drivewell.service.UITuple.UIEvent;
import com.google.android.gms.location.ActivityRecognitionResult;

final class ServiceIntentReceiver extends BroadcastReceiver {

	/**
	 * Shared ServiceThread whose collaborators and flags each branch reads and updates.
	 */
	final ServiceThread service;

	ServiceIntentReceiver(ServiceThread serviceThread) {
		this.service = serviceThread;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(IntentResolver.qualifyAction(service.context, "action.LOCATION_RECEIVED"))) {
			Location location = intent.getParcelableExtra("extra.LOCATION_DATA");
			// Broadcasts without a location extra are ignored.
			if (location != null) {
				LocationTuple t = new LocationTuple(service.service.clock, location);
				service.tripManager.addLocationTuple(t);

				// GPS fixes go to the tag and drive detectors; fixes from other sources reach the
				// drive detector through onLocationTuple instead.
				if (t.source == LocationSource.GPS) {
					if (service.service.config.isDriveDetectionActive()) {
						if (service.tagDetector != null) {
							service.tagDetector.onLocationUpdate(t);
						}
						if (service.driveDetector != null) {
							service.driveDetector.onLocation(t);
						}
					}
					// Stamps the last GPS fix time, which the heartbeat compares with the clock to
					// raise a GPS failure warning.
					service.driveStartTime = t.ts;
					// The flag is set by the heartbeat's warning, so this runs once per failure,
					// on the first GPS fix after it.
					if (service.service.gpsFailureActive) {
						service.service.sensorMonitor.sendWarningNotificationWithoutExtra(ServiceNotificationType.GPS_FAILURE);
						service.service.gpsFailureActive = false;
					}
				} else if (service.driveDetector != null && service.service.config.isDriveDetectionActive()) {
					service.driveDetector.onLocationTuple(t);
				}
			}
		} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
			service.tripManager.addUITuple(new UITuple(UIEvent.SHUTDOWN, service.service.clock));
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			// A charger change re-registers the battery receiver and restarts wake lock scanning
			// and the recording ping.
			service.batteryMonitor.registerReceiver();
			if (service.wakeLockManager != null) {
				service.wakeLockManager.startScan("ACTION_POWER_CONNECTED");
			}
			if (service.recordingListener != null) {
				service.recordingListener.startPing();
			}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			service.userActivityMonitor.onScreenState(ScreenState.ON);
			service.tripManager.addUITuple(new UITuple(UIEvent.SCREEN_ON, service.service.clock));
			service.watchdog.onScreenToggle();
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			service.tripManager.addUITuple(new UITuple(UIEvent.SCREEN_OFF, service.service.clock));
			service.watchdog.onScreenToggle();
        } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            CLog.w("ServiceThread", "our package was just replaced new version=" + service.service.config.getVersion());
            SharedPreferences.Editor e = service.service.prefs.edit();
            e.putLong("configuration_fetch_last_ms", 0); // force config fetch
            // commit writes synchronously, so the zeroed fetch time is stored before onReceive
            // returns.
            e.commit();
        } else if (action.equals("android.location.PROVIDERS_CHANGED") || action.equals(IntentResolver.qualifyAction(service.context, "action.GPS_PERMISSION_GRANTED"))) {
            service.recordingManager.checkLocationProviders();
            // A permission grant also restarts tag scanning and refreshes location tracking, but
            // only on API 21 and above.
            if (action.equals(IntentResolver.qualifyAction(service.context, "action.GPS_PERMISSION_GRANTED"))) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (service.tagDetector != null) {
						service.tagDetector.restartScanIfEnabled();
					}
					service.locationTracker.refresh();
				}
			}
        } else if (action.equals(IntentResolver.qualifyAction(service.context, "action.LOG_NETWORK_ACTIVITY"))) {
			NetworkActivityTuple tuple = intent.getParcelableExtra("extra.LOG_NETWORK_ACTIVITY");
			if (tuple != null) {
				service.tripManager.addNetworkActivityTuple(tuple);
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.LOCAL_TRIP_LIST_CHANGED"))) {
			if (intent.hasExtra("extra.LOCAL_TRIP_LIST_IS_VISIBLE")) {
				boolean isVisible = intent.getBooleanExtra("extra.LOCAL_TRIP_LIST_IS_VISIBLE", false);
				// Only intents carrying the visibility extra refresh the service state.
				service.updateServiceState();
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.CONFIGURATION_CHANGED"))) {
			CLog.loadRotateInterval(service.service.prefs);
		    // the configuration may have changed, so re-read it everywhere
		    service.reinitializeDrivingDetector();
		    // driveDetector is read after reinitializeDrivingDetector, so initialize runs on
		    // whichever detector that call leaves in place.
		    if (service.driveDetector != null) {
		    	service.driveDetector.initialize();
		    }
		    service.recordingManager.initialize();

		    // any changes to power monitor settings
		    service.batteryMonitor.loadPreferences(service.service.prefs);

		    // force re-init
		    service.userActivityMonitor.initialize();

			if (service.wakeLockManager != null) {
				service.wakeLockManager.loadSettings(service.service.prefs);
			}

			if (service.recordingListener != null) {
				service.recordingListener.loadConfig(service.service.prefs);
			}

			service.locationTracker.initialize();

			service.notifier.loadValidCountries();

		    service.service.configureFilterEngine();

		    service.applyConfiguration();
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.UPLOAD_ON_WIFI_SETTING_CHANGED"))) {
			// Records the setting's current value as an on or off fraud event.
			FraudEvent event = service.service.config.isUploadOnWifiOnly() ? FraudEvent.UPLOAD_WIFI_ONLY_ON
					: FraudEvent.UPLOAD_WIFI_ONLY_OFF;
			service.tripManager.pushFraudTuple(new FraudTuple(event, service.service.clock));
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.UI_SETTING_CHANGED"))) {
			service.watchdog.onUiSettingChanged();
			// The current state reaches the listener only when both it and the state exist;
			// otherwise both are logged.
			if (service.service.listener != null && service.serviceState != null) {
				service.service.listener.onStateChanged(service.serviceState);
			} else {
				CLog.w("ServiceThread", "ServiceListener=" + service.service.listener + " ListenerState=" + service.serviceState);
			}

		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.ACTION_START_PANIC"))) {
			service.watchdog.onPanicStart(service.service.clock.now());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && action.equals("android.os.action.POWER_SAVE_MODE_CHANGED")) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm.isPowerSaveMode()) {
                service.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.POWER_SAVE_MODE_ON, service.service.clock));
            } else {
                service.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.POWER_SAVE_MODE_OFF, service.service.clock));
            }
        } else if (action.equals(IntentResolver.qualifyAction(service.context, "action.START_STOP_CHANGE"))) {
		    // A missing or empty user ID blocks every start-stop change, stops included.
		    if (service.service.prefs.getString("user_id", "").equals("")) {
                CLog.w("ServiceThread", "Not starting drive because no user ID");
            } else {
                // Battery, wake lock and ping helpers start before the request is validated, so
                // they run even for requests rejected below.
                service.batteryMonitor.registerReceiver();
                if (service.wakeLockManager != null) {
                    service.wakeLockManager.startScan("START_STOP_CHANGE");
                }

                if (service.recordingListener != null) {
                    service.recordingListener.startPing();
                }

				StartStopTuple tuple = intent.getParcelableExtra("extra.START_STOP_CHANGE");
				// info stays null when the intent carries no tag extra.
				String info = intent.hasExtra("extra.START_STOP_CHANGE_TAG")?
                        intent.getStringExtra("extra.START_STOP_CHANGE_TAG") : null;
				// The first failing check logs and drops the request; manual high requests skip
				// the authentication and country checks but not the drive detection check, and low
				// requests pass all three.
				if (tuple.level == RecordingLevel.HIGH && tuple.method != DriveStartStopMethod.MANUAL && !service.service.config.isAuthenticated()) {
					CLog.i("ServiceThread", "Not starting non-manual drive when not authenticated");
				} else if (tuple.level == RecordingLevel.HIGH && tuple.method != DriveStartStopMethod.MANUAL && !service.notifier.isInValidCountry()) {
					CLog.i("ServiceThread", "Not starting non-manual drive in invalid country");
				} else if (tuple.level == RecordingLevel.HIGH && !service.service.config.isDriveDetectionActive()) {
					CLog.w("ServiceThread", "Not starting non-manual drive when drive detection inactive");
				} else {
					// Tag-triggered changes are treated the same as automatic ones.
					boolean auto = (tuple.method == DriveStartStopMethod.AUTOMATIC || tuple.method == DriveStartStopMethod.TAG);
					// While a manual drive runs, automatic or tag stops are ignored; a manual stop
					// still goes through, e.g. MANUAL HIGH, then AUTOMATIC LOW ignored, then
					// MANUAL LOW accepted.
					if (tuple.level == RecordingLevel.LOW && auto && service.isManuallyStartedDrive) {
						CLog.i("ServiceThread", "last start was manual so not stopping");
	                } else if (tuple.level != service.recordingLevel) {
	                	if (auto && tuple.level == RecordingLevel.HIGH) {
	                        // Automatic high starts need an acceptable battery and the isPasscoded
	                        // flag; either failure returns before the level is changed.
	                        if (!service.batteryMonitor.shouldRecord()) {
	                            service.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.LOW_BATTERY,
	                                    service.batteryMonitor.getBatteryLevel() + "", service.service.clock));
	        					CLog.i("ServiceThread", "aborting auto-drive start because low battery level="
        							+ service.batteryMonitor.getBatteryLevel() + " charging=" + service.batteryMonitor.isPlugged());
	                            return; // don't change recording level
	                        } else {
	            				CLog.i("ServiceThread", "auto-drive start battery OK level="
	            						+ service.batteryMonitor.getBatteryLevel() + " charging=" + service.batteryMonitor.isPlugged()
	            						+ " standby=" + service.service.prefs.contains("com.talvario.drivewell.PREF_STANDBY_END_TIME"));
	        					if (!service.isPasscoded) {
	        						CLog.i("ServiceThread", "aborting auto-drive start because not passcoded");
	                                return; // don't change recording level
	        					}
	                        }
	                	}
	                	// Assigned before the calls below so they see the new level through
	                	// service.
	                	service.recordingLevel = tuple.level;

	                	if (tuple.method == DriveStartStopMethod.MANUAL && service.recordingLevel == RecordingLevel.HIGH) {
	                		service.isManuallyStartedDrive = true; // looks like a manual drive
	                	}
	                	if (service.recordingLevel == RecordingLevel.LOW) {
	                		service.isManuallyStartedDrive = false; // after a stop, abort anything that seems manual
	                	}

						service.applyRecordingLevel();
	                	// The trip manager returns the drive ID, which is stored in the tuple
	                	// before it is logged.
	                	tuple.driveId = service.tripManager.setRecordingLevel(service.recordingLevel, tuple.method, info);
	                	service.updateServiceState();
	                	Intent changeIntent = new Intent(IntentResolver.qualifyAction(service.context, "action.RECORDING_STATE_CHANGE"));
	                	// The cast needs RecordingLevel to be Parcelable, or it throws
	                	// ClassCastException at runtime.
	                	changeIntent.putExtra("extra.RECORDING_STATE_CHANGE_DATA", (Parcelable) service.recordingLevel);
	                	service.context.sendBroadcast(changeIntent);

	                	service.tripManager.addStartStopTuple(tuple);

	                	// A high start logs the current screen state so the drive begins with a
	                	// known UI event.
	                	if (tuple.level == RecordingLevel.HIGH) {
	                    	boolean on;
	                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
		        		    	WindowManager wm = (WindowManager) service.context.getSystemService(Context.WINDOW_SERVICE);
	                    		// From API 20 the display state is used; only STATE_ON counts as
	                    		// on, so doze states log SCREEN_OFF.
	                    		on = (wm.getDefaultDisplay().getState() == Display.STATE_ON);
	                    	} else {
		        		    	PowerManager pm = (PowerManager) service.context.getSystemService(Context.POWER_SERVICE);
	                    		on = pm.isScreenOn();
	                    	}
							service.tripManager.addUITuple(new UITuple(on? UIEvent.SCREEN_ON : UIEvent.SCREEN_OFF, service.service.clock));
	                	} else {
                            // A stop announces the local trip list as hidden, using the same
                            // action this receiver handles earlier in the chain.
                            Intent i = new Intent(IntentResolver.qualifyAction(service.context, "action.LOCAL_TRIP_LIST_CHANGED"));
                            i.putExtra("extra.LOCAL_TRIP_LIST_IS_VISIBLE", false);
                            service.context.sendBroadcast(i);
	                	}

	                	// Queues a heartbeat two minutes after any applied level change; when a
	                	// heartbeat runs it removes other pending 9001 messages, so this does not
	                	// start a second chain.
	                	service.handler.sendEmptyMessageDelayed(9001, 120000L);
	                }
				}
		    }
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.USER_ACTIVITY_DATA"))) {
			if (service.service.prefs.contains("com.talvario.drivewell.PREF_STANDBY_END_TIME")) {
			}
			// Only intents that carry an activity result are handled; processActivityResult
			// returns null for duplicates, which are then neither detected on nor logged.
			if (ActivityRecognitionResult.hasResult(intent)) {
				ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
				UserActivityTuple t = service.userActivityMonitor.processActivityResult(result);
				if (t != null) {
					if (service.driveDetector != null && service.service.config.isDriveDetectionActive()) {
						service.driveDetector.onUserActivity(t);
					}
					service.tripManager.addUserActivityTuple(t);
				}
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.TAG_ACTIVATE"))) {
			String tag = intent.getExtras().getString("extra.TAG_ACTIVATE_MAC");
			boolean force = intent.getExtras().getBoolean("extra.TAG_ACTIVATE_FORCE", false);
			if (service.tagDetector != null) {
				// The activation window is always set for the tag; a forced request also connects
				// to it at once.
				service.tagDetector.setActivationWindow(tag);
				if (force) {
					service.tagDetector.forceConnect(tag);
				}
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.REQUEST_LOCATION"))) {
			String tag = intent.getExtras().getString("extra.REQUEST_LOCATION_TAG", null);
			// Defaults of 10 and 180 apply when the interval or duration extra is missing.
			int interval = intent.getExtras().getInt("extra.EXTRA_REQUEST_LOCATION_FREQUENCY", 10);
			int stopDelay = intent.getExtras().getInt("extra.EXTRA_REQUEST_LOCATION_DURATION", 180);
			CLog.i("ServiceThread", "Live tracking tag=" + tag + " frequency=" + interval + " duration=" + stopDelay);
			service.syncManager.startTracking(tag, interval, stopDelay);
        } else if (action.equals(IntentResolver.qualifyAction(service.context, "action.CURRENT_DRIVE_LABELED"))) {
            String label = intent.getExtras().getString("extra.CURRENT_DRIVE_LABEL");
			// Every label is recorded as a fraud event, including a null one.
			FraudTuple f = new FraudTuple(FraudEvent.USER_LABEL_WHILE_RECORDING, label, service.service.clock);
			service.tripManager.pushFraudTuple(f);
            // Any label other than DRIVER, null included, switches recording to duty cycling and
            // tells the trip manager.
            if (!"DRIVER".equals(label)) {
                service.recordingManager.setDutyCycleWhileDriving(true);
				service.tripManager.onDriveLabelled();
           }
            CLog.i("ServiceThread", "Current drive labelled=" + label);
        } else if (action.equals(IntentResolver.qualifyAction(service.context, "action.FILTER_ENGINE_EVENT"))) {
			// A missing extra arrives at the detector as -1.
			int event = intent.getIntExtra("extra.FILTER_ENGINE_EVENT", -1);
			if (service.driveDetector != null) {
				service.driveDetector.onFilterOutput(event);
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.APP_FOREGROUND"))) {
			boolean foreground = intent.getExtras().getBoolean("extra.APP_FOREGROUND");
			if (foreground) {
				if (service.tagDetector != null) {
					service.tagDetector.broadcastCurrentTagState();
				}
				// Coming to the foreground queues message 9004, which registers the battery
				// receiver one second later.
				service.handler.sendEmptyMessageDelayed(9004, 1000L);
			} else {
				// Going to the background rechecks location providers, but only for an
				// authenticated user.
				if (service.service.config.isAuthenticated()) {
					service.recordingManager.checkLocationProviders();
				}
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.ACTION_BATTERY_STATUS"))) {
			boolean isCharging = intent.getExtras().getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
			service.updateServiceState();
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.LOG_USER_ACTION"))) {
			String evt = intent.getExtras().getString("extra.LOG_USER_ACTION");
			// QUOTE_REQUESTED is the only user action recorded; anything else, null included, is
			// just logged.
			if (evt != null && "QUOTE_REQUESTED".equals(evt)) {
				service.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.QUOTE_REQUESTED, service.service.clock));
				CLog.i("ServiceThread", "QUOTE_REQUESTED");
			} else {
				CLog.w("ServiceThread", "Log user action unknown=" + evt);
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.ACTION_STANDBY_MODE"))) {
			// The extra is required; without it the standby time is left unchanged.
			if (!intent.hasExtra("extra.EXTRA_STANDBY_MODE_MINUTES")) {
				CLog.w("ServiceThread", "ACTION_STANDBY_MODE missing EXTRA_STANDBY_MODE_MINUTES");
			} else {
				int minutes = intent.getIntExtra("extra.EXTRA_STANDBY_MODE_MINUTES", 0);
				service.setStandbyMinutes(minutes);
			}
		} else if (action.equals(IntentResolver.qualifyAction(service.context, "action.SERVICE_DEREGISTER"))) {
			service.deregisterDevice();
        } else {
            CLog.w("ServiceThread", "received unknown action=" + action);
        }
	}
}
