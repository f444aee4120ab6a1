/*
 * Records drives on the device and feeds their sensor data to the FilterEngine, which turns them
 * into datasets for upload. setRecordingLevel switches between LOW and HIGH: going HIGH inserts a
 * pending_drives row and opens a per-drive file of GPS fixes, and going LOW closes that file,
 * thins and gzips it, and stamps the row's end time. Location, battery, WiFi, ping, UI, activity
 * and start/stop tuples are serialized with gson and pushed to the engine, and a LOW start/stop
 * tuple also closes the engine's file and hands it to the SyncThread. The constructor first
 * resumes or closes a drive left open by an earlier process, then builds the upload pipeline and
 * starts the SyncThread. The SQLite table, the pending directory, currentDrive and the writer are
 * shared by all of these paths.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.DateTimePosition;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.LocationSource;
import com.talvario.drivewell.api.PendingTripsState;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.NetworkPingTuple;
import com.talvario.drivewell.common.WiFiScanList;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 *  The DriveManager
 *
 * - records the recording level and the current drive in the pending_drives table
 * - restarts a drive that has already been detected once (in case of a device restart in the middle of a drive)
 * - pushes tuples into the FilterEngine and hands the closed dataset file to the SyncThread
 */
public final class DriveManager extends DriveDetectorBase {
    /**
     * Used as the CLog tag and as the label passed to FileUtils.getFileCount.
     */
    private static final String TAG = "DriveManager";

    // columns of a pending drive row as listed in the trip list
    static final String[] PENDING_DRIVE_COLUMNS = {"'PENDING_DRIVE' as TYPE", "drive_id as _id", "start_ts",
            "start_lat", "start_lon", "end_ts", "end_lat", "end_lon", "trip_distance", "tz"};

    /*
     * Convenience initialization for gson when parsing or generating json of specific types
     */
    final Type userActivityType = new UserActivityTypeToken(this).getType();
    final Type uiType = new UITupleTypeToken(this).getType();
    final Type batteryType = new BatteryTupleTypeToken(this).getType();
    final Type pingType = new NetworkPingTupleTypeToken(this).getType();
    final Type locationType = new NetworkStateTupleTypeToken(this).getType();
    final Type scanType = new LocationTupleTypeToken(this).getType();
    final Type startStopType = new StartStopTupleTypeToken(this).getType();
    final Type configType = new ConfigTupleTypeToken(this).getType();
    final Type networkActivityType = new NetworkActivityTupleTypeToken(this).getType();
    /**
     * Each Type is built once here from its TypeToken subclass, so gson serializes with the
     * declared tuple type rather than the runtime class; the WiFi scan, WiFi info and simple
     * location tokens are instead built on each call.
     */
    final Type bluetoothDeviceType = new BluetoothDeviceTypeToken(this).getType();

    // Current recording level; also set when a drive is restored at startup.
    RecordingLevel driveRecordingLevel = RecordingLevel.LOW;

    /**
     * Non-null exactly while a drive records: set by the HIGH branch of setRecordingLevel and by
     * startRestoredDrive, cleared by the LOW branch; hasActiveDrive and getPendingTripsState read
     * it.
     */
    RecordingDrive currentDrive;
    /**
     * Lives in pendingDir under the drive id; compressCurrentDriveFile deletes it and nulls this
     * field once the gzip copy is written.
     */
    File currentDriveFile;
    /**
     * Null when no file is open or opening failed, and writeToCurrentDriveFile and
     * updateCurrentDriveLocation then do nothing.
     */
    OutputStreamWriter currentDriveWriter;    // just one at a time

    /**
     * Taken from isAutoStart when a drive ends and read once by the next stop tuple in
     * addStartStopTuple, which resets it to null.
     */
    Boolean pendingPhantom; // if false, the pending dataset is a drive

    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so context is already set here.
     */
    final File pendingDir = getPrivateDir("pending"); // private directory to hold the current drive files

    // upload directory of the file store
    final File storageDir;

    /**
     * Read once in the constructor from the "standalone_mode" preference, default false, and used
     * to pick the upload queue and uploader classes.
     */
    final boolean standaloneMode;

    // We generally do not show trips of zero or low distance if the drive was
    // automatically generated and have cruised for awhile with a slow speed
    final float minSpeedToShowUnscoredTrip;

    /**
     * Its uploadDir becomes storageDir, and deregisterDevice empties its data and upload
     * directories.
     */
    final UploadQueue fileStore;

    /**
     * getTripSummaries asks it which drive ids still wait for upload.
     */
    final TripUploader uploadQueue;

    // thread that receives the closed FilterEngine datasets
    final SyncThread tripRecorder;

    /**
     * Stops the SyncThread and its receivers only; an open drive file and the database are left as
     * they are.
     */
    public final void shutdown() {
        tripRecorder.interrupt();
        tripRecorder.unregisterReceivers();
    }

    /**
     * Opened in the constructor before findPendingDrive, which needs it to look for an interrupted
     * drive.
     */
    final SQLiteDatabase database;

    public final RecordingDrive getCurrentDrive() {
        return currentDrive;
    }

