/*
 * Receives engine callbacks: typed events, such as the two request codes, and impact reports as
 * JSON.
 */
package com.talvario.FilterEngine;

public interface EngineEventListener {

    public final static int REQUEST_GPS_SAMPLES = 4;
    public final static int REQUEST_END_DRIVE   = 5;

    public int onEngineEvent(int eventType, int eventData);

    public int onImpactEvent(String json);
}
