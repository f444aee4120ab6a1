/*
 * Decides when to start and stop automatic drive recording from two inputs: activity tuples, which
 * build up an in-vehicle score or a stop score, and location tuples, whose speeds and spread
 * confirm or rule out motion. When not recording at high level, activity scores start a drive,
 * request a GPS burst when ambiguous, or reset, and location speed averages can also start a
 * drive. While recording, the stop score, airplane-speed counts, a distance-spread test and a
 * speed test can each stop the drive. Scores, counts and location buffers are shared across
 * callbacks, and reset() clears them together on every start/stop broadcast, recording-level
 * change and failed check. Starting a drive schedules InDriveChecker every 300000 ms.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

class GooglePlayDriveDetector extends AbstractDriveDetector {
    static final String TAG = "DriveDetectorGooglePlay";

    /**
     * If more than three buffered samples have sp above this value, a start is refused and a
     * running drive is stopped.
     */
    final float airplaneSpeedThreshold = 90.0f;
    DriveDetectorSettings settings;

    /**
     * Running sum of inVehicleConfidence minus the baseline, floored at zero.
     */
    private float inVehicleScore = 0.0f;
    /**
     * Goes up on each tuple whose most probable code is 0 and down otherwise, never below zero.
     */
    private int inVehicleCount = 0;

    private float stopScore = 0.0f;
    /**
     * -1 means the stop score is not inside the ambiguous band; otherwise this is when it entered
     * that band.
     */
    private long rampStartTime = -1;

    private long lastUserActivityTs = 0;
    private long lastHighRecordingTime = 0;
    /**
     * Set after each activity-based stop check; the distance stop detector waits 60000 ms after
     * it.
     */
    private long lastStopCheckTime = 0;

    final long gpsWindowMs = 300000;
    /**
     * Network positions only, pruned to a 360000 ms window; used to trigger GPS bursts, not to
     * score.
     */
    final Deque<LocationTuple> recentLocations = new ArrayDeque<>();

    Runnable inDriveCheck = new InDriveChecker(this);

    private final ConnectionManager listener;

    public GooglePlayDriveDetector(Context context, Handler handler, SyncedClock clock,
                            FilterEngineIF engine, com.google.gson.Gson gson, DriveWellNotificationManager notificationManager,
                            GpsLocationController gpsLocationController, ConnectionManager listener) {
        super(context, handler, clock, engine, gson, notificationManager, gpsLocationController);

        this.listener = listener;

        // Settings must be loaded before the assertion reads them.
        initialize();
        // Scores between the two thresholds give the ambiguous result 1; this check runs only when
        // Java assertions are enabled.
        assert (settings.ambiguousThreshold <= settings.startThreshold);

        CLog.i(TAG, "initialized");
    }

    private DriveDetectorSettings loadSettings(SharedPreferences prefs) {
        // Arguments are positional, so their order must match the DriveDetectorSettings
        // constructor; each read gives a typed fallback plus a string default with the same value.
        return new DriveDetectorSettings(this,
            DriveWellConfiguration.getFloatPref(prefs, 50.0f, "drive_detector_s_thr_s", "50"),
            DriveWellConfiguration.getFloatPref(prefs, 20.0f, "drive_detector_b_s", "20"),
            DriveWellConfiguration.getIntPref(prefs, 1, "drive_detector_c_min_in_vehicle", "1"),
            DriveWellConfiguration.getFloatPref(prefs, 30.0f, "drive_detector_startmonitor_s_thr", "30"),
            DriveWellConfiguration.getIntPref(prefs, 120000, "drive_detector_startmonitor_timeout_key", "120000"),
            DriveWellConfiguration.getIntPref(prefs, 1000, "drive_detector_startmonitor_gps_intersample_time", "1000"),
            DriveWellConfiguration.getLongPref(prefs, 30000L, "drive_detector_startmonitor_gps_checkdur", "30000"),
            DriveWellConfiguration.getFloatPref(prefs, 3.0f, "drive_detector_startmonitor_gpsspd_spd_thr", "3"),
            DriveWellConfiguration.getIntPref(prefs, 3, "drive_detector_startmonitor_gpsspd_nonzero_thr", "3"),
            DriveWellConfiguration.getFloatPref(prefs, 150.0f, "drive_detector_s_thr_e", "150"),
            DriveWellConfiguration.getFloatPref(prefs, 90.0f, "drive_detector_b_e", "90"),
            DriveWellConfiguration.getFloatPref(prefs, 0.5f, "drive_detector_w_still_u", "0.5"),
            DriveWellConfiguration.getFloatPref(prefs, 90.0f, "drive_detector_z_still", "90"),
            DriveWellConfiguration.getFloatPref(prefs, -0.1f, "drive_detector_w_still_d", "-0.1"),
            DriveWellConfiguration.getFloatPref(prefs, 0.8f, "drive_detector_w_on_foot", "0.8"),
            DriveWellConfiguration.getFloatPref(prefs, 0.2f, "drive_detector_w_on_bicycle", "0.2"),
            DriveWellConfiguration.getFloatPref(prefs, 0.1f, "drive_detector_w_tilting", "0.1"),
            DriveWellConfiguration.getFloatPref(prefs, 0.2f, "drive_detector_w_unknown", "0.2"),
            DriveWellConfiguration.getFloatPref(prefs, 50.0f, "drive_detector_trafficmonitor_s_thr", "50"),
            DriveWellConfiguration.getIntPref(prefs, 25000, "drive_detector_trafficmonitor_ramp_thr", "25000"),
            DriveWellConfiguration.getIntPref(prefs, 2000, "drive_detector_trafficmonitor_gps_intersample_time", "2000"),
            DriveWellConfiguration.getLongPref(prefs, 20000L, "drive_detector_trafficmonitor_gps_checkdur", "20000"),
            DriveWellConfiguration.getFloatPref(prefs, 2.0f, "drive_detector_trafficmonitor_gpsspd_thr", "2"),
            DriveWellConfiguration.getIntPref(prefs, 3, "drive_detector_trafficmonitor_gpsspd_nonzero_thr", "3"),
            DriveWellConfiguration.getLongPref(prefs, 300000L, "drive_detector_recent_gps_window_ms", "300000"),
            DriveWellConfiguration.getLongPref(prefs, 300000L, "drive_detector_periodic_check_ms", "300000"),
            DriveWellConfiguration.getLongPref(prefs, 299000L, "drive_detector_assume_still_after_ms", "299000"),
            DriveWellConfiguration.getLongPref(prefs, 300000L, "drive_detector_stop_if_no_location_ms_key", "300000"),
            DriveWellConfiguration.getLongPref(prefs, 180000L, "drive_detector_in_drive_activity_check_ms_key", "180000"),
            DriveWellConfiguration.getIntPref(prefs, 250, "drive_detector_stop_if_recent_distance_less_than_x_meters", "250"),
            DriveWellConfiguration.getIntPref(prefs, 120, "netloc_override_delay_sec", "120"),
            DriveWellConfiguration.getBooleanPref(prefs, true, "use_netloc_override", "true"), DriveWellConfiguration.getBooleanPref(prefs, true, "no_start_if_wifi_connected", "true")
        );
    }

    @Override
    public synchronized void initialize() {
        // Replaces the whole settings object, so calling this again picks up changed preferences.
        settings = loadSettings(preferences);
    }

    @Override
    public void onStart() {
        long now = clock.now();
        removeOlderThan(recentTuples, now - settings.recentWindowMs);
    }

    @Override
    public void onLocation(LocationTuple tuple) {
        long now = clock.now();
        // Pruning before adding keeps the evaluation to samples inside recentWindowMs.
        removeOlderThan(recentTuples, now - settings.recentWindowMs);
        // A null tuple, as sent by onTick, re-evaluates the pruned buffer without touching
        // lastLocationTime.
        boolean shouldEvaluate = true;
        if (tuple != null) {
            lastLocationTime = now;
            shouldEvaluate = addIfNotRecent(recentTuples, tuple);
        }

        if (shouldEvaluate) {
            evaluateLocations();
        }
    }

    // handles network positions
    @Override
    public void onLocationTuple(LocationTuple tuple) {
        if (settings.netLocationEnabled) {
            // Positions with acc above 500 are dropped before they reach the buffer.
            if (tuple.acc > 500) {
                // too low quality
                return;
            }
            // if we're recording, this probably isn't of interest
            if (!isHighRecording()) {
                long now = clock.now();
                removeOlderThan(recentLocations, now - 360000L);

                boolean added = addIfNotRecent(recentLocations, tuple);
                // A single entry has nothing to compare against, so at least two positions are
                // needed.
                if (added && recentLocations.size() != 1) {
                    if (stateMachine.isGpsOn()) {
                        // Compares the new position with the oldest in the window; for example a
                        // fix 300 m from it exceeds 250 and asks for a GPS burst.
                        LocationTuple prevTuple = recentLocations.getFirst();
                        float dist = prevTuple.distanceTo(tuple);
                        if (dist > 250.0F) {
                            CLog.i(TAG, "processNewNetLocationInput requesting GPS burst netloc distance=" + dist + " > " + 250.0F);
                            stateMachine.requestGpsBurst();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTick() {
        // When no likely estimate exists, all scores and buffers are cleared instead of evaluating
        // locations.
        if (!stateMachine.hasLikelyEstimate()) {
            reset();
            CLog.i(TAG, "GpsBurstComplete: Reset detectors");
        } else {
            onLocation((LocationTuple) null);
        }
    }

    @Override
    public void onUserActivity(UserActivityTuple tuple) {
        removeOlderThan(recentTuples, clock.now() - settings.recentWindowMs);
        if (tuple.activities.size() == 0) {
            CLog.i(TAG, "No activites in tuple, ignoring");
        } else {
            // The gap runs from the previous tuple's own timestamp to the current clock time; on
            // the first tuple lastUserActivityTs is 0, so the gap is the whole clock value.
            long tsDiff = clock.now() - lastUserActivityTs;
            lastUserActivityTs = tuple.ts;
            evaluateUserActivity(tuple, tsDiff);
        }
    }

    // called every time there's a new location update
    private void evaluateLocations() {
        // if not recording, check for start, if recording check for stop
        if (!isHighRecording()) {
            // Passing 2 as for_start makes checkSpeedSamples log only when it returns 0, that is
            // when a start is found.
            int ret = checkSpeedSamples(settings.startSpeedThreshold, settings.startNonzeroThreshold, /*for_start*/ 2);
            if (ret == 0) {
                CLog.i(TAG, "processNewLocationInput: starting");
                startDrive();
            } else {
                // A failed start check clears the in-vehicle score as well as the buffers, so
                // activity scoring starts over.
                reset();
            }
        } else {
            int airplaneSpeedCount = 0;
            for (LocationTuple tuple : recentTuples) {
                if (tuple.sp > airplaneSpeedThreshold) {
                    ++airplaneSpeedCount;
                }
            }

            if (airplaneSpeedCount > 3) {
                CLog.i(TAG, "airplaneSpeedCount= " + airplaneSpeedCount + " - stopping");
                stopDrive();
            } else {
                // Both stop detectors need a positive distance setting and at least one buffered
                // sample.
                if (settings.stopDistanceMeters > 0.0f && recentTuples.size() > 0) {
                    LocationTuple first = recentTuples.getFirst(); // "first" from oldest to newest
                    long now = clock.now();
                    long timeSinceHighRecording = now - lastHighRecordingTime;

                    // With a 300000 ms window the oldest sample must be at least 270000 ms old;
                    // activity checks refresh lastStopCheckTime, so frequent activity updates keep
                    // this detector from running.
                    boolean timeToRunStopDetector = (now - first.ts >= settings.recentWindowMs - 30000) && (now - lastStopCheckTime) >= 60000;
                    if (timeToRunStopDetector) {
                        // stop if no recent location moved farther than the distance threshold from the oldest one
                        float distance = 0f;
                        boolean filled = true;
                        // Walks newest to oldest and leaves at the first sample farther than
                        // stopDistanceMeters from the oldest; filled stays true only if every
                        // sample is within that distance.
                        for (Iterator<LocationTuple> lt = recentTuples.descendingIterator(); lt.hasNext(); ) {
                            LocationTuple tuple = lt.next();
                            distance = tuple.distanceTo(first);
                            if (distance > settings.stopDistanceMeters) {
                                filled = false;
                                break;
                            }
                        }
                        if (filled) {
                            CLog.i(TAG, "distance-based stop detector: stopping " + distance + " < " + settings.stopDistanceMeters + " tuples=" + recentTuples.size());
                            this.stopDrive();
                            // Returning here keeps the speed detector from acting on a drive that
                            // was just stopped.
                            return;
                        }
                    }

                    // Runs only with exactly 30 buffered samples and only within 300000 ms of the
                    // last switch to high recording.
                    if (recentTuples.size() == 30 && timeSinceHighRecording < 300000) {
                        float[] speeds = new float[30];
                        int index = 0;
                        for (Iterator<LocationTuple> lt = recentTuples.iterator(); lt.hasNext(); ) {
                            LocationTuple tuple = lt.next();
                            speeds[index++] = tuple.sp;
                        }

                        float distance_traveled = recentTuples.getFirst().distanceTo(recentTuples.getLast());
                        if (distance_traveled < 50) {
                            Arrays.sort(speeds);
                            // Index 28 of 30 ascending speeds is the second highest, so a stop
                            // needs all but the fastest sample below 1; for example 29 samples at
                            // 0.5 and one at 4 give 0.5 and stop.
                            float median = speeds[28];

                            if (median < 1) {
                                CLog.i(TAG, "speed-based stop detector: stopping, median speed=" + median);
                                this.stopDrive();
                            }
                        } else {
                            CLog.i(TAG, "speed-based stop detector: traveled " + distance_traveled + " meters");
                        }
                    }
                }
            }
        }
    }

    // called every time there's a new activity
    private void evaluateUserActivity(UserActivityTuple tuple, long timeDiff) {
        // if not recording, check for start, if recording check for stop
        if (!isHighRecording()) {
            int ret = scoreInVehicle(tuple, timeDiff);
            if (ret == 0) {
                // While a GPS burst is running, the start waits; the score is kept for the next
                // tuple.
                if (stateMachine.isGpsActive()) {
                    CLog.i(TAG, "processNewUserActivityInput: waiting for GPS burst to finish");
                } else if (stateMachine.hasLikelyEstimate()) {
                    CLog.i(TAG, "processNewUserActivityInput: starting");
                    startDrive();
                } else {
                    CLog.i(TAG, "processNewUserActivityInput: GPS unlikely");
                    reset();
                }
            } else if (ret == 1) {
                CLog.i(TAG, "processNewUserActivityInput: ambiguous");
                // An ambiguous score does not reset, so later tuples keep adding to it while the
                // burst runs.
                stateMachine.requestGpsBurst();
            }
        } else {
            // Only result 2 acts here; 0 and 1 leave the drive running.
            int ret = scoreStop(tuple);
            if (ret == 2) {
                CLog.i(TAG, "processNewUserActivityInput: stopping");
                stopDrive();
            }
            lastStopCheckTime = clock.now();
        }
    }

    @Override
    void startDrive() {
        // Either refusal clears all scores and buffers, so detection starts from zero.
        if (isAirplaneModeOn(context)) {
            reset();
            CLog.i(TAG, "notifyAutoStart: not starting drive due to airplane mode");
        } else if (!stateMachine.isGpsOn()) {
            reset();
            CLog.i(TAG, "notifyAutoStart: not starting drive due to GPS disabled");
        } else {
            setDriveState(0);
            // Removing first keeps at most one pending in-drive check.
            handler.removeCallbacks(inDriveCheck);
            handler.postDelayed(inDriveCheck, 300000);
        }
    }

    @Override
    void setDriveState(int state) {
        // Scores and buffers are cleared before the broadcast, so no detector sees state from
        // before the change.
        reset();
        broadcastStartStop(TAG, state, DriveStartStopMethod.AUTOMATIC);
    }

    @Override
    public void setRecordingLevel(RecordingLevel level) {
        super.setRecordingLevel(level);
        reset();
        // Resetting lastLocationTime gives InDriveChecker a full noLocationTimeoutMs from the
        // level change.
        lastLocationTime = clock.now();
        if (level == RecordingLevel.HIGH) lastHighRecordingTime = clock.now();
    }

    // ---------------------------------------------------------------------------------------------
    // Algorithmic implementation
    // ---------------------------------------------------------------------------------------------

    // returns:
    // 0 - start the drive
    // 1 - ambiguous, request a GPS burst
    // 2 - no drive
    private int scoreInVehicle(UserActivityTuple tuple, long timeDiff) {
        int ret = 0;
        // With a baseline of 20, confidences of 60 then 40 add 40 then 20, for a score of 60.
        float increase = (tuple.inVehicleConfidence - settings.inVehicleBaseline);
        int prob = tuple.mostProbableActivity.code;
        if (prob == 0) {
            inVehicleCount++;
        } else {
            inVehicleCount--;
            if (inVehicleCount < 0) {
                inVehicleCount = 0;
            }
        }

        inVehicleScore += increase;
        if (inVehicleScore < 0) {
            inVehicleScore = 0;
        }
        // scoring
        if (inVehicleScore >= settings.startThreshold) {
            // Even above startThreshold, a start needs the current tuple to be code 0 and enough
            // such tuples counted; otherwise it is only ambiguous.
            if (prob == 0 && inVehicleCount >= settings.minInVehicleCount) {
                ret = 0;
            } else {
                ret = 1;
            }
        } else {
            ret = (inVehicleScore >= settings.ambiguousThreshold) ?  1 : 2;
        }
        return ret;
    }

    // returns 2 to stop the drive, 1 while ramping up, 0 otherwise
    private int scoreStop(UserActivityTuple tuple) {
        // Low vehicle confidence pushes toward stopping: confidence 5 with stopBaseline 90 adds 5,
        // while confidence 50 subtracts 40.
        float b_score = (100 - tuple.inVehicleConfidence) - settings.stopBaseline;
        float up = 0.0f;
        UserActivity activity = tuple.mostProbableActivity;
        int code = activity.code;
        float conf = activity.confidence;
        if (code == 3) { // still
            // Confidence above the pivot adds with stillUpWeight; below it, the gap is multiplied
            // by stillDownWeight, so a negative weight lowers the score, for example pivot 90,
            // confidence 70, weight -0.1 gives -2.
            if (conf >= settings.stillPivot) {
                up = (conf - settings.stillPivot) * settings.stillUpWeight;
            } else {
                up = (settings.stillPivot - conf) * settings.stillDownWeight;
            }
        } else if (code == 2 || code == 8 || code == 7) { // on foot, running, walking
            up = conf * settings.onFootWeight;
        } else if (code == 1) { // on bicycle
            up = conf * settings.bicycleWeight;
        } else if (code == 5) { // tilting
            up = conf * settings.tiltingWeight;
        } else if (code == 4) { // unknown
            up = conf * settings.unknownWeight;
        }

        // Codes not listed above add only b_score.
        stopScore += up + b_score;
        if (stopScore < 0) {
            stopScore = 0;
        }

        int ret = 0;
        long now = clock.now();
        if (stopScore >= settings.stopThreshold) {
            // A jump straight over the threshold with no ramp start, or a rise within rampTimeMs,
            // stops at once; a slower rise is checked against GPS speed.
            if (rampStartTime == -1 || now - rampStartTime <= settings.rampTimeMs) {
                CLog.i(TAG, "detectDriveStop: fast s_stop ramp up in " + (now - rampStartTime) + " (ms)");
                ret = 2;
            } else {
                // Passing 0 as for_start logs the reason only when speeds say stop.
                ret = checkSpeedSamples(settings.trafficSpeedThreshold, settings.trafficNonzeroThreshold, /*for_start*/ 0);
                if (ret != 2) {
                    CLog.i(TAG, "detectDriveStop: in traffic");
                    // Speeds show motion, so the stop score and buffers are cleared and the drive
                    // continues.
                    reset();
                    ret = 0;
                }
            }
        } else if (stopScore >= settings.stopAmbiguousThreshold) {
            ret = 1;
            // The ramp start is recorded on first entry into the band and kept until the score
            // drops below stopAmbiguousThreshold.
            if (rampStartTime == -1) {
                rampStartTime = now;
            }
        } else {
            ret = 0;
            // reset
            rampStartTime = -1;
        }
        return ret;
    }

    // returns 0 if the recent non-zero speeds average at least spd, else 2;
    // logs the reason when the result differs from for_start
    private int checkSpeedSamples(float spd, int nonzeroThres, int for_start) {
        // Zero speeds are left out of the average but still count toward len; for speeds 0, 4, 5,
        // 6 with spd 3 and nonzeroThres 3, the average is 5 and the result is 0.
        int len = recentTuples.size();
        int ret = 2;

        String dbg = "";
        // count of speeds above the airplane threshold
        int above_thres_cnt = 0;
        int nonzero = 0;
        float tot = 0;
        for (LocationTuple loc : recentTuples) {
            float sp = loc.sp;
            if (sp != 0.0) {
                ++nonzero;
                tot += sp;
            }
            if (sp > airplaneSpeedThreshold) {
                ++above_thres_cnt;
            }
        }

        // The airplane test comes first, so fast samples refuse the result however high the
        // average.
        if (above_thres_cnt > 3) {
            dbg = "airp: " + above_thres_cnt + "/" + len;
            ret = 2;
        } else if (nonzero < nonzeroThres) {
            dbg = "nonz: " + nonzero + "/" + len;
            ret = 2;
        } else {
            float avg = tot / nonzero;
            dbg = "nona: " + avg + " " + tot + " " + nonzero + " " + len;
            ret = (avg >= spd) ? 0 : 2;
        }

        if (for_start != ret) {
            CLog.i(TAG, dbg);
        }

        return ret;
    }

    @Override
    void reset() {
        resetInVehicleScore();
        resetStopScore();
        recentLocations.clear();
        recentTuples.clear();
        // Zero lets the distance detector run at its next chance.
        lastStopCheckTime = 0;
    }

    private void resetInVehicleScore() {
        inVehicleScore = 0;
        inVehicleCount = 0;
    }

    private void resetStopScore() {
        stopScore = 0;
        rampStartTime = -1;
    }

}
