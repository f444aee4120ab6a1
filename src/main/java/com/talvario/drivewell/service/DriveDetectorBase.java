/*
 * Holds the state and helpers that drive detectors share: the injected context, handler, clock,
 * filter engine and Gson, the default shared preferences, enable flags and the current recording
 * level. Start and stop are announced as system broadcasts carrying a StartStopTuple, and toasts
 * go through the local broadcast manager. Fraud events are serialized to JSON and pushed into the
 * filter engine's "fraud" list. The deque helpers keep timestamped events in order, dropping
 * near-duplicates at the tail and expired entries at the head. Subclasses supply initialize().
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * contains most of the code shared across derived classes
 */
abstract class DriveDetectorBase {
    final Context context;
    final Handler handler;
    final SyncedClock clock;
    final FilterEngineIF filterEngine;
    final com.google.gson.Gson gson;
    final DriveWellNotificationManager tupleStore;
    final SharedPreferences preferences;
    /**
     * Built once from FraudTupleTypeToken, so Gson serializes tuples as FraudTuple.
     */
    final Type tupleType = new FraudTupleTypeToken(this).getType();
    boolean active = false;
    boolean detectionEnabled = true;
    boolean uploadEnabled = true;

    // read and written while synchronized on it
    RecordingLevel recordingLevel = RecordingLevel.LOW;
    // guards recordingLevel; the field itself changes, so it can't be its own lock
    private final Object recordingLevelLock = new Object();
    final Deque<LocationTuple> recentTuples = new ArrayDeque<LocationTuple>();

    public DriveDetectorBase(Context context, Handler handler, SyncedClock clock, FilterEngineIF filterEngine, com.google.gson.Gson gson, DriveWellNotificationManager tupleStore) {
        this.context = context;
        this.handler = handler;
        this.clock = clock;
        this.filterEngine = filterEngine;
        this.gson = gson;
        this.tupleStore = tupleStore;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * sets the current {@link RecordingLevel}.
     */
    public void setRecordingLevel(RecordingLevel level) {
        synchronized (recordingLevelLock) {
            recordingLevel = level;
        }
    }

    /**
     * Reads under the same lock as setRecordingLevel, so any thread sees the latest level written.
     */
    public boolean isHighRecording() {
        synchronized (recordingLevelLock) {
            return recordingLevel == RecordingLevel.HIGH;
        }
    }

    // broadcast a start or stop event.
    final void broadcastStartStop(String tag, int status, DriveStartStopMethod method, String testname) {
        RecordingLevel level;
        // Status 0 means start and maps to HIGH. Any other value, such as 1 from stopDrive, maps
        // to LOW.
        if (status == 0) {
            level = RecordingLevel.HIGH;
        } else {
            level = RecordingLevel.LOW;
        }
        StartStopTuple tuple = new StartStopTuple(level, method, clock);
        Intent broadcastIntent = new Intent(IntentResolver.qualifyAction(context, "action.START_STOP_CHANGE"));
        broadcastIntent.putExtra("extra.START_STOP_CHANGE", tuple);
        // The test tag extra is added only when a name is given; the three-argument overload
        // passes null.
        if (testname != null) {
            broadcastIntent.putExtra("extra.START_STOP_CHANGE_TAG", testname);
        }
        // Sent with Context.sendBroadcast, so receivers outside this process can get it, unlike
        // the toast in showToast.
        context.sendBroadcast(broadcastIntent);
        CLog.i(tag, "sent start_stop_change broadcast mode=" + (status == 0 ? "high" : "low") + " method=" + method);
    }

    final void broadcastStartStop(String tag, int startStop, DriveStartStopMethod method) {
        final String testname = null;
        broadcastStartStop(tag, startStop, method, testname);
    }

    final void startPriorityNetworkThread(String tag) {
        Intent priority = new Intent(IntentResolver.qualifyAction(context, "action.START_PRIORITY_NETWORK_THREAD"));
        context.sendBroadcast(priority);
    }

    final void showToast(String tag, String text) {
        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.MAKE_TOAST"));
        intent.putExtra("msg", text);
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager auto = LocalBroadcastManager.getInstance(context);
        auto.sendBroadcast(intent);
    }

    final <T extends TimedEvent> boolean addIfNotRecent(Deque<T> list, T tuple) {
        final boolean result;
        // Compares only with the newest entry. With a last ts of 1000, a tuple at 1400 is dropped
        // and one at 1500 is added. A tuple older than the last one also gives a difference under
        // 500 and is dropped, which keeps the deque in order.
        if (list.size() > 0 && tuple.ts - list.getLast().ts < 500) {
            result = false;
        } else {
            list.addLast(tuple);
            result = true;
        }
        return result;
    }

    /**
     * removes any entries older (by timestamp) than the provided value.
     *
     * @return true if there were changes
     */
    final <T extends TimedEvent> boolean removeOlderThan(Deque<T> list, long val) {
        final int sizeBefore = list.size();
        boolean gotChanges = false;
        // Stops at the first entry that is not older than val, so it relies on ascending
        // timestamps. For example, [100, 200, 300] with val 250 removes 100 and 200.
        while (!list.isEmpty() && list.getFirst().ts < val) {
            list.removeFirst();
            gotChanges = true;
        }
        return gotChanges;
    }

    final void pushFraudEvent(FraudTuple.FraudEvent event) {
        pushFraudTuple(new FraudTuple(event, clock));
    }

    final void pushFraudTuple(FraudTuple tuple) {
        // Serialized with tupleType, then appended as a JSON string to the filter engine's "fraud"
        // list.
        filterEngine.pushJSONListEntry("fraud", gson.toJson(tuple, tupleType));
    }

    public abstract void initialize();
}