    /**
     * Asked for the WiFi connection state in addWiFiInfo and also handed to the SyncThread.
     */
    final ConnectionManager driveCallbacks; // reference to callback

    /**
     * Left empty because all setup happens in the constructor.
     */
    @Override
    public final void initialize() {
    }

    final SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The order matters: the database opens first, then an interrupted drive is restored or
     * closed, then the upload objects and the SyncThread are built, and only then are tuples
     * pushed, since a stop tuple calls into the SyncThread.
     */
    public DriveManager(Context context, Handler handler, DriveWellConfiguration driveWellConfiguration,
                        SyncedClock clock, FilterEngineIF filterEngine, TagStatusManager tagStatus, Gson gson, DriveWellNotificationManager mNotificationManager, ConnectionManager driveCallbacks, ApiConfig apiConfig) {

        super(context, handler, clock, filterEngine, gson, mNotificationManager);

        this.driveCallbacks = driveCallbacks;

        standaloneMode = preferences.getBoolean("standalone_mode", false);

        // Falls back to 6.7 when the preference is missing; updateCurrentDriveLocation compares it
        // with each GPS fix's speed to unhide an auto-started drive.
        minSpeedToShowUnscoredTrip = DriveWellConfiguration.getFloatPref(preferences, 6.7f, "min_speed_to_show_unscored_trip", "6.7");

        // The same LogUploader becomes the CLog shipper and is later handed to the SyncThread.
        LogUploader logUploader = new LogUploader("clog", apiConfig, this.context, this.clock);
        CLog.setLogShipper(logUploader);
        CLog.i(TAG, "Started DriveManager " + this.clock.now());

        database = new DriveDatabaseHelper(this, context).getWritableDatabase();

        // Stays null unless an interrupted drive is found that cannot be restarted; it is pushed
        // only after tripRecorder exists.
        StartStopTuple startTuple = null;   // may set if we are going to restart a drive

        try {
            // pendingDrive will be non-null if we need to restart the current drive
            RecordingDrive pendingDrive = findPendingDrive();
            // A visible row with end_ts 0 means an earlier process stopped mid-drive, so a
            // TRIP_INTERRUPTED fraud event is pushed whether or not the drive is resumed.
            if (pendingDrive != null) {
                pushFraudEvent(FraudTuple.FraudEvent.TRIP_INTERRUPTED);
                // A restartable drive resumes recording under its old id, with the level set to
                // HIGH and a new file writer.
                if (pendingDrive.isRestartable()) {
                    startRestoredDrive(pendingDrive);
                } else {
                    // set a startTuple that will indicate in FilterEngine that we ended a drive.
                    startTuple = new StartStopTuple(pendingDrive.driveId, RecordingLevel.LOW, DriveStartStopMethod.FORCED, this.clock);
                    // Clearing it lets closeStalePendingDrives give this drive's row an end time
                    // like every other open row.
                    pendingDrive = null;    // do not attempt to restart in any way
                }
            }
            // do this after we potentially save off some drive info
            closeStalePendingDrives(pendingDrive);

        } catch (Exception e) {
            // A failure while restoring or cleaning is only logged, so construction still goes on
            // to build the upload pipeline.
            CLog.e(TAG, "ctor cleaning/restarts", e);
        }

        // Standalone mode pairs an external queue with the standalone uploader; otherwise the S3
        // queue is paired with the plain TripUploader.
        if (standaloneMode) {
            fileStore = new ExternalUploadQueue(context, apiConfig, this.clock);
            this.uploadQueue = new StandaloneTripUploader(this.clock, database, fileStore, preferences, apiConfig);
        } else {
            fileStore = new S3UploadQueue(context, apiConfig, this.clock);
            this.uploadQueue = new TripUploader(this.clock, database, fileStore, preferences, apiConfig);
        }
        // getPendingTripsState counts the files in this directory.
        storageDir = fileStore.uploadDir;

        ConfigurationFetcher configurationFetcher = new ConfigurationFetcher(this.context, this.clock, apiConfig, driveWellConfiguration, preferences, standaloneMode, this.filterEngine);
        VTrackUploader vTrackUploader = new VTrackUploader( context, clock, apiConfig);
        AwsTokensTask awsTokensTask = new AwsTokensTask(context, preferences, this.clock, this.filterEngine);
        // The thread is started before any start/stop tuple is pushed, because a LOW tuple calls
        // tripRecorder.finishDataset, and tripRecorder is still null until this assignment.
        tripRecorder = new SyncThread(context, fileStore, uploadQueue, configurationFetcher, vTrackUploader, awsTokensTask, logUploader, tagStatus, driveCallbacks, clock, preferences);
        tripRecorder.start();

        // ensure a stop to the restarted drive made its way into the filter engine
        if (startTuple != null) {
            // validate that last pending drive ended, so push that in now
            addStartStopTuple(startTuple);
        }

        // push the latest values for the current configuration, ensures that
        // FilterEngine file spawned has the current configuration
        pushConfigBlock();

        CLog.i(TAG, "initialized filterEngine=" + (this.filterEngine == null ? "null" : "not null"));
    }

