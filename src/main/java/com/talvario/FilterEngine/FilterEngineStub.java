package com.talvario.FilterEngine;

import android.os.Build;
import android.os.SystemClock;

import java.util.List;

public class FilterEngineStub implements FilterEngineIF {

    public FilterEngineStub(){
        // The counter starts at this thread's CPU time in milliseconds, not at zero, so the names
        // returned by closeFile differ from run to run.
        fCounter = android.os.SystemClock.currentThreadTimeMillis();
    }

    // called once to initialize the engine according to a particular account/phone

    public int initialize(String accountId, String phoneId, int clockType, DuplicateListener duplicateListener, EngineEventListener engineEventListener,
                          boolean outputFile){
        return 0;
    }

    // call once to configure the engine according to a particular set of control flags

    public int configure(boolean saveTagFile, boolean fusedEngine, boolean platformOrientation, boolean audioRecording, boolean enableFilterControls, String imageFormat, int width){
        return 0;
    }

    // call to set the sensor collection rate

    public int setRate(int value){
        return 0;
    }

    /**
     * The parameter names differ from the interface; only position matters, so the fourth argument
     * is still the bearing slot, and so on.
     */
    public int pushLoc(double latitude, double longitude, float altitude, float speed, float bearing, float accuracy, long timeSeconds, boolean locationType){
        return 0;
    }

    public int pushEvent(int type, long timestamp, float value){
        return 0;
    }

    // sends a buffer of tag data received from bluetooth

    public void pushRawTagPacket(byte[] message){
    }

    // sends a buffer of tag status downloaded from the Phone

    public int pushRawTagStatus(byte[] status){
        return 0;
    }

    // sends the Tag Battery Level received from bluetooth

    public void setTagBatteryLevel(float batteryLevel){
    }

        // asks the engine for the latest JSON-formatted tag status

    public String getTagStatusJson(){
        // Fixed text, not JSON; anything that parses this result will fail against the stub.
        return "Status JSON here";
    }

    // tell the engine that the tag has disconnected

    public int tagDisconnected(){
        return 0;
    }

    //push a message that the tag may now be inaccurate (e.g. if the tag is powered up again after having been powered off)
    public void flagTagSeriesBreak(){
    }

    // pushes some JSON text to the trace file as debug info

    public int pushJSON(String timestamp, String json){
        return 0;
    }

    // pushes one entry from given list to the trace file as debug info

    public int pushJSONListEntry(final String tag, final String jsonText) {
        return 0;
    }

    // pushes a json list to the trace file as debug info, one entry at a time

    public int pushJSONList(final String tag, final List<String> jsonTextList) {
        // Same loop as FilterEngine: entries are handled in order, the result is always 0, and a
        // null list throws NullPointerException.
        for (String jsonText : jsonTextList) {pushJSONListEntry(tag,jsonText);}
        return 0;
    }

    // returns a new name from an increasing counter

    long fCounter=0;
    public String closeFile(){
        // Returns the current value before incrementing it, e.g. a counter at 42 gives "42" and
        // then becomes 43. The counter is not synchronized.
        return "" + fCounter++;
    }

    // call once to deactivate the engine and start cleaning up

    public int shutdownEngine(){
        return 0;
    }

    // pushes the server timecode to the trace file for reference

    public void pushServerTimestamp(long timestamp){
    }

    // get the uptime clock, reported in microseconds

    public long getClock(){
        // Returns real microseconds since boot, so time still advances when the stub is in use.
        return getUptimeMicros();
    }

    // throw in an integer to see if the JNI integer routines are working.

    public void JNItest(int value){
    }

    private static long getUptimeMicros() {
        // SystemClock.elapsedRealtimeNanos is available from API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Dividing nanoseconds by 1000 drops the sub-microsecond part, e.g. 1999 ns gives 1
            // µs.
            return SystemClock.elapsedRealtimeNanos() / 1000;
        } else {
            // Before API 17 the value has only millisecond precision, always a multiple of 1000
            // µs.
            return SystemClock.elapsedRealtime() * 1000;
        }
    }

}
