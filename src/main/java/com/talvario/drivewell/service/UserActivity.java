/*
 * Holds one activity from Google Play services activity recognition: its numeric type, a readable
 * name and a confidence. newUserActivity builds it from a DetectedActivity, using getActivityName
 * to produce the name.
 */
package com.talvario.drivewell.service;

import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

class UserActivity {

    private static final String TAG = "UserActivity";

    /**
     * transient leaves the numeric code out of Java and Gson serialization, so only the name and
     * the confidence are written.
     */
    public final transient int code;
    public final String type;
    public final int confidence;

    public UserActivity(int code, String type, int confidence) {
        this.code = code;
        this.type = type;
        this.confidence = confidence;

    }

    public static UserActivity newUserActivity(DetectedActivity probableActivity)  {
        int activityType = probableActivity.getType();
        String typeString = getActivityName(activityType);
        int confidence = probableActivity.getConfidence();
        UserActivity ua = new UserActivity(activityType, typeString, confidence);
        return ua;
    }

    public static String getActivityName(int code) {
        String type;
        switch(code) {
            case DetectedActivity.IN_VEHICLE:
                type = "IN_VEHICLE";
                break;
            case DetectedActivity.ON_BICYCLE:
                type = "ON_BICYCLE";
                break;
            case DetectedActivity.ON_FOOT:
                type = "ON_FOOT";
                break;
            case DetectedActivity.STILL:
                type="STILL";
                break;
            case DetectedActivity.TILTING:
                type="TILTING";
                break;
            case DetectedActivity.UNKNOWN:
                type="UNKNOWN";
                break;
            case DetectedActivity.WALKING:
                type="WALKING";
                break;
            case DetectedActivity.RUNNING:
                type="RUNNING";
                break;
            // Codes not listed map to "unknown_type", which is kept apart from "UNKNOWN", the name
            // for DetectedActivity.UNKNOWN itself, and each is logged as an error.
            default: type="unknown_type";
                Log.e(TAG, "Unknown activity type");
            	break;
                }
        return type;
    }
}