    /**
     * Returns the id of the drive that was started or ended, or null when the level is already the
     * requested one; being synchronized, two callers cannot both start or end a drive.
     */
    public final synchronized String setRecordingLevel(RecordingLevel levelToSet, DriveStartStopMethod method, String tagAddress) {
        String driveIdSet = null;
        RecordingLevel levelCurrent;
        // The method holds the lock on this manager for the whole transition, so the field is read
        // and replaced under it.
        levelCurrent = driveRecordingLevel;
        // A repeated request changes nothing: no row, no file and no SyncThread call.
        if (levelCurrent == levelToSet) {
            CLog.w(TAG, "setRecordingLevel already at current level=" + levelToSet);
        } else {
            if (levelToSet == RecordingLevel.HIGH) {
                // transition to starting a drive
                // or getting a restart of a given drive.
                ContentValues values = new ContentValues();
                // The new drive's id keys both its pending_drives row and its file, and its
                // lastUpdateTs becomes start_ts.
                currentDrive = new RecordingDrive(this, method);

                CLog.i(TAG, "starting/restarting " + currentDrive);
                driveIdSet = currentDrive.driveId;

                values.put("drive_id", currentDrive.driveId);
                values.put("start_ts", currentDrive.lastUpdateTs);
                values.put("last_update_ts", currentDrive.lastUpdateTs);
                values.put("tz", TimeZone.getDefault().getID());
                values.put("is_manual_start", DriveStartStopMethod.getDriveStartStopMethodCode(method));
                values.put("tag_mac_address", tagAddress);
                // Only an auto-started drive stays hidden until it reaches the speed to be shown.
                values.put("is_hidden", currentDrive.isAutoStart ? 1 : 0);
                // The row is written before the file opens, so the drive shows in the table even
                // if the file cannot be created.
                database.insert("pending_drives", null, values);

                openCurrentDriveFile();
            } else {
                // transition to ending the drive
                closeCurrentDriveFile();
                compressCurrentDriveFile();

                // Writes the elapsedMs just set as end_ts, which marks the row as ended for
                // getTripSummaries and findPendingDrive.
                updateDriveEndTime();
                // A drive still marked auto-start here never reached the display speed nor was
                // labelled, so its stop tuple is flagged as a likely phantom.
                pendingPhantom = currentDrive.isAutoStart;
                driveIdSet = currentDrive.driveId;
                // Must come before currentDrive is nulled because it reads the drive's last
                // location.
                saveEndLocationOfDrive();
                currentDrive = null;
            }

            // The level is stored and passed to the SyncThread only after the file and row work is
            // done.
            driveRecordingLevel = levelToSet;
            tripRecorder.setRecordingLevel(levelToSet);
        }
        return driveIdSet;
    }

