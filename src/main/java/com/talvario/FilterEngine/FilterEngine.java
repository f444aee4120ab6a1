package com.talvario.FilterEngine;

import android.os.Build;
import android.os.SystemClock;

import java.util.List;

/**
 * These methods are implemented in native code, so the native library must be loaded before any of
 * them are called, or they throw UnsatisfiedLinkError.
 */
public class FilterEngine implements FilterEngineIF {

    public final static int SENSOR_TYPE_OBD_SPEED = 103;
    public final static int SENSOR_TYPE_OBD_RPM = 104;

    // called once to initialize the engine according to a particular account, clock type and phone ID

    public native int initialize(String accountId, String phoneId, int clockType,
                                 DuplicateListener duplicateListener, EngineEventListener engineEventListener, boolean outputFile);

    // call once to configure the engine according to a particular set of control flags

    public native int configure(boolean enableSEs, boolean useVehicleTypeX, boolean use3axis, boolean dumpJson, boolean recordRawGPS, String phoneId, int impactThreshold);

    // call to set the sensor collection rate

    public native int setRate(int rateSpec);

    // throws a sample of phone motion sensor data into the hopper

    public native int pushEvent(int sensorType, long timestamp, float convertedValue);

    // pushes a location fix to the engine
    public native int pushLoc(double latitude, double longitude, float accuracy, float bearing, float speed, float metersPerSecond, long timestamp, boolean b);

    // sends a buffer of tag data received from bluetooth
    public native void pushRawTagPacket(byte[] message);

    //push a message that the tag may now be inaccurate (e.g. if the tag is powered up again after having been powered off)
    public native void flagTagSeriesBreak();

    // tell the engine that the tag has disconnected
    public native int tagDisconnected();

    // sends a buffer of tag status downloaded from the Phone
    public native int pushRawTagStatus(byte[] status);

    // sends the Tag Battery Level received from bluetooth
    public native void setTagBatteryLevel(float level);

    // asks the engine for the latest JSON-formatted tag status
    public native String getTagStatusJson();

    // pushes some JSON text to the trace file as debug info
    public native int pushJSON(String tag, String jsonText);

    // pushes one entry from given list to the trace file as debug info
    public native int pushJSONListEntry(String tag, String jsonText);

    // pushes a json list to the trace file as debug info, one entry at a time
    public int pushJSONList(String tag, List<String> jsonTextList) {
        // Entries are pushed one at a time in list order; the result of each push is ignored and
        // the method always returns 0. A null list throws NullPointerException.
        for (String item : jsonTextList) {
            pushJSONListEntry(tag, item);
        }
        return 0;
    }

    // closes current trace file, if any, and begins a new one

    public native String closeFile();

    // call once to deactivate the engine and start cleaning up
    public native int shutdownEngine();

    // pushes the server timecode to the trace file for reference
    public native void pushServerTimestamp(long timeoffsetMsec);

    // get the Clock Manager clock
    public native long getClock();

    // throw in an integer to see if the JNI integer routines are working.
    public native void JNItest(int x);

    /**
     * Microseconds since boot: from API 17 nanoseconds are divided by 1000 (e.g. 2500000 ns gives
     * 2500 µs), and earlier milliseconds are multiplied by 1000. This method is not called from
     * the code in this class.
     */
    private static long getUptimeMicros() {
        return Build.VERSION.SDK_INT >= 17 ? SystemClock.elapsedRealtimeNanos() / 1000L
                : SystemClock.elapsedRealtime() * 1000L;
    }
}
