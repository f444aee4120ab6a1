/*
 * Drive detector built on activity recognition results: it drops near-duplicate results, wraps
 * each new one in a UserActivityTuple and hands it to a StillnessDetector, along with screen and
 * battery changes. It also sets how often recognition updates are requested, using a shorter
 * period while recording at the high level, a longer one when the still flag is set, and the
 * default otherwise. Periods and confidence limits come from preferences once, in the constructor,
 * while initialize reloads only the battery and still-only settings. A valid-country change turns
 * detection on or off, and refreshActivityRecognition reconnects the requester when no result has
 * been accepted for four hours.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.os.Handler;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.service.ServiceConstants.ScreenState;
import com.google.android.gms.location.ActivityRecognitionResult;

/*
 * Drive detector fed by Google Activity Recognition results.
 */
final class UserActivityController extends DriveDetectorBase
{
    private final int activityTypeCount = 8; // number of activity types compared for duplicates
    private final int duplicateWindowMs = 500; // results closer than this may be duplicates

    /**
     * Kept only for the duplicate test; null until the first result is accepted.
     */
    private ActivityRecognitionResult lastResult = null;

    private long lastActivityTime; // time of the last accepted result

    /**
     * Receives every accepted tuple and each screen and battery change.
     */
    private final StillnessDetector activityListener;

    /**
     * Receives the period chosen by updateRecognitionRate, and is asked to reconnect when results
     * go stale.
     */
    private final ActivityUpdateRequester updateRequester;
    
    private final int periodMs; // default 20000
    private final int periodDrivingMs; // default 10000
    private final int periodEnergySavingMs; // default 120000
    final int minStillConfidence; // default 80
    final int maxInVehicleConfidenceForStill; // default 10
    /**
     * Longest gap allowed between accepted results before refreshActivityRecognition reconnects.
     */
    private final int maxStaleMs;

    /** number of recognition periods per minute */
    final int requestFactor;

    int minBatteryLevel = 10;

    /**
     * When true and not recording at the high level, updateRecognitionRate picks the energy-saving
     * period.
     */
    boolean still = false;

    boolean stillOnly = false;
    
	public UserActivityController(Context context, Handler handler, SyncedClock clock, FilterEngineIF filterEngine,
			com.google.gson.Gson gson, DriveWellNotificationManager notificationManager) {
		super(context, handler, clock, filterEngine, gson, notificationManager);
		boolean useActivityRecognition = preferences.getBoolean("drive_detector_enabled", DriveWellConfiguration.PREF_ENABLE_AR_DRIVE_DETECTOR_DEFAULT);
        // The preference is only logged here; recognition updates are set up whatever its value.
        if (!useActivityRecognition) {
            CLog.i("UserActivityController", "enabling activity recognition updates even though AR drive detector is disabled");
            useActivityRecognition = true;
        }

        if (useActivityRecognition) {
            // Runs first so the battery and still-only settings are loaded before the listener
            // exists.
            initialize();
			active = true;
			activityListener = new StillnessDetector(this);

			periodMs = DriveWellConfiguration.getIntPref(preferences, 20000, "activity_recognition_period", "20000");
			periodDrivingMs = DriveWellConfiguration.getIntPref(preferences, 10000, "activity_recognition_period_indriving", "10000");
			periodEnergySavingMs = DriveWellConfiguration.getIntPref(preferences, 120000, "activity_recognition_energy_saving_period", "120000");
			minStillConfidence = DriveWellConfiguration.getIntPref(preferences, 80, "activity_recognition_min_still_confidence", "80");
			maxInVehicleConfidenceForStill = DriveWellConfiguration.getIntPref(preferences, 10, "activity_recognition_max_in_vehicle_confidence_for_still", "10");
			maxStaleMs = 14400000; // 4 hours
			
			// Integer division, e.g. a 20000 ms period gives 3 and 7000 ms gives 8; periods of a
			// minute or more give 1.
			requestFactor = periodMs >= 60000? 1 : 60000 / periodMs;
			// Created after the periods are read, because updateRecognitionRate uses both the
			// periods and this requester.
			updateRequester = new ActivityUpdateRequester(this.context, preferences, tupleStore);
			updateRecognitionRate();
		} else {
			activityListener = null;
			updateRequester = null;
			
			periodMs = 0;
			periodDrivingMs = 0;
			periodEnergySavingMs = 0;
			requestFactor = 1;
			minStillConfidence = 0;
			maxInVehicleConfidenceForStill = 0;
			maxStaleMs = 0;
		}
	}
    