    /**
     * If opening fails the writer keeps its earlier value, which is null after a close, so later
     * writes are skipped.
     */
    private void openCurrentDriveFile() {
        currentDriveFile = new File(pendingDir, currentDrive.driveId);
        try {
            currentDriveWriter =
                    new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentDriveFile)));
        } catch (FileNotFoundException e) {
            CLog.e(TAG, "Could not open current drive file", e);
        }
    }

    /**
     * Each line is flushed at once, so the fixes already written stay on disk if the process stops
     * mid-drive.
     */
    private void writeToCurrentDriveFile(String str) {
        if (currentDriveWriter != null) {
            try {
                currentDriveWriter.write(str + "\n");
                currentDriveWriter.flush();
            } catch (IOException e) {
                CLog.e(TAG, "writeToCurrentDriveFile", e);
            }
        }
    }

    /**
     * Reads the drive file twice: once to count lines, then to copy a thinned subset into
     * driveId.gz, keeping the first and last lines and about maxViewLocations in all.
     */
    private void compressCurrentDriveFile() {
        int maxViewLocations = DriveWellConfiguration.getIntPref(preferences, 250, "max_view_locations", "250");
        try {
            int lineCount = 0;
            BufferedReader rdr = new BufferedReader(new InputStreamReader(
                    new FileInputStream(currentDriveFile)));
            for (String s = rdr.readLine(); s != null; s = rdr.readLine()) {
                ++lineCount;
            }
            rdr.close();
            // step between kept lines, so that at most about maxViewLocations lines are kept
            final float keepFreq = lineCount > maxViewLocations ? 1.0f * lineCount / maxViewLocations : 1;

            rdr = new BufferedReader(new InputStreamReader(new FileInputStream(currentDriveFile)));
            // expungeFile later deletes this same driveId.gz name.
            File compressedFile = new File(pendingDir, currentDrive.driveId + ".gz");
            BufferedWriter wrt = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(compressedFile))));
            int lineNo = 0;
            float logCount = 0;
            for (String s = rdr.readLine(); s != null; s = rdr.readLine(), ++lineNo) {
                // logCount advances only when a line is written, so a line kept for being first or
                // last also moves the sampling point on by keepFreq.
                if (lineNo == 0 || (lineNo == (lineCount - 1) || (lineNo == (int) Math.floor(logCount)))) {
                    wrt.write(s + "\n");
                    logCount += keepFreq;
                }
            }
            rdr.close();
            wrt.close();

            // Reached only when both passes succeed; on an IOException the raw file and
            // currentDriveFile stay as they are.
            currentDriveFile.delete();
            currentDriveFile = null;
        } catch (IOException e) {
            CLog.e(TAG, "setRecordingLevel file close and compress", e);
        }
    }

    /**
     * Updates a PendingTrip with data from the latest location fix.
     */
    final void addLocationTuple(LocationTuple location) {
        // Every fix goes to the engine with its altitude narrowed to float and a flag that is true
        // only for GPS fixes; the table and the drive file are updated only while a drive file is
        // open.
        filterEngine.pushLoc(location.lat, location.lon, location.sp,
                location.b, (float) location.alt, location.acc, location.epoch, location.source == LocationSource.GPS);

        // save off in DB for showing on trip list
        updateCurrentDriveLocation(location);
    }

    /**
     * The add methods below share one pattern: with no engine they only log, otherwise they
     * serialize with their Type and push under a fixed key.
     */
    final void addBatteryReading(BatteryTuple tuple) {
        if (filterEngine == null) {
            CLog.e(TAG, "addBatteryReading: Filter engine not initialized");
        } else {
            String tupleJson = gson.toJson(tuple, batteryType);
            filterEngine.pushJSON("battery", tupleJson);
        }
    }

    final void addWiFiScans(WiFiScanList wifiScans) {
        if (filterEngine == null) {
            CLog.e(TAG, "addWiFiScans: Filter engine not initialized");
        } else {
            // Built on each call instead of kept in a field like the other Types.
            Type scanType = new WiFiScanTypeToken(this).getType();
            String tupleJson = gson.toJson(wifiScans, scanType);
            filterEngine.pushJSON("wifiscan", tupleJson);
        }
    }

    final void addPingTuple(NetworkPingTuple pingTuple) {
        if (filterEngine == null) {
            CLog.e(TAG, "addPingTuple: Filter engine not initialized");
        } else {
            String tupleJson = gson.toJson(pingTuple, pingType);
            filterEngine.pushJSON("nwkping", tupleJson);
        }
    }

    /**
     * UI, user activity, network activity and standby tuples go through pushJSONListEntry, while
     * the other kinds use pushJSON.
     */
    final void addUITuple(UITuple tuple) {
        if (filterEngine == null) {
            CLog.e(TAG, "addUITuple: Filter engine not initialized");
        } else {
            String tupleJson = gson.toJson(tuple, uiType);
            filterEngine.pushJSONListEntry("ui", tupleJson);
        }
    }

    /**
     * A new ConfigTuple is built from context, preferences and clock on every call, so each push
     * reflects current settings.
     */
    private void pushConfigBlock() {
        ConfigTuple configTuple = buildConfigTuple();

        String tupleJson = gson.toJson(configTuple, configType);

        filterEngine.pushJSON("config_block", tupleJson);
    }

    /**
     * called to push wifi state
     */
    final void addWiFiInfo(String state) {
        // Called with "start" at each drive start; enabled stays null when ACCESS_WIFI_STATE is
        // not granted, and the WiFiInfoTuple is pushed in every case.
        Type wifiInfoType = new WiFiInfoTypeToken(this).getType();
        boolean wifiConnected = driveCallbacks.isOnWifi();
        Boolean enabled = null;
        int wifiPermStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE);

        if (wifiPermStatus == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            enabled = wm.isWifiEnabled();

            // check if we can do effective scans
            int locationPermStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Scan results are only logged when coarse location is also granted.
            if (locationPermStatus == PackageManager.PERMISSION_GRANTED) {
                int maxLoggedEntries = DriveWellConfiguration.getIntPref(preferences, 5, "wifi_max_logger_ap_num", "5");
                // A configured maximum of 0 or less turns scan logging off; the default is 5
                // access points.
                if (maxLoggedEntries > 0) {
                    WiFiScanList wifiSignalStrengthList =
                            new WiFiScanList(wm.getScanResults(), wm.getConnectionInfo(), maxLoggedEntries);
                    addWiFiScans(wifiSignalStrengthList);
                }
            }
        }

        WiFiInfoTuple wifiInfoTuple = new WiFiInfoTuple(clock, state, wifiConnected, enabled);
        String tupleJson = gson.toJson(wifiInfoTuple, wifiInfoType);
        filterEngine.pushJSON("wifiInfo", tupleJson);
    }

    /**
     * Pushes a start/stop tuple; a stop also closes the FilterEngine dataset file.
     */
    final void addStartStopTuple(StartStopTuple tuple) {
        // For HIGH, config, WiFi state and the distance from the previous drive go in first; for
        // LOW, the tuple is pushed and then the engine's file is closed and passed to the
        // SyncThread with the drive id.
        if (filterEngine == null) {
            CLog.e(TAG, "addStartStopTuple: Filter engine not initialized");
        } else {
            if (tuple.level == RecordingLevel.HIGH) {
                pushConfigBlock();
                addWiFiInfo("start");
                // Computing this also removes the stored end location in most cases, so one saved
                // end point is measured only once.
                tuple.distanceToPreviousDrive = getDistanceFromPreviousDrive();
            } else {
                // an automatically started drive that is still hidden is likely a phantom drive
                tuple.isLikelyPhantom = pendingPhantom;
                // Reset so only the stop that follows a LOW transition carries the flag; the
                // constructor's forced stop, pushed with no transition first, carries null.
                pendingPhantom = null;
            }
            String tupleJson = gson.toJson(tuple, startStopType);
            CLog.i(TAG, tuple.toString());
            filterEngine.pushJSON("start_stop", tupleJson);
            if (tuple.level == RecordingLevel.LOW) {
                String datasetFilename = filterEngine.closeFile();
                tripRecorder.finishDataset(datasetFilename, tuple.driveId);
            }
        }
    }

    final void addUserActivityTuple(UserActivityTuple tuple) {
        if (filterEngine == null) {
            CLog.e(TAG, "addUserActivityTuple: Filter engine not initialized");
        } else {
            String tupleJson = gson.toJson(tuple, userActivityType);
            filterEngine.pushJSONListEntry("user_activity", tupleJson);
        }
    }

    final void addNetworkActivityTuple(NetworkActivityTuple tuple) {
        if (filterEngine == null) {
            CLog.e(TAG, "addNetworkActivityTuple: Filter engine not initialized");
        } else {
            String tupleJson = gson.toJson(tuple, networkActivityType);
            filterEngine.pushJSONListEntry("network_activity", tupleJson);
        }
    }

    /**
     * elapsedMs is normally already set by closeCurrentDriveFile; the clock is used only if it is
     * still 0.
     */
    private void updateDriveEndTime() {
        if (currentDrive.elapsedMs == 0) {
            currentDrive.elapsedMs = clock.now();
        }

        ContentValues values = new ContentValues();
        values.put("end_ts", currentDrive.elapsedMs);
        database.update("pending_drives", values,
                "drive_id = ?",
                new String[]{currentDrive.driveId});
    }

    /**
     * Returns metres between the current position and where the last drive ended, or a negative
     * code: -6 below API 17, -1 no saved end, -2 no fine location permission, -4 no last known
     * fix, -5 both fixes older than three minutes, -3 any exception.
     */
    private Integer getDistanceFromPreviousDrive() {
        if (Build.VERSION.SDK_INT <= 16 ) {
            return -6; // elapsed realtime of a location needs API 17
        }
        String endLocationJson = preferences.getString("com.talvario.drivewell.END_LOCATION_OF_PREVIOUS_DRIVE", null);
        if (endLocationJson == null) {
            CLog.i(TAG, "getDistanceFromPreviousDrive: no previous drive");
            return -1;
        }

        int permStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permStatus != PackageManager.PERMISSION_GRANTED) {
            CLog.w(TAG, "getDistanceFromPreviousDrive: permission failure");
            return -2;
        }
        try {
            Type typeOfSrc = new SimpleLocationTypeToken(this).getType();
            SimpleLocation prevEndLoc = gson.fromJson(endLocationJson, typeOfSrc);
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            Location lastGpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastNetworkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastGpsLoc == null && lastNetworkLoc == null) {
                return -4; // no last known locations to use
            }

            // filter candidate locations, discard locations older than 3 minutes
            long now = SystemClock.elapsedRealtimeNanos();
            // 3 * 60 * 1000000000L is 180,000,000,000 ns, three minutes; the long literal keeps
            // the product from overflowing int.
            if (lastGpsLoc != null && (now - lastGpsLoc.getElapsedRealtimeNanos()) > 3 * 60 * 1000000000L) {
                lastGpsLoc = null;
            }
            if (lastNetworkLoc != null && (now - lastNetworkLoc.getElapsedRealtimeNanos()) > 3 * 60 * 1000000000L) {
                lastNetworkLoc = null;
            }

            // prefer gps locations if available
            Location prevLoc = (lastGpsLoc != null) ? lastGpsLoc : lastNetworkLoc;

            int distance = -5; // location provider failure
            if (prevLoc != null) {
                float[] results = new float[1];
                // distanceBetween writes metres into results[0], and the cast truncates, so 1234.7
                // m becomes 1234.
                Location.distanceBetween(prevLoc.getLatitude(), prevLoc.getLongitude(), prevEndLoc.getLatitude(), prevEndLoc.getLongitude(), results);
                distance = (int) results[0];
            }
            // Reached only for a measured distance or -5, so the saved end location stays for a
            // later start after -2, -4 or an exception before this point.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("com.talvario.drivewell.END_LOCATION_OF_PREVIOUS_DRIVE");
            editor.apply();
            return distance;
        } catch (Exception x) {
            CLog.e(TAG, "getDistanceFromPreviousDrive", x);
            return -3;
        }
    }

    /**
     * Writes the drive's last GPS location as JSON for the next drive start; a drive that never
     * had a GPS fix leaves any stored value untouched, and failures are only logged.
     */
    private void saveEndLocationOfDrive() {
        try {
            if (currentDrive.currentLocation != null) {
                Type typeOfSrc = new SimpleLocationAltTypeToken(this).getType();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("com.talvario.drivewell.END_LOCATION_OF_PREVIOUS_DRIVE", gson.toJson(currentDrive.currentLocation, typeOfSrc));
                editor.apply();
            }
        } catch (Exception x) {
            CLog.e(TAG, "Writing end location", x);
        }
    }

    /**
     * Closes the current drive file and records the drive end time if not yet set.
     */
    public final void closeCurrentDriveFile() {
        // Calling again after the writer is gone only logs, so both the LOW transition and outside
        // callers may call it.
        if (currentDriveWriter != null) {
            try {
                currentDriveWriter.close();
            } catch (IOException e) {
                CLog.e(TAG, "closeCurrentDriveFile writer close", e);
            }
            currentDriveWriter = null;
        } else {
            CLog.i(TAG, "closeCurrentDriveFile close: currentDriveWriter already null");
        }
        // elapsedMs is set only once, so the first close fixes the drive's end time.
        if (currentDrive != null && currentDrive.elapsedMs==0) {
            currentDrive.elapsedMs = clock.now();
        }
    }

    /**
     * Runs only while a drive file is open and at most once per ten seconds of lastUpdateTs: with
     * lastUpdateTs 100000, a fix at 105000 is skipped and one at 110000 is stored.
     */
    private void updateCurrentDriveLocation(LocationTuple locstate) {
        if (currentDriveWriter != null) {
            long now = clock.now();
            if ((currentDrive.lastUpdateTs + 10000) <= now) {
                // update the database at most every ten seconds
                currentDrive.lastUpdateTs = now;
                try {
                    SimpleLocation simpleLocation = LocationTuple.getSimpleLocation(locstate);
                    ContentValues values = new ContentValues();
                    boolean updateUi = false; // if true, update local trip list upon completion

                    // Non-GPS fixes only refresh last_update_ts; only GPS fixes are written to the
                    // file, move the start or end point and add distance.
                    if (simpleLocation.getSource() == LocationSource.GPS) {
                        // compute trip distance in km
                        writeToCurrentDriveFile(gson.toJson(simpleLocation, SimpleLocation.class));
                        // The first GPS fix sets the start point only, and each later one
                        // overwrites the end point.
                        if (!currentDrive.hasStartLocation) {
                            values.put("start_lat", simpleLocation.getLatitude());
                            values.put("start_lon", simpleLocation.getLongitude());
                            currentDrive.hasStartLocation = true;
                        } else {
                            values.put("end_lat", simpleLocation.getLatitude());
                            values.put("end_lon", simpleLocation.getLongitude());
                        }
                        if (currentDrive.currentLocation != null) {
                            // distanceTo gives metres, so dividing by 1000 stores kilometres: a
                            // 250 m step adds 0.25 to trip_distance.
                            float dtfloat = currentDrive.currentLocation.distanceTo(simpleLocation)/1000.0f;
                            if (dtfloat > 0) {
                                currentDrive.tripDistance += dtfloat;
                                values.put("trip_distance", currentDrive.tripDistance);
                            }
                        }
                        // Once one GPS fix reaches the speed threshold the drive stops being
                        // auto-start and its row is unhidden for good.
                        if (currentDrive.isAutoStart && locstate.sp >= minSpeedToShowUnscoredTrip) {
                            // switch the trip to be visible, though we won't have a score for sure
                            // this location will save in the code following to update the database
                            currentDrive.isAutoStart = false;
                            values.put("is_hidden", 0);
                            updateUi = true;
                        }
                        // Stored last so the next step's distance is measured from this fix.
                        currentDrive.currentLocation = simpleLocation;

                        // update the ui (to get the phantom trip to show up as soon as we start
                        // moving at a brisk rate).
                    }

                    values.put("last_update_ts", now);
                    database.update("pending_drives", values,
                            "drive_id = ?", new String[]{currentDrive.driveId});

                    // The broadcast comes after the row update, so listeners that reload the list
                    // already see is_hidden 0.
                    if (updateUi) {
                        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.LOCAL_TRIP_LIST_CHANGED"));
                        intent.putExtra("extra.LOCAL_TRIP_LIST_IS_VISIBLE", true);
                        context.sendBroadcast(intent);
                    }

                } catch (Exception e) {
                    CLog.e(TAG, "updateCurrentDriveLocation", e);
                }
            }
        }
    }

    /*
    returns the visible pending drives as TripSummary objects, newest first, at most 100
     */
    public final List<TripSummary> getTripSummaries(long appStartCount) {

        Cursor cursor = null;
        try {
            // Drive ids whose datasets still wait for upload, used to pick the WAITING_FOR_UPLOAD
            // stage.
            Set<String> uploadedDataset = uploadQueue.getPendingUploadDriveIds();

            List<TripSummary> tripList = new ArrayList<TripSummary>();
            // Hidden rows are left out, newest start first, and at most 100 rows are returned.
            cursor = database.query("pending_drives", new String[]{
                            "drive_id",
                            "start_ts",
                            "start_lat",
                            "start_lon",
                            "end_ts",
                            "end_lat",
                            "end_lon",
                            "trip_distance",
                            "tz",
                            "tag_mac_address"},
                    "is_hidden=0",
                    null, null, null, "start_ts desc",
                    "100");

            while (cursor.moveToNext()) {
                String id = cursor.getString(0);

                // end_ts 0 means still recording, an id in the upload set means waiting for
                // upload, and any other ended row waits for results.
                TripState stage = TripState.WAITING_FOR_RESULTS;
                long endTs = cursor.getLong(4);
                if (endTs == 0) {
                    stage = TripState.RECORDING;
                    // show the end time of the current drive if known, else the current time
                    if( currentDrive != null && currentDrive.elapsedMs != 0) endTs = currentDrive.elapsedMs;
                    else { endTs = clock.now(); }

                } else if (uploadedDataset.contains(id)) {
                    stage = TripState.WAITING_FOR_UPLOAD;
                }

                // The zone ID saved at insert; TimeZone.getTimeZone gives GMT for an ID it does
                // not know.
                TimeZone tz = TimeZone.getTimeZone(cursor.getString(8));

                // Column indexes follow the projection order above, and coordinates are narrowed
                // from double to float.
                DateTimePosition start = new DateTimePosition(new Date(cursor.getLong(1)),
                        (float)cursor.getDouble(2), (float)cursor.getDouble(3));
                DateTimePosition end = new DateTimePosition(new Date(endTs),
                        (float)cursor.getDouble(5), (float)cursor.getDouble(6));
                float distance = cursor.getFloat(7);

                String tagAddress = cursor.getString(9);

                TripSummary trip = new TripSummary(id, -1, false, tz, start, end, distance, stage, tagAddress);
                tripList.add(trip);
            }
            return tripList;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The level comes from currentDrive, not driveRecordingLevel; a table count is -1 if its query
     * failed.
     */
    public final PendingTripsState getPendingTripsState() {
        RecordingLevel level = currentDrive != null ? RecordingLevel.HIGH : RecordingLevel.LOW;
        int datasets = getRowCount("datasets");
        int pendingDrives = getRowCount("pending_drives");
        int fileCount = FileUtils.getFileCount(TAG, storageDir);
        return new PendingTripsState(level, datasets, pendingDrives, fileCount);
    }

    /**
     * Returns true whenever no exception is thrown, even if no row or file was there to delete;
     * the counts only go to the log.
     */
    private boolean expungeFile(String driveId) {
        boolean result = false;
        try {
            String whereClause = "drive_id = ?";
            int pRc = database.delete("pending_drives", whereClause, new String[]{driveId});
            whereClause = "drive_id = ?";
            int dRc = database.delete("datasets", whereClause, new String[]{driveId});
            File mapFile = new File(pendingDir, driveId + ".gz");
            boolean mRc = mapFile.delete();
            CLog.i(TAG, "expungeFile driveId="+driveId+" pending="+pRc+" datasets="+dRc+" mapFile="+mRc);
            result = true;
        } catch (Exception e) {
            CLog.e(TAG, "expungeFile driveId="+driveId, e);
        }
        return result;
    }

    /**
     * Counts ids expunged without an exception, so a repeated id is counted each time.
     */
    public final int expungeFiles(List<String> driveIds) {
        int count = 0;
        for (String driveId : driveIds) {
            if (expungeFile(driveId)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The table name is joined into the SQL, and callers here pass only fixed names; -1 is
     * returned on any failure.
     */
    private int getRowCount(String table) {
        Cursor cursor = null;
        int count;
        try {
            String sqlStatement = "SELECT Count(*) FROM " + table;
            cursor = database.rawQuery(sqlStatement, null);
            cursor.moveToNext();
            count = cursor.getInt(0);
        } catch (Exception x) {
            CLog.e(TAG, "getRowCount table="+table, x);
            count = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * First stamps every open row (end_ts 0) with the current time, then sets the restored drive's
     * row back to 0 so it stays in progress.
     */
    private void closeStalePendingDrives(RecordingDrive justRestoredDrive) {
        ContentValues values = new ContentValues();
        values.put("end_ts", clock.now());
        database.update("pending_drives", values,
                "end_ts = 0", null);
        if (justRestoredDrive != null) {
            // set to end_ts = 0 for the restored drive to indicate that it is still in progress
            values.put("end_ts", 0);
            database.update("pending_drives", values,
                    "drive_id = ?",
                    new String[]{justRestoredDrive.driveId});
        }
    }

    /**
     * getDir creates the directory if it does not exist yet.
     */
    private File getPrivateDir(String name) {
        return context.getDir(name, Context.MODE_PRIVATE);
    }

    /**
     * Looks only at the newest visible row with end_ts 0, so hidden auto-started drives are never
     * resumed.
     */
    private RecordingDrive findPendingDrive() {
        Cursor c = null;
        try {
            c = database.query("pending_drives", new String[]{
                            "drive_id",
                            "last_update_ts",
                            "start_lat",
                            "start_lon",
                            "end_lat",
                            "end_lon",
                            "trip_distance",
                            "is_manual_start"},
                    "is_hidden=0 and end_ts=0",
                    null, null, null, "start_ts desc",
                    "1");
            // The limit of "1" makes this 0 or 1.
            int maxEntriesWeKeepForPointsToday = c.getCount();

            if (maxEntriesWeKeepForPointsToday == 0) {
                CLog.i(TAG, "no possible drive found to restart");
                return null;
            } else {
                c.moveToNext();

                SimpleLocation currentLoc = null;
                // End coordinates of exactly 0,0 count as no location; otherwise they become the
                // drive's current GPS location for the next distance step.
                if (c.getDouble(4) != 0 || c.getDouble(5) != 0) {
                    currentLoc = new SimpleLocation(0, c.getDouble(4),
                            c.getDouble(5), 0, LocationSource.GPS);
                }

                // The start location counts as present when either start coordinate is non-zero,
                // so the first restored fix updates the end point.
                RecordingDrive currentDrive2 = new RecordingDrive(
                        this,
                        c.getString(0), // drive_id
                        c.getLong(1), // last update timestamp
                        DriveStartStopMethod.getDriveStartStopMethod(c.getInt(7)),
                        (c.getDouble(2) != 0 || c.getDouble(3) != 0), // has start location
                        currentLoc,
                        c.getFloat(6)); // trip distance
                return currentDrive2;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only the level is set under the lock; the row already exists, and the SyncThread is not told
     * because the constructor calls this before tripRecorder is created.
     */
    private void startRestoredDrive(RecordingDrive drive) {
        synchronized (this) {
            driveRecordingLevel = RecordingLevel.HIGH;
        }
        currentDrive = drive;
        openCurrentDriveFile();
    }

    /**
     * setRecordingLevel returns null when the level is already LOW, and the forced stop tuple then
     * carries that null id.
     */
    final void stopRestartedDrive() {
        String driveId = setRecordingLevel(RecordingLevel.LOW, DriveStartStopMethod.FORCED, null);
        CLog.w(TAG, "stopRestartedDrive " + driveId);
        addStartStopTuple(new StartStopTuple(
                driveId,
                RecordingLevel.LOW,
                DriveStartStopMethod.FORCED,
                clock));
    }

    final boolean hasActiveDrive() {
        return currentDrive != null;
    }

    /**
     * Stamps the current drive as still alive, so that after a restart it counts as restartable
     * even when no location fix has come in lately.
     */
    final void recordHeartbeat(String reason) {
        // Moving lastUpdateTs also postpones the next ten-second location update in
        // updateCurrentDriveLocation.
        if (currentDrive != null) {
            long now = clock.now();
            currentDrive.lastUpdateTs = now;
            ContentValues values = new ContentValues();
            values.put("last_update_ts", now);
            database.update("pending_drives", values,
                    "drive_id = ?", new String[]{currentDrive.driveId});
            CLog.i(TAG, "recordHeartbeat " + reason + " driveId=" + currentDrive.driveId);
        }
    }

    /**
     * The user labelled the current drive, so it is a real trip: it is shown in the trip list and
     * no longer taken for a phantom.
     */
    final void onDriveLabelled() {
        // Does the same unhiding as the speed check in updateCurrentDriveLocation, so the later
        // stop tuple is not flagged as a phantom.
        if (currentDrive != null && currentDrive.isAutoStart) {
            currentDrive.isAutoStart = false;
            ContentValues values = new ContentValues();
            values.put("is_hidden", 0);
            database.update("pending_drives", values,
                    "drive_id = ?", new String[]{currentDrive.driveId});
            Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.LOCAL_TRIP_LIST_CHANGED"));
            intent.putExtra("extra.LOCAL_TRIP_LIST_IS_VISIBLE", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Pushes a standby event to the FilterEngine fraud list with its own fields (method, endTs).
     */
    final void addStandbyTuple(StandbyTuple tuple) {
        if (filterEngine == null) {
            CLog.e(TAG, "addStandbyTuple: Filter engine not initialized");
        } else {
            // Serialized without a Type, so gson uses the tuple's runtime class.
            filterEngine.pushJSONListEntry("fraud", gson.toJson(tuple));
        }
    }

    private ConfigTuple buildConfigTuple() {
        return new ConfigTuple(context, preferences, clock);
    }

    /**
     * Deletes only the direct entries; File.delete fails on a subdirectory that is not empty, and
     * any exception is only logged.
     */
    private void emptyDir(File dir) {
        try {
            if (dir.isDirectory()) {
                String[] files = dir.list();
                for (int i = 0; i < files.length; ++i) {
                    File file = new File(dir, files[i]);
                    file.delete();
                }
            }
        } catch (Exception x) {
            CLog.w(TAG, "emptyDir " + dir + " " + x.getMessage());
        }
    }

    private void deleteTable(String table) {
        try {
            // A null where clause removes every row of the table.
            database.delete(table, null, null);
        } catch (Exception x) {
            CLog.w(TAG, "deleteTable " + table + " " + x.getMessage());
        }
    }

    /**
     * Clears the pending drive tables and the files of the pending drives.
     */
    public final void deregisterDevice() {
        // Clears both tables and the three file directories; currentDrive and an open writer are
        // left unchanged.
        CLog.i(TAG, "deregisterDevice");
        deleteTable("pending_drives");
        deleteTable("datasets");
        emptyDir(fileStore.getDataDir());
        emptyDir(fileStore.getUploadDir());
        emptyDir(pendingDir);

    }
}
