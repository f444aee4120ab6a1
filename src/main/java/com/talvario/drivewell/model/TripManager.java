/*
 * Keeps a local SQLite store of the user's trips, their transportation-mode and business labels,
 * and geocodes, and writes server trip lists and labels into it. The constructor opens one
 * writable database and hands it to the vehicle, geocode and results-download helpers, so all four
 * share it; writes here are wrapped in synchronized(database) while reads are not. register (when
 * the host is ready) and an AUTHENTICATED event queue remote fetches of the trip list and labels
 * and register the helpers once. Incoming trips go through recordDrives, which upserts rows, keeps
 * completed trips from being downgraded, and refreshes the latest completed end time and the
 * perfect-streak counts. User label changes are stored as dirty rows and handed to a forced
 * SetDriveLabelsTask; markLabelsClean clears the flag only on rows whose values are unchanged.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DateTimePositionGeocode;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MyStreaks;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.model.types.Vehicle;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class TripManager extends PreferenceCache {

    private static final String TABLE_TRIPS = "trips";
    private static final String TABLE_LABELS = "drive_labels";
    private static final String TABLE_GEOCODE = "geocode";
    /**
     * Package-visible keys for the drive label and drive list sequence numbers; resetSequences
     * sets both back to 0.
     */
    static final String PREF_DRIVE_LABEL_SEQUENCE = "com.talvario.drivewell.DRIVE_LABEL_SEQUENCE";
    static final String PREF_DRIVE_LIST_SEQUENCE = "com.talvario.drivewell.DRIVE_LIST_SEQUENCE";
    /**
     * Holds the policy effective date in epoch milliseconds; the constructor loads it and
     * setPolicyEffectiveDate rewrites it.
     */
    private static final String PREF_TRIP_LIST_POLICY_EFFECTIVE_DATE = "com.talvario.drivewell.TRIP_LIST_POLICY_EFFECTIVE_DATE";
    private static final String PREF_LATEST_MM_END_TIME = "com.talvario.drivewell.LATEST_MM_END_TIME";
    /**
     * Public keys that updateFactoids writes with the current and best perfect-trip streak counts.
     */
    public static final String PREF_FACTOID_CURRENT_STREAK = "com.talvario.drivewell.FACTOID_CURRENT_STREAK";
    public static final String PREF_FACTOID_BEST_STREAK = "com.talvario.drivewell.FACTOID_BEST_STREAK";
    public static final String TAG = "TripManager";
    /**
     * Matches any row whose state code is not 0, while state=0 is what queryTrips uses for trips
     * that are done recording; hideStaleTrips combines it with TRIP_HIDE.
     */
    private static final String RECORDING = "state!=0";

    /**
     * readTripSummary reads these columns by position (for example 18 is tag_mac_address and 28 is
     * star_rating_roads), so inserting or reordering entries shifts every later index. drive_id is
     * exposed as _id, the column name Android's CursorAdapter requires.
     */
    static final String[] tripColumns = {
            "drive_id as _id",
            "state",
            "start_ts", "start_lat", "start_lon",
            "end_ts", "end_lat", "end_lon",
            "star_rating", "trip_distance",
            "tz", "processing_sequence",
            "star_rating_accel", "star_rating_brake", "star_rating_turn",
            "star_rating_speeding", "star_rating_motion", "night",
            "tag_mac_address", "primary_driver", "passenger_star_rating",
            "tag_only",
            "classification_label",
            "star_rating_night",
            "star_rating_smoothness",
            "star_rating_awareness",
            "drive_score",
            "stop_reason",
            "star_rating_roads",
    };
    /**
     * updateFactoids reads index 6 of this list, which is star_rating_motion.
     */
    static final String[] starColumns = {
            "drive_id as _id", "star_rating",
            "star_rating_accel", "star_rating_brake", "star_rating_turn",
            "star_rating_speeding", "star_rating_motion", "star_rating_night",
            "star_rating_smoothness", "star_rating_awareness", "drive_score",
    };

    /**
     * Lets hideStaleTrips skip rows that are already hidden.
     */
    private static final String TRIP_HIDE = "hide != 1";

    /**
     * readTripLabel and getLabelMode depend on these positions: 1 is drive_id, 2 is mode, 3 is
     * is_dirty, 4 is business_mode and 5 is business_note.
     */
    static final String[] labelColumns = {"_id", "drive_id", "mode", "is_dirty", "business_mode", "business_note"};

    GeocodeManager geocodes;
    S3ResultsDownloader syncState;
    SQLiteDatabase database;
    /**
     * Guards the one-time register and unregister of the geocode and results-download helpers, so
     * repeated startSync calls register them only once.
     */
    boolean started = false;
    /**
     * Each non-empty recordDrives batch overwrites this flag rather than adding to it;
     * notifyIfPending reads it.
     */
    boolean hasPendingResults = false;
    /**
     * Zero means no policy date is set, and getWindowStart then falls back to the retention span.
     */
    long policyEffectiveDate = 0;
    /**
     * 90 days is 7,776,000,000 ms. The L suffixes keep the product in long arithmetic, since it is
     * far above the int maximum of 2,147,483,647.
     */
    long retentionMillis = 90L * 24L * 3600L * 1000L;

    VehicleTagsManager vehicles;

    TripManager(ModelHost environment) {
        super(environment);
        TripDatabaseHelper databaseHelper = new TripDatabaseHelper(this, environment.getContext());
        // This one connection is shared with the three helpers built below and used by every query
        // in this class.
        database = databaseHelper.getWritableDatabase();
        
        vehicles = new VehicleTagsManager(environment, database);
        geocodes = new GeocodeManager(environment, database);
        syncState = new S3ResultsDownloader(environment, database);

        policyEffectiveDate = environment.getPreferences().getLong(PREF_TRIP_LIST_POLICY_EFFECTIVE_DATE, 0);
    }

    @SuppressWarnings("unused")
    protected final VehicleTagsManager getVehicles() {
        return vehicles;
    }

    @Override
    final void register() {
        super.register();

        // Syncing waits for a ready host, but stale trips are hidden on every register.
        if (environment.isReady()) {
            startSync(Delay.OK);
        }
        hideStaleTrips();
    }

    final void refreshLocale() {
        Locale locale = Locale.getDefault();
        // Hands the current default locale to the geocode cache; countLabels only walks the label
        // rows.
        geocodes.onLocaleChanged(locale);
        countLabels();
    }

    private void startSync(Delay delay) {
        // Both fetches are queued on every call. Only helper registration is guarded by started.
        fetchTripList(delay, null);
        fetchTripLabels(delay, null);
        if (!started) {
            geocodes.register();
            Locale locale = Locale.getDefault();
            geocodes.onLocaleChanged(locale);

            syncState.register();
            started = true;
        }
    }

    protected final void notifyIfPending() {
        if (hasPendingResults) {
            // The Handler is bound to the main looper, so OkDelayRunner runs on the UI thread
            // whatever thread calls this.
            Handler handler = new Handler(environment.getContext().getMainLooper());
            handler.post(new OkDelayRunner(this));
        }
    }

    @Override
    final void unregister() {
        super.unregister();
        // Only unregisters the helpers if startSync registered them, and clears started so a later
        // startSync registers them again.
        if (started) {
            geocodes.unregister();

            syncState.unregister();
            started = false;
        }
    }

    /**
     * Called through the Otto bus. AUTHENTICATED syncs at once with Delay.NONE, and DEREGISTERED
     * deletes all local trip, label and geocode rows.
     */
    @Subscribe
    public final void onAuthStateChange(AuthStateChange event) {
        switch (event) {
            case AUTHENTICATED:
                startSync(Delay.NONE);
                break;
            case DEREGISTERED:
                clearTables();
                break;
        }
    }

    private void clearTables() {
        // Only these three tables are emptied here.
        String[] tables = {TABLE_TRIPS, TABLE_LABELS, TABLE_GEOCODE};
        for (String table : tables) {
            // Each table gets its own try, so a failed delete is logged and the remaining tables
            // are still cleared.
            try {
                synchronized(database) {
                    database.delete(table, null, null);
                }
            } catch (Exception ex) {
                CLog.w(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Called when any of the trip data has changed, either locally or remotely.
     */
    @Subscribe
    public final void onTripsChanged(TripListChange event) {
        // Both cases start a ProcessedTripSummaryPost thread and a TripListLoader thread. A REMOTE
        // change also asks the task store for the user summary, but only when a task store exists.
        switch (event) {
            case REMOTE:
                startSyncThread();
                startTripReload();
                if (environment.getTaskStore() != null) {
                	environment.getTaskStore().fetchUserSummary(Delay.NONE, null);
                }
                break;
            case LOCAL:
                startSyncThread();
                startTripReload();
                break;
        }
    }

    public final void fetchTripList(Delay delay, Callback<TripListResponse> callback) {
        // The delay goes both to the task and to the scheduler, together with the caller's
        // callback.
        GetDriveListTask task = new GetDriveListTask(delay, callback, environment);

        environment.getRemoteTaskScheduler().enqueue(task, delay, callback);
    }

    public final void startTripReload() {
        // Every call starts a new thread, so overlapping changes can run several loaders at the
        // same time.
        Thread t = new Thread(new TripListLoader(this, null));
        t.start();
    }

    public final void fetchTripLabels(Delay delay, Callback<TripLabelsResponse> callback) {
        // Unlike the trip list task, this task is built without the delay; only the scheduler
        // receives it.
        GetDriveLabelsTask task = new GetDriveLabelsTask(callback, environment);

        environment.getRemoteTaskScheduler().enqueue(task, delay, callback);
    }

    final boolean isSyncReady() {
        // Ready means the results downloader reports drives still pending.
        return syncState.hasPendingDrives();
    }

    private void hideStaleTrips() {
        TripSummary lastTrip = getLastProcessedTrip();
        // Uses the end of the newest processed driver trip as the reference. For example, if it
        // ended at T, every row with a non-zero state that started before T minus 86,400,000 ms
        // and is not hidden gets hide=1. With no such trip, nothing is hidden.
        if (lastTrip != null && lastTrip.end != null && lastTrip.end.ts != null) {
            long oneDayAgo = lastTrip.end.ts.getTime()-24*3600*1000L;
            ContentValues vals = new ContentValues();
            vals.put("hide", 1);
            String where = RECORDING + " and start_ts < ? and " + TRIP_HIDE;
            String[] whereArgs = { oneDayAgo+"" };
            synchronized (database) {
                database.update(TABLE_TRIPS, vals, where, whereArgs);
            }
        }
    }

    private long queryLatestMMEndTime() {
        Cursor c = null;
        try {
            String[] columns = new String[]{"drive_id", "end_ts"};
            // Only completed (state 0) trips that started after the window start count. Sorting by
            // end_ts descending with limit 1 gives the latest end time, and -1 is returned when
            // there is none.
            String selection = "start_ts>? and state=0";
            String[] selectionArgs = windowStartArgs();
            String orderBy = "end_ts desc";
            String limit = "1";
            c = database.query(TABLE_TRIPS, columns, selection, selectionArgs, null, null, orderBy, limit);
            if (c.getCount() == 0) {
                CLog.w(TAG, "getLatestMMEndTime no trips in MM table");
                return -1;
            }
            c.moveToNext();
            String driveId = c.getString(0);
            long latestEndTime = c.getLong(1);
            return latestEndTime;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null when the drive has no row or the query throws, and callers treat null as a
     * drive that is not stored yet.
     */
    private TripState getTripState(String driveId) {
        Cursor c = null;
        try {
            String[] columns = {"state"};
            String selection = "drive_id=?";
            c = database.query(TABLE_TRIPS, columns, selection, new String[]{driveId+""},
                null, null, null, "1");
            if (c.getCount() > 0) {
                c.moveToNext();
                return TripState.getDriveState(c.getInt(0));
            }
        } catch (Exception ex) {
            CLog.e(TAG, "getTripState " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * @return true if any trips were added or updated
     */
    final synchronized boolean recordDrives(List<? extends TripSummary> tripList, String mpHint) {
        // An empty or null list returns false and leaves hasPendingResults as it was.
        if (tripList == null || tripList.size() == 0) {
            return false;
        }
        int insertCount = 0;
        int updateCount = 0;
        int skipCount = 0;
        int hideCount = 0;
        int processedCount = 0;
        boolean hasNewResults = false;
        for (TripSummary trip : tripList) {
            boolean skipTrip = false;
            try {
                ContentValues vals = new ContentValues();
                if (trip.hide) {
                    hideCount++;
                }
                // A missing timestamp is stored as 0, which is always earlier than the window
                // start, so such rows never appear in windowed queries.
                if (trip.start != null && trip.start.ts != null) {
                    vals.put("start_ts", trip.start.ts.getTime());
                } else {
                    vals.put("start_ts", 0);
                }
                if (trip.end != null && trip.end.ts != null) {
                    vals.put("end_ts", trip.end.ts.getTime());
                } else {
                    vals.put("end_ts", 0);
                }
                if (trip.tripState == null) { // a missing state is treated as complete
                    trip.tripState = TripState.COMPLETE;
                }
                if (trip.tripState == TripState.WAITING_FOR_RESULTS) {
                    hasNewResults = true;
                }
                // A stored COMPLETE trip stays COMPLETE: a non-complete update is only counted as
                // skipped, while a COMPLETE-to-COMPLETE update is still written.
                TripState oldState = getTripState(trip.driveId);
                if (oldState != null && oldState == TripState.COMPLETE && trip.tripState != TripState.COMPLETE) {
                    skipTrip = true; // do not update from Complete to anything else
                }
                if (skipTrip) {
                    skipCount++;
                } else {
                    // A missing start or end position is stored as 0.0 coordinates.
                    vals.put("start_lat", trip.start!=null?trip.start.lat:0.0);
                    vals.put("start_lon", trip.start!=null?trip.start.lon:0.0);
                    vals.put("end_lat", trip.end!=null?trip.end.lat:0.0);
                    vals.put("end_lon", trip.end!=null?trip.end.lon:0.0);
                    vals.put("tag_mac_address", trip.tagMacAddress);
                    if (trip.tripState == TripState.COMPLETE) {
                        // A COMPLETE trip must be a ProcessedTripSummary. Otherwise the cast
                        // throws, the catch below logs it, and the trip is not stored.
                        ProcessedTripSummary summary = ((ProcessedTripSummary) trip);
                        vals.put("star_rating", summary.starRating);
                        vals.put("star_rating_accel", summary.starRatingAccel);
                        vals.put("star_rating_brake", summary.starRatingBrake);
                        vals.put("star_rating_turn", summary.starRatingTurn);
                        vals.put("star_rating_speeding", summary.starRatingSpeeding);
                        vals.put("star_rating_motion", summary.starRatingPhoneMotion);
                        vals.put("star_rating_night", summary.starRatingNight);
                        vals.put("star_rating_smoothness", summary.starRatingSmoothness);
                        vals.put("star_rating_awareness", summary.starRatingAwareness);
                        vals.put("star_rating_roads", summary.starRatingRoads);
                        vals.put("night", summary.night?1:0);
                        vals.put("drive_score", summary.score);
                        // A null stop reason or classification is left out of vals, so an update
                        // keeps whatever the row already held.
                        if (summary.stopReason != null) {
                            vals.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(summary.stopReason));
                        }
                        vals.put("primary_driver", summary.primaryDriver?1:0);
                        vals.put("passenger_star_rating", summary.passengerStarRating);
                        vals.put("tag_only", summary.tagOnly?1:0);
                        if (summary.classificationLabel != null) {
                            vals.put("classification_label", UserTransportationMode.getUserTransportationModeCode(summary.classificationLabel));
                        }
                        processedCount++;
                    } else {
                        // An incomplete trip is hidden when neither end has a usable position. A
                        // null start with end (0,0) gives hide=1, while start (0,0) with any
                        // non-zero end gives hide=0.
                        if ((trip.start == null || (trip.start.lat == 0 && trip.start.lon == 0))
                                && (trip.end == null || (trip.end.lat == 0 && trip.end.lon == 0))) {
                            vals.put("hide", 1);
                        } else {
                            vals.put("hide", 0);
                        }
                    }
                    // Posted once when a trip first becomes COMPLETE, including a brand-new row
                    // whose old state is null. It is posted before the row is written below.
                    if (trip.tripState == TripState.COMPLETE
                            && oldState != TripState.COMPLETE) {
                        BusProvider.getBus().post(AppEvent.NEW_DRIVE_RESULTS);
                    }
                    vals.put("processing_sequence", trip.processingSequence);
                    vals.put("trip_distance", trip.distanceMapmatchedKm);
                    if (trip.tz != null) {
                        vals.put("tz", trip.tz.getID());
                    }
                    // set the user hide option only once the trip is complete
                    if (trip.tripState == TripState.COMPLETE) {
                        vals.put("hide", trip.hide?1:0);
                    }
                    // tripState cannot be null here because the check above replaces null with
                    // COMPLETE.
                    vals.put("state", trip.tripState != null ? TripState.getCode(trip.tripState) : 0);
                    if (trip.start != null) {
                        // Every stored trip's endpoints are queued for geocoding, including 0,0
                        // positions.
                        geocodes.addLatLon(trip.start.lat, trip.start.lon);
                    }
                    if (trip.end != null) {
                        geocodes.addLatLon(trip.end.lat, trip.end.lon);
                    }

                    synchronized(database) {
                        // An upsert keyed by drive_id: update first, and insert with drive_id
                        // added only when no row matched.
                        int updated = database.update(TABLE_TRIPS, vals, "drive_id = ?", new String[]{trip.driveId});
                        if (updated == 0) {
                            vals.put("drive_id", trip.driveId);
                            database.insert(TABLE_TRIPS, null, vals);
                            insertCount++;
                        } else {
                            updateCount++;
                        }
                    }
                }
            } catch (Exception ex) {
                CLog.e(TAG, "recordDriveList " + ex.getMessage());
            }
        }
        // Reflects only this batch: true when at least one trip in it was WAITING_FOR_RESULTS.
        hasPendingResults = hasNewResults;

        try {
            // These steps run after every trip is stored, so they see the whole batch. A failure
            // here is logged, and the return value still comes from the counts.
            long latestEndTime = queryLatestMMEndTime();
            if (latestEndTime > 0) {
                saveLatestMMEndTime(latestEndTime);
            }
            // Streaks are recomputed only when this batch stored at least one COMPLETE trip.
            if (processedCount > 0) {
                updateFactoids();
            }
        } catch (Exception ex) {
            CLog.e(TAG, "getLatestMMEndTime exception", ex);
        }
        return updateCount > 0 || insertCount > 0;
    }

    private void saveLatestMMEndTime(long endTime) {
        storeLong(PREF_LATEST_MM_END_TIME, endTime, TAG);
    }

    final long getLatestMMEndTime() {
        // Returns 0 if no end time has been saved yet.
        return environment.getPreferences().getLong(PREF_LATEST_MM_END_TIME, 0);
    }

    private long getWindowStart() {
        long policyEffectiveDate = this.policyEffectiveDate;
        long now = System.currentTimeMillis();
        long retro = now-retentionMillis;
        // The policy date is used only when it is set, not in the future, and not older than the
        // retention span. For example, with now at day 100, retro is day 10: a policy date of day
        // 30 gives day 30, while day 5 or day 120 gives day 10.
        long window = (policyEffectiveDate > 0 && now >= policyEffectiveDate && policyEffectiveDate >= retro) ? policyEffectiveDate : retro;
        return window;
    }
    
    private String[] windowStartArgs() {
        return new String[] {getWindowStart()+""};
    }

    @SuppressWarnings("unused")
	private void countLabels() {
        Cursor c = null;
        try {
            c = database.query(TABLE_LABELS, labelColumns, null, null, null, null, null, null);
            int n=0;
            while (c.moveToNext()) {
                n++;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Recomputes the current and best runs of perfect driver trips across every visible completed
     * trip, with no window filter. The results are saved to preferences and posted as MyStreaks.
     */
    private void updateFactoids() {
        Cursor c = null;
        try {
            String selection = "hide=0 and state=0";
            String orderBy = "start_ts desc";
            String[] ratingColumns = starColumns;
            c = database.query(TABLE_TRIPS, ratingColumns, selection, null, null, null, orderBy, null);
            int currentPerfectStreak = -1;
            int bestPerfectStreak = -1;
            int perfectStreak = 0;
            String driveId;
            float starRating;
            while (c.moveToNext()) {
                driveId = c.getString(0);
                // Only a stored label decides the mode here; an unlabeled trip counts as a driver
                // trip, and its classification is not consulted.
                UserTransportationMode mode = getLabelMode(driveId);
                if (mode == null) {
                    mode = UserTransportationMode.DRIVER;
                }
                if (mode != UserTransportationMode.DRIVER) {
                    continue;
                }
                // A value of exactly 5 extends the run, a negative value is passed over without
                // breaking it, and any other value ends the run.
                starRating = c.getFloat(6);
                if (starRating == 5) {
                    perfectStreak++;
                } else if (starRating < 0) {
                    // continue, but do not increment
                } else {
                    // The first broken run is the current streak. With newest-first ratings
                    // 5,5,3,5,5,5,-1,2, the 3 sets current to 2 and best to 2. The 2 then raises
                    // best to 3. The result is current 2 and best 3.
                    if (currentPerfectStreak == -1) {
                        currentPerfectStreak = perfectStreak; // save streak from now
                    }
                    bestPerfectStreak = Math.max(bestPerfectStreak, perfectStreak);
                    perfectStreak = 0; // start a new streak
                }
            }
            // With no trips at all, both counts end as 0 rather than -1.
            if (currentPerfectStreak == -1) { // no non-perfect trips found, so save current streak
                currentPerfectStreak = perfectStreak;
            }
            bestPerfectStreak = Math.max(bestPerfectStreak, perfectStreak);

            SharedPreferences prefs = environment.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_FACTOID_CURRENT_STREAK, currentPerfectStreak);
            editor.putInt(PREF_FACTOID_BEST_STREAK, bestPerfectStreak);
            // apply writes asynchronously, so the posted MyStreaks event can arrive before the
            // preferences are on disk.
            editor.apply();

            MyStreaks streaks = new MyStreaks(currentPerfectStreak, bestPerfectStreak);
            BusProvider.getBus().post(streaks);
        } catch (Exception ex) {
            CLog.e(TAG, "updateFactoid " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    final ProcessedTripSummary getLastProcessedTrip() {
        Cursor c = null;
        try {
            // No tag and no limit, keeping only done-recording rows, ordered newest first within
            // the window.
            c = queryTrips(null, 0, true);
            if (c.getCount() == 0) {
                c.close();
                return null;
            }
            while (c.moveToNext()) {
                ProcessedTripSummary summary = readTripSummary(c);
                UserTransportationMode mode = resolveTransportationMode(summary);
                // The first trip whose resolved mode is DRIVER and that is not tag-only is
                // returned. The method returns null if none qualifies or a read fails.
                if (mode == UserTransportationMode.DRIVER && !summary.tagOnly) {
                    return summary;
                }
            }
        } catch (Exception ex) {
            CLog.e(TAG, "getLastProcessedTrip " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    // Runs the processed trip summary post on a background thread
    public final void startSyncThread() {
        // Every call starts a new thread, as with startTripReload.
        Thread t = new Thread(new ProcessedTripSummaryPost(this));
        t.start();
    }

    /**
     * The cursor must come from a query using tripColumns, since every field is read by position.
     * The geocode lookups use the stored coordinates read as floats, and a missing lookup leaves
     * that endpoint's geocode null.
     */
    @SuppressWarnings("ConstantConditions")
    final ProcessedTripSummary readTripSummary(Cursor c) {
        GeocodeLookupResult startLookup = geocodes.getGeocodeResult(c.getFloat(3), c.getFloat(4));
        GeocodeLookupResult endLookup = geocodes.getGeocodeResult(c.getFloat(6), c.getFloat(7));

        DateTimePositionGeocode start = new DateTimePositionGeocode(new Date(c.getLong(2)), (float) c.getDouble(3),
                (float) c.getDouble(4), startLookup != null ? startLookup.result : null);
        DateTimePositionGeocode end = new DateTimePositionGeocode(new Date(c.getLong(5)), (float) c.getDouble(6),
                (float) c.getDouble(7), endLookup != null ? endLookup.result : null);
        // The vehicle is looked up by the tag MAC address in column 18.
        Vehicle vehicle = vehicles.getVehicle(c.getString(18));
        return new ProcessedTripSummary(c.getString(0), c.getInt(11), false /*hasAccelerometer*/,
                        TimeZone.getTimeZone(c.getString(10)),
                        start, end, c.getFloat(9)/*distanceMapmatchedProcessedKm*/, TripState.getDriveState(c.getInt(1)),
                        c.getFloat(8)/*starRating*/,
                        c.getFloat(12), c.getFloat(13), c.getFloat(14), c.getFloat(15), c.getFloat(16),
                        c.getFloat(23)/*star_rating_night*/, c.getFloat(24)/*star_rating_smoothness*/,
                        c.getFloat(25)/*star_rating_awareness*/,
                        c.getFloat(28)/*star_rating_roads*/,
                        c.getInt(17) == 1/*night*/,
                        c.getString(18)/*tag_mac_address*/, c.getInt(19) == 1/*primary_driver*/,
                        c.getFloat(20)/*passenger_star_rating*/,
                        c.getInt(21)/*tag_only*/ == 1,
                        UserTransportationMode.getUserTransportationMode(c.getInt(22))/*classificationLabel*/,
                        c.getFloat(26)/*drive_score*/,
                        DriveStartStopMethod.getDriveStartStopMethod(c.getInt(27))/*stop_reason*/,
                        vehicle
        );
    }

    // @param tagMacAddress if non-null and non-empty, only get drives recorded with this tag
    final Cursor queryTripsByTag(String tagMacAddress) {
        // A null or empty tag falls through to the detector-based or unfiltered branch of
        // queryTrips.
        return queryTrips(tagMacAddress, 0, false);
    }

    /**
     * @param tagMacAddress if non-null, only get drives recorded with this tag
     * @param limit the maximum number of rows to return
     * @param ignoreRecording if true, only get drives that are done recording
     */
    @SuppressWarnings("unused")
    private Cursor queryTrips(String tagMacAddress, int limit, boolean ignoreRecording) {
        // A limit of 0 or less adds no LIMIT clause.
        String limitStr = null;
        if (limit > 0) {
            limitStr = limit+"";
        }
        // Every branch below keeps only rows that started after the same window start.
        long ts0 = getWindowStart();
        Cursor c = null;

        // filter if being asked for a specific tag
        if (tagMacAddress != null && !tagMacAddress.isEmpty()) {
            // The tag branch does not apply ignoreRecording, so recording trips for that tag are
            // returned as well.
            String tagWhere = "hide=0 and tag_mac_address=? and start_ts>?";
            String[] tagWhereArgs = new String[] {tagMacAddress, ts0+""};
            String orderBy = "start_ts desc";

            c = database.query(TABLE_TRIPS, tripColumns, tagWhere, tagWhereArgs, null, null, orderBy, limitStr);

        } else if (environment.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG && vehicles.getVehicleCount() > 0) {
            // with linked vehicles, keep only untagged, primary driver and linked vehicle trips
            String tagOnlyWhere = "start_ts>? and hide=0 and "
                    + "((tag_mac_address is null) or (primary_driver=1) or (tag_mac_address in (select mac from linked_vehicles)))"
                    + (ignoreRecording?" and state=0":"");
            // The subquery reads linked_vehicles from the same database, so a trip from a tag that
            // is no longer linked drops out unless it is marked primary_driver.
            String[] tagOnlyWhereArgs = {""+ts0};
            c = database.query(TABLE_TRIPS, tripColumns, tagOnlyWhere, tagOnlyWhereArgs, null, null, "start_ts desc", limitStr);

        } else {
            // unfiltered request: return all drives within the window

            String selection = "start_ts>? and hide=0" + (ignoreRecording?" and state=0":"");
            String[] selectionArgs = {""+ts0};
            String orderBy = "start_ts desc";
            c = database.query(TABLE_TRIPS, tripColumns, selection, selectionArgs, null, null, orderBy, limitStr);
        }
        return c;
    }

    final void saveTripLabels(List<TripLabel> labels) {
        // A null or empty list is a no-op.
        if (labels == null || labels.size() == 0) {
            return;
        }
        for (TripLabel label : labels) {
            if (isLabelDirty(label.driveId)) {
                // A local change not yet uploaded wins over the server's label.
                continue;
            }
            // A server label without a mode is stored as DRIVER.
            if (label.userTransportationMode == null) {
                label.userTransportationMode = UserTransportationMode.DRIVER;
            }
            // The business flag is written only when the server sent one. Both writes upsert the
            // same drive_id row.
            if (label.business != null) {
                saveBusinessLabel(label.driveId, label.business, label.businessNote, false);
            }
            // Saved with isDirty false, so server labels are not marked for upload.
            saveLabelMode(label.driveId, label.userTransportationMode, false);
        }
    }

    private boolean isLabelDirty(String driveId) {
        Cursor c = null;
        try {
            // Any row for the drive with is_dirty = 1 counts as dirty.
            c = database.query(TABLE_LABELS, labelColumns, "drive_id = ? and is_dirty = 1", new String[]{driveId}, null, null, null, null);
            return c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    final List<TripLabel> getDirtyLabels() {
        List<TripLabel> labels = new ArrayList<>();
        Cursor c = null;
        try {
            // Returns an empty list when no labels are dirty.
            c = database.query(TABLE_LABELS, labelColumns, "is_dirty=1", null, null, null, null, null);
            while (c.moveToNext()) {
                TripLabel label = readTripLabel(c);
                labels.add(label);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return labels;
    }

    private TripLabel readTripLabel(Cursor c) {
        // NULL columns become null fields, and business_mode 1 maps to true with any other value
        // mapping to false.
        UserTransportationMode mode = c.isNull(2) ? null : UserTransportationMode.getUserTransportationMode(c.getInt(2));
        Boolean business = c.isNull(4) ? null : (c.getInt(4) == 1);
        String businessNote = c.isNull(5) ? null : c.getString(5);
        return new TripLabel(c.getString(1)/*drive_id*/, mode, business, businessNote);
    }

    /**
     * Works as a compare-and-set per label. A label sent with business null and note null binds
     * "-1" and "", which matches only a row whose business_mode and note are still NULL; a row
     * changed to business 1 in the meantime keeps is_dirty = 1.
     */
    final void markLabelsClean(List<TripLabel> labels) {
        synchronized (database) {
            for (TripLabel label : labels) {
                ContentValues vals = new ContentValues();
                vals.put("is_dirty", 0);
                // Only a row that still holds the uploaded values is set clean, so a label changed
                // again during the upload stays dirty.
                database.update(TABLE_LABELS, vals,
                        "drive_id = ? and mode = ? and ifnull(business_mode, -1) = cast(? as integer) and ifnull(business_note, '') = ?",
                        new String[]{label.driveId,
                                UserTransportationMode.getUserTransportationModeCode(label.userTransportationMode) + "",
                                label.business == null ? "-1" : label.business ? "1" : "0",
                                label.businessNote == null ? "" : label.businessNote});
            }
        }
    }

    /**
     * Returns null when the drive has no label row; otherwise the mode code in column 2 of the
     * first row is decoded.
     */
    private UserTransportationMode getLabelMode(String driveId) {
        Cursor c = null;
        try {
            c = database.query(TABLE_LABELS, labelColumns, "drive_id=?", new String[]{driveId},
                    null, null, null, null);
            if (c.getCount() <= 0) {
                return null;
            }
            c.moveToNext();
            return UserTransportationMode.getUserTransportationMode(c.getInt(2));
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A stored label wins. Failing that, a COMPLETE trip keeps a DRIVER or PASSENGER
     * classification and anything else, including null, becomes NOTCAR. Any other case is DRIVER.
     * For example, an unlabeled complete trip classified null resolves to NOTCAR, while an
     * unlabeled recording trip resolves to DRIVER.
     */
    public final UserTransportationMode resolveTransportationMode(ProcessedTripSummary summary) {
        UserTransportationMode mode = getLabelMode(summary.driveId);
        if (mode == null && summary.tripState == TripState.COMPLETE) {
            mode = (summary.classificationLabel == UserTransportationMode.DRIVER
                    || summary.classificationLabel == UserTransportationMode.PASSENGER)
                    ? summary.classificationLabel : UserTransportationMode.NOTCAR;
        }
        return mode != null ? mode : UserTransportationMode.DRIVER; // default to Drive
    }

    public final void setUserTransportationMode(String driveId, UserTransportationMode label) {
        // A null or empty id throws IllegalStateException before anything is written.
        if (driveId == null || driveId.length() == 0) {
            throw new IllegalStateException("driveId cannot be null or empty");
        }
        saveLabelMode(driveId, label, true);
        // Streaks are recomputed because updateFactoids counts only driver-labeled trips, and then
        // the forced label task is queued.
        updateFactoids();
        fetchAllTripLabels(null);
    }

    public final void setUserTransportationModes(Set<String> driveIds, UserTransportationMode label) {
        // A null or empty set throws before anything is written. Every id gets the same mode, and
        // streaks and the task run once afterwards.
        if (driveIds == null || driveIds.size() == 0) {
            throw new IllegalStateException("driveIds cannot be null or empty");
        }
        for (String driveId : driveIds) {
            saveLabelMode(driveId, label, true);
        }
        updateFactoids();
        fetchAllTripLabels(null);
    }

    private void saveLabelMode(String driveId, UserTransportationMode label, boolean isDirty) {
        synchronized (database) {
            ContentValues vals = new ContentValues();
            vals.put("mode", UserTransportationMode.getUserTransportationModeCode(label));
            // Without isDirty, is_dirty is not written, so an existing dirty flag on the row is
            // kept.
            if (isDirty) {
                vals.put("is_dirty", 1);
            }
            // An upsert: update the drive's label row, and insert with drive_id added when none
            // exists.
            int updated = database.update(TABLE_LABELS, vals, "drive_id = ?", new String[]{driveId});
            if (updated <= 0) {
                vals.put("drive_id", driveId);
                database.insert(TABLE_LABELS, null, vals);
            }
        }
        // if saving label of a drive that is recording
        if (getTripState(driveId) == TripState.RECORDING) {
            ContentValues vals = new ContentValues();
            vals.put("stop_reason", DriveStartStopMethod.getDriveStartStopMethodCode(DriveStartStopMethod.USER_LABEL));
            int updatedTrips;
            synchronized(database) {
                updatedTrips = database.update(TABLE_TRIPS, vals, "drive_id = ?", new String[]{driveId});
            }

            CLog.i(TAG, "User labeled recording drive mode="+label);
            // The action name is qualified through IntentResolver using the app context.
            Intent intent = new Intent(IntentResolver.qualifyAction(environment.getContext(), "action.CURRENT_DRIVE_LABELED"));
            intent.putExtra("extra.CURRENT_DRIVE_LABEL", label.toString());
            environment.getContext().sendBroadcast(intent);

            CLog.i(TAG, "setUserTransportationMode updated recording driveId="+driveId+" label="+label
                    +" stop_reason_rows="+updatedTrips);
        }
    }

    private void saveBusinessLabel(String driveId, boolean business, String note, boolean isDirty) {
        ContentValues vals = new ContentValues();
        vals.put("business_mode", business?1:0);
        // A null note is left out, so an update keeps the stored note while business_mode is
        // always rewritten.
        if (note != null) {
            vals.put("business_note", note);
        }
        if (isDirty) {
            vals.put("is_dirty", 1);
        }
        synchronized (database) {
            int updated = database.update(TABLE_LABELS, vals, "drive_id = ?", new String[]{driveId});
            if (updated <= 0) {
                vals.put("drive_id", driveId);
                database.insert(TABLE_LABELS, null, vals);
            }
        }
    }

    final void setPolicyEffectiveDate(Date policyEffectiveDate) {
        long d = policyEffectiveDate.getTime();
        // The field is updated at once for getWindowStart, and the value is also persisted so the
        // constructor can restore it.
        this.policyEffectiveDate = d;
        storeLong(PREF_TRIP_LIST_POLICY_EFFECTIVE_DATE, d, TAG);
    }

    public final GeocodeManager getGeocodeCache() {
        return geocodes;
    }

    final void resetSequences() {
        SharedPreferences prefs = environment.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Both sequences are reset in one editor and applied asynchronously.
        editor.putInt(PREF_DRIVE_LIST_SEQUENCE,0);
        editor.putInt(PREF_DRIVE_LABEL_SEQUENCE,0);
        editor.apply();
    }

    public final void fetchAllTripLabels(Callback<TripLabelsResponse> callback) {
        SetDriveLabelsTask task = new SetDriveLabelsTask(callback, environment);

        // Queued with enqueueForced, which takes no delay, unlike the fetch methods above.
        environment.getRemoteTaskScheduler().enqueueForced(task, callback);
    }
}
