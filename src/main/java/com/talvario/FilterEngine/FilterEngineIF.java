package com.talvario.FilterEngine;

import java.util.List;

/**
 * Implemented by the native FilterEngine and by FilterEngineStub, so callers can switch between
 * them without changing code.
 */
public interface FilterEngineIF {

    // called once to initialize the engine according to a particular account, clock type and phone ID


    public abstract int initialize(String accountId, String phoneId, int clockType,
                                   DuplicateListener duplicateListener, EngineEventListener engineEventListener, boolean outputFile);

    // call once to configure the engine according to a particular set of control flags

    public abstract int configure(boolean enableSEs, boolean useVehicleTypeX, boolean use3axis, boolean dumpJson, boolean recordRawGPS, String phoneId, int impactThreshold);

    // call to set the sensor collection rate

    public abstract int setRate(int rateSpec);

    // throws a sample of phone motion sensor data into the hopper

    abstract public int pushEvent(int sensorType, long timestamp, float convertedValue);

    // pushes a location fix to the engine
    public abstract int pushLoc(double latitude, double longitude, float accuracy, float bearing, float speed, float metersPerSecond, long timestamp, boolean b);

    // sends a buffer of tag data received from bluetooth
    public abstract void pushRawTagPacket(byte[] message);

    //push a message that the tag may now be inaccurate (e.g. if the tag is powered up again after having been powered off)
    public abstract void flagTagSeriesBreak();

    // tell the engine that the tag has disconnected
    public abstract int tagDisconnected();

    // sends a buffer of tag status downloaded from the Phone
    public abstract int pushRawTagStatus(byte[] status);

    // sends the Tag Battery Level received from bluetooth
    public abstract void setTagBatteryLevel(float level);

    // asks the engine for the latest JSON-formatted tag status
    public abstract String getTagStatusJson();

    // pushes some JSON text to the trace file as debug info
    public abstract int pushJSON(String tag, String jsonText);

    // pushes one entry from given list to the trace file as debug info
    public abstract int pushJSONListEntry(String tag, String jsonText);

    // pushes a json list to the trace file as debug info
    public abstract int pushJSONList(String tag, List<String> jsonTextList);

    // closes current trace file, if any, and begins a new one

    public abstract String closeFile();

    // call once to deactivate the engine and start cleaning up
    public abstract int shutdownEngine();

    // pushes the server timecode to the trace file for reference
    public abstract void pushServerTimestamp(long timeoffsetMsec);

    // get the Clock Manager clock
    public abstract long getClock();

    // throw in an integer to see if the JNI integer routines are working.
    public abstract void JNItest(int x);
}