	@Override
	public final void initialize() {
		minBatteryLevel = DriveWellConfiguration.getIntPref(preferences, 10, "drive_detector_min_battery_level_to_start_drive", "10");
		stillOnly = preferences.getBoolean("user_activity_use_still_only", DriveWellConfiguration.PREF_USER_ACTIVITY_USE_STILL_ONLY_DEFAULT);
	}

	/**
	 * @param result new ActivityRecognition result
	 */
	final UserActivityTuple processActivityResult(ActivityRecognitionResult result) {
        UserActivityTuple t = null;
        long now = clock.now();
        // Null and duplicate results return null, leaving lastResult and lastActivityTime
        // unchanged.
        if (result != null && !isDuplicateResult(result)) {
            t = new UserActivityTuple(result, clock);
            // The stale timer uses the service clock at receipt, not the result's own time.
            lastActivityTime = now;
            lastResult = result;
			activityListener.onUserActivity(t);
        }
        return t;
    }

    public final void onScreenState(ScreenState screen) {
		activityListener.onScreenStateChanged(screen);
	}

	public final void onBatteryTuple(BatteryTuple t) {
		activityListener.onBatteryChanged(t);
	}

	@Override
	public final void setRecordingLevel(RecordingLevel level) {
		super.setRecordingLevel(level);
		// Reapplies the rate after the base class has taken the new level, so a high level
		// switches to the driving period.
		updateRecognitionRate();
	}

    public final void refreshActivityRecognition() {
    	// With maxStaleMs 14400000, a last accepted result five hours ago triggers a reconnect,
    	// while one at three hours does not.
    	if (active && clock.now() - lastActivityTime > maxStaleMs) {
			updateRequester.reconnect();
    	}
    }

    private boolean isDuplicateResult(ActivityRecognitionResult result) {
        if (lastResult == null) {
            return false;
        }
        // Both strict bounds keep the difference inside ±500 ms: a last result at 10000 and a new
        // one at 10300 are compared, but one at 10500 is not.
        if (lastResult.getTime() - result.getTime() < duplicateWindowMs && lastResult.getTime() - result.getTime() > -duplicateWindowMs) {
            // Equal confidences for all eight activity types are needed to call it a duplicate;
            // one differing value keeps the result.
            for (int activity = 0; activity < activityTypeCount; activity++) {
                if (lastResult.getActivityConfidence(activity) != result.getActivityConfidence(activity)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    final void updateRecognitionRate() {
		if (active) {
			int period = periodMs;
			// The high recording level outranks the still flag.
			if (isHighRecording()) {
				period = periodDrivingMs;
			} else if (still) {
				period = periodEnergySavingMs;
			}
			if (updateRequester != null) {
				updateRequester.setRate(period);
			} else {
				CLog.i("UserActivityController", "changeActivityRecognitionRate null update requester");
			}
		}
	}

	protected final void enableDetection() {
		active = true;
		updateRecognitionRate();
	}

	private void disableDetection() {
		// Clearing the flag first keeps a later updateRecognitionRate from setting a rate again
		// until detection is re-enabled.
		active = false;
		updateRequester.clearRate();
	}
	
	public final boolean isDetectionEnabled() {
		return active;
	}
	
	public final void setValidCountry(boolean isValidCountry) {
		CLog.i("UserActivityController", "setIsValidCountry " + isValidCountry);
		// active is assigned before updateRecognitionRate, which does nothing unless it is true.
		active = isValidCountry;
		if (isValidCountry) {
			updateRecognitionRate();
		} else {
			disableDetection();
		}
	}
}
