/*
 * Holds a fixed snapshot of detector tuning values. The constructor copies each argument into the
 * final field of the same name, and nothing here reads or changes them afterwards. Because every
 * field is final, picking up changed preferences means building a new instance rather than
 * updating this one.
 */
package com.talvario.drivewell.service;

/**
 * The tuning values of GooglePlayDriveDetector, read from preferences by its loadSettings in
 * constructor-argument order.
 */
final class DriveDetectorSettings {
    /**
     * Back-reference to the detector these values belong to. Holding it keeps that detector
     * reachable for as long as this object is.
     */
    final GooglePlayDriveDetector owner;
    final float startThreshold;
    final float inVehicleBaseline;
    final int minInVehicleCount;
    final float ambiguousThreshold;
    /**
     * The int-typed millisecond fields top out at Integer.MAX_VALUE, 2147483647 ms or about 24.8
     * days. A caller narrowing a larger long value to fit them would get a wrapped, possibly
     * negative number.
     */
    final int startMonitorTimeoutMs;
    final int startGpsIntersampleMs;
    final long startGpsCheckDurMs;
    final float startSpeedThreshold;
    final int startNonzeroThreshold;
    /**
     * This field begins a run of ten consecutive floats, ending at stopAmbiguousThreshold.
     * Swapping two of them at the call site still compiles and silently stores each value in the
     * wrong field.
     */
    final float stopThreshold;
    final float stopBaseline;
    final float stillUpWeight;
    final float stillPivot;
    final float stillDownWeight;
    final float onFootWeight;
    final float bicycleWeight;
    final float tiltingWeight;
    final float unknownWeight;
    final float stopAmbiguousThreshold;
    final int rampTimeMs;
    /**
     * These four traffic fields repeat the types and order of the four start GPS fields (int,
     * long, float, int). The two groups are easy to confuse when editing the argument list.
     */
    final int trafficGpsIntersampleMs;
    final long trafficGpsCheckDurMs;
    final float trafficSpeedThreshold;
    final int trafficNonzeroThreshold;
    final long recentWindowMs;
    final long periodicCheckMs;
    final long assumeStillAfterMs;
    final long noLocationTimeoutMs;
    final long inDriveActivityCheckMs;
    final int stopDistanceMeters;
    final int netlocOverrideDelaySec;
    /**
     * Both flags are booleans and sit last in the argument list, so they too can be swapped
     * without a compile error.
     */
    final boolean netLocationEnabled;
    final boolean noStartIfWifiConnected;

    /**
     * Arguments bind purely by position, and many neighbouring parameters share a type. Any call
     * must follow this exact order, and adding or reordering a parameter means updating every call
     * the same way.
     */
    DriveDetectorSettings(GooglePlayDriveDetector owner,
                          float startThreshold,
                          float inVehicleBaseline,
                          int minInVehicleCount,
                          float ambiguousThreshold,
                          int startMonitorTimeoutMs,
                          int startGpsIntersampleMs,
                          long startGpsCheckDurMs,
                          float startSpeedThreshold,
                          int startNonzeroThreshold,
                          float stopThreshold,
                          float stopBaseline,
                          float stillUpWeight,
                          float stillPivot,
                          float stillDownWeight,
                          float onFootWeight,
                          float bicycleWeight,
                          float tiltingWeight,
                          float unknownWeight,
                          float stopAmbiguousThreshold,
                          int rampTimeMs,
                          int trafficGpsIntersampleMs,
                          long trafficGpsCheckDurMs,
                          float trafficSpeedThreshold,
                          int trafficNonzeroThreshold,
                          long recentWindowMs,
                          long periodicCheckMs,
                          long assumeStillAfterMs,
                          long noLocationTimeoutMs,
                          long inDriveActivityCheckMs,
                          int stopDistanceMeters,
                          int netlocOverrideDelaySec,
                          boolean netLocationEnabled,
                          boolean noStartIfWifiConnected) {
        // Each argument is stored unchanged, with no clamping or validation. A zero or negative
        // value passed in reaches the detector as is.
        this.owner = owner;
        this.startThreshold = startThreshold;
        this.inVehicleBaseline = inVehicleBaseline;
        this.minInVehicleCount = minInVehicleCount;
        this.ambiguousThreshold = ambiguousThreshold;
        this.startMonitorTimeoutMs = startMonitorTimeoutMs;
        this.startGpsIntersampleMs = startGpsIntersampleMs;
        this.startGpsCheckDurMs = startGpsCheckDurMs;
        this.startSpeedThreshold = startSpeedThreshold;
        this.startNonzeroThreshold = startNonzeroThreshold;
        this.stopThreshold = stopThreshold;
        this.stopBaseline = stopBaseline;
        this.stillUpWeight = stillUpWeight;
        this.stillPivot = stillPivot;
        this.stillDownWeight = stillDownWeight;
        this.onFootWeight = onFootWeight;
        this.bicycleWeight = bicycleWeight;
        this.tiltingWeight = tiltingWeight;
        this.unknownWeight = unknownWeight;
        this.stopAmbiguousThreshold = stopAmbiguousThreshold;
        this.rampTimeMs = rampTimeMs;
        this.trafficGpsIntersampleMs = trafficGpsIntersampleMs;
        this.trafficGpsCheckDurMs = trafficGpsCheckDurMs;
        this.trafficSpeedThreshold = trafficSpeedThreshold;
        this.trafficNonzeroThreshold = trafficNonzeroThreshold;
        this.recentWindowMs = recentWindowMs;
        this.periodicCheckMs = periodicCheckMs;
        this.assumeStillAfterMs = assumeStillAfterMs;
        this.noLocationTimeoutMs = noLocationTimeoutMs;
        this.inDriveActivityCheckMs = inDriveActivityCheckMs;
        this.stopDistanceMeters = stopDistanceMeters;
        this.netlocOverrideDelaySec = netlocOverrideDelaySec;
        this.netLocationEnabled = netLocationEnabled;
        this.noStartIfWifiConnected = noStartIfWifiConnected;
    }
}
