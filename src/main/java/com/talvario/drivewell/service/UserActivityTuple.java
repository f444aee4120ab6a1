package com.talvario.drivewell.service;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Summarizes one activity recognition result; only the activities list is serialized, while the
 * derived confidences are transient.
 */
class UserActivityTuple extends TimedEvent {

    // Expose the probable activities we care about.
    protected final List<UserActivity> activities;
    protected final transient UserActivity mostProbableActivity;
    private final transient ActivityRecognitionResult activityResult;

    protected final transient int inVehicleConfidence;
    protected final transient int isNotMovingConfidence;
    protected final transient int isStillConfidence;

    /**
     * Creates an instance of the UserActivityTuple
     *
     * @param result The ActivityRecognitionResult received from GMS
     * @param clock the sensor service clock
     */
    protected UserActivityTuple(ActivityRecognitionResult result, SyncedClock clock) {
        // The timestamp is taken from the clock at construction, not from the time in the
        // recognition result.
        super(clock);

        this.activities = new ArrayList<>();
        UserActivity mp = null;
        int inVehicleConf = 0, stillConf = 0;
        // Start with 100% that we are not moving.
        int isNotMoving = 100;

        this.activityResult = result;

        for (DetectedActivity probableActivity : result.getProbableActivities()) {
            UserActivity userActivity = UserActivity.newUserActivity(probableActivity);
            activities.add(userActivity);

            // Strict comparison, so on a tie the first activity listed wins; stays null if the
            // result holds no activities.
            if (mp == null || mp.confidence < userActivity.confidence) {
                mp = userActivity;
            }

            if (probableActivity.getType() == DetectedActivity.IN_VEHICLE) {
                inVehicleConf = probableActivity.getConfidence();
            }
            if (probableActivity.getType() == DetectedActivity.STILL) {
                stillConf = probableActivity.getConfidence();
            }
            // IN_VEHICLE also counts here, so it both sets inVehicleConf and lowers isNotMoving;
            // STILL, TILTING and UNKNOWN do not reduce it.
            if (probableActivity.getType() == DetectedActivity.ON_FOOT ||
                    probableActivity.getType() == DetectedActivity.ON_BICYCLE ||
                    probableActivity.getType() == DetectedActivity.IN_VEHICLE ||
                    probableActivity.getType() == DetectedActivity.RUNNING ||
                    probableActivity.getType() == DetectedActivity.WALKING) {
                isNotMoving -= probableActivity.getConfidence();
            }
        }
        this.mostProbableActivity = mp;
        this.inVehicleConfidence = inVehicleConf;
        this.isStillConfidence = stillConf;
        this.isNotMovingConfidence = isNotMoving;
    }

    /**
     * Does this tuple fall in the specified time range?
     * @param startTime the range
     * @param endTime the range
     * @return true if it's in the range (inclusive) or false otherwise
     */
    protected boolean isTimeWithin(long startTime, long endTime) {
        // Both ends are inclusive, so an event exactly at startTime or endTime counts.
        return (ts >= startTime) && (ts <= endTime);
    }

    @Override
    public String toString() {
        return activityResult.toString();
    }
}
