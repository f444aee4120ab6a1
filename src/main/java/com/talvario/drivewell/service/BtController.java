/*
 * Keeps one BLE tag connected and mirrors every tag's status in a SQLite tags table. The scan API
 * is picked by SDK level, and a found or forced device is selected. connectGatt opens the link and
 * initTagGatt sets up the tag service and starts a TagConnectionThread; closeConnection tears this
 * down and scans again. Location updates trim the recent tuples, release transfer permits, repeat
 * impact reports and store the connected tag's position; endDrive posts a location request for the
 * tag. connectionState, scanState, tagDevice, gatt and tagStatus are shared across threads and
 * mostly read and written inside synchronized methods.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.common.BtTripID;
import com.talvario.drivewell.common.ImpactAlert;
import com.talvario.drivewell.common.TagLocationRequest;
import com.talvario.drivewell.common.TagStatus;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BtController extends DriveDetectorBase implements ScanResultListener {
    private static final String TAG = "BtController";

    /**
     * Ten minutes (600000 ms) from impactStartTs: during it onImpactAlert ignores new alerts and
     * onLocationUpdate keeps sending follow-up reports; after it, the next location update drops
     * the alert.
     */
    final long impactWindowMs = 600000L;
    /**
     * One minute: how long after closeConnection the reconnectTask runs, when it is posted at all.
     */
    final long reconnectDelayMs = 60000L;

    final BluetoothAdapter bluetoothAdapter;
    private final BluetoothManager bluetoothManager;
    final LegacyScanCallback legacyScanCallback;
    private final Bt5Scanner leScanner;

    // 0 = disconnected, 1 = connecting, 2 = connected
    private int connectionState = 0;
    /**
     * Reset to 0 by closeConnection; nothing else in this class reads or changes it.
     */
    int logXferState = 0;
    // 0 = idle, 3 = permanently shut down
    int scanState = 0;
    /**
     * The selected tag. While it is non-null, onDeviceFound ignores every result and forceConnect
     * refuses; closeConnection sets it back to null so a scan can select again.
     */
    private BluetoothDevice tagDevice;
    /**
     * Filled in by initTagGatt from the tag service and kept after a disconnect until the next
     * setup replaces it.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic streamCharacteristic;

    final TagLogTransfer logTransfer;
    final BluetoothSynchronousAccess gattDispatcher;
    final OtaFuManager otaManager;
    /**
     * Worker started by initTagGatt once setup succeeds; closeConnection aborts it and drops the
     * reference.
     */
    private TagConnectionThread tagSession = null;

    /**
     * Zeroed together with seriesStartTs by resetTagSeries.
     */
    int seriesCount = 0;
    long seriesStartTs = 0L;
    /**
     * Non-null while impact alerting runs. impactStartTs keeps the start, while the alert's own
     * timestamp moves forward with each follow-up report.
     */
    ImpactAlert impactAlert = null;
    private long impactStartTs = 0L;

    /**
     * Registered for adapter state changes in startBluetoothMonitoring and unregistered by
     * stopAll.
     */
    BroadcastReceiver stateReceiver = null;
    boolean bluetoothEnabled = false;
    /**
     * Macs already pushed by logTagActivation; held only in memory, so each controller instance
     * reports a mac at most once.
     */
    Set<String> activatedTags = new HashSet<>();

    /**
     * readTagSummary reads these by index (mac 0, phone_connection_count 9, tag_connection_count
     * 15), so adding or reordering names here must be mirrored there.
     */
    static final String[] TAG_COLUMNS = {"mac", "is_connected", "hardware_version_major",
            "hardware_version_minor", "firmware_version_major", "firmware_version_minor", "battery", "last_connection_ts",
            "trip_count", "phone_connection_count", "firmware_version_beta", "firmware_version_app_id",
            "lat", "lon", "epoch", "tag_connection_count"};
    private static final String PHONE_COUNT_TAGS = "phone_connection_count";
    /**
     * Single-column projection; recordTagConnection reads the stored count at index 0.
     */
    static final String[] PHONE_COUNT_COLUMNS = {PHONE_COUNT_TAGS};

    /**
     * Status of the connected tag, set through setTagStatus; null means no tag is connected, which
     * onLocationUpdate and onImpactAlert check before reporting.
     */
    private TagStatus tagStatus;

    private final SQLiteDatabase database;
    private Configuration configuration;

    /**
     * Scan API choice is fixed at construction: below Lollipop the adapter-level LE scan with
     * LegacyScanCallback is used, otherwise Bt5Scanner. Exactly one of legacyScanCallback and
     * leScanner is non-null when an adapter exists.
     */
    final boolean legacyScan;
    /**
     * Result of the scan-record test in onDeviceFound for the last device judged while none was
     * selected.
     */
    private boolean tagActive;
    final BtTripID btTripId;

    // activation timeout 10 minutes (in seconds)
    private static final int ACTIVATION_WINDOW_SECONDS = 600;
    /**
     * Per-mac deadline in whole seconds of clock time, written by setActivationWindow and read by
     * onDeviceFound, which looks macs up in lower case.
     */
    private Map<String, Integer> activationExpiry;

    EndDriveTask reconnectTask = new EndDriveTask(this);
    final TagStatusManager driveManager;
    final GpsLocationController locationSource;
    /**
     * Starts with no permits, so an acquire waits until onLocationUpdate accepts a new tuple; each
     * accepted tuple releases exactly one permit.
     */
    final Semaphore xferPermits;
    /**
     * Epoch of the last tuple accepted by onLocationUpdate, 0 until the first.
     */
    Long lastEpoch = 0L;
    /**
     * Created by connectGatt and set back to null by closeConnection, which lets a later
     * connectGatt open a new link.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback gattCallback;
    /**
     * Started when a tag is selected and by resumeScanTimer, stopped by closeConnection; null when
     * built without an adapter.
     */
    private WatchdogTimer scanTimer;

    /**
     * In the adapter branch the order matters. clearConnectedTags marks every stored tag
     * disconnected before any connection exists, and logTransfer is built before the dispatcher
     * that takes it. The dispatcher comes before the OTA manager and GATT callback that take it,
     * and startBluetoothMonitoring runs last because it may start a scan. With no manager or no
     * adapter, every Bluetooth helper, the scan timer and the GATT callback stay null and no
     * monitoring starts.
     */
    public BtController(Context context, Handler handler, SyncedClock clock, FilterEngineIF filterEngine, SQLiteDatabase database,
                        TagStatusManager driveManager, GpsLocationController locationSource, DriveWellNotificationManager tupleStore, Gson gson, Configuration configuration) {

        super(context, handler, clock, filterEngine, gson, tupleStore);
        this.database = database;
        this.configuration = configuration;
        this.legacyScan = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        this.btTripId = new BtTripID();
        activationExpiry = new HashMap<>();
        this.driveManager = driveManager;

        this.locationSource = locationSource;
        xferPermits = new Semaphore(0);
        lastEpoch = 0L;

        bluetoothManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            bluetoothAdapter = null;
            legacyScanCallback = null;
            leScanner = null;
            otaManager = null;
            logTransfer = null;
            gattDispatcher = null;
            gatt = null;
            CLog.e(TAG, "Unable to initialize BluetoothManager.");
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                CLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
                legacyScanCallback = null;
                leScanner = null;
                otaManager = null;
                logTransfer = null;
                gattDispatcher = null;
                gatt = null;
            } else {
                clearConnectedTags();
                scanState = 0;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    legacyScanCallback = new LegacyScanCallback(this, this.configuration.getServiceUUIDByte());
                    leScanner = null;
                } else {
                    // Low-power scan mode; the tag code and tag byte from configuration go to the
                    // scanner along with a callback bound to this controller.
                    leScanner = new Bt5Scanner(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), this.configuration.getTagCode(), this.configuration.getTagByte(), new ModernScanCallback(this), this.context);
                    legacyScanCallback = null;
                }
                scanTimer = new WatchdogTimer(this, this.handler);

                logTransfer = new TagLogTransfer(this);
                gattDispatcher = new BluetoothSynchronousAccess(this, logTransfer);
                otaManager = new OtaFuManager(gattDispatcher);
                gattCallback = new TagGattCallback(this, gattDispatcher, this.filterEngine);
                startBluetoothMonitoring();
            }
        }
    }

    /**
     * One summary per row, most recent last_connection_ts first. An empty table gives an empty
     * list, while a query or read failure is logged and returns null, so callers must handle both.
     */
    public final List<TagSummary> getTagSummaries() {
        clock.now();
        Cursor cursor = null;
        try {
            cursor = database.query("tags", TAG_COLUMNS, null, null, null, null, "last_connection_ts desc", null);
            List<TagSummary> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                result.add(readTagSummary(cursor));
            }
            return result;
        } catch (Exception ex) {
            CLog.e(TAG, "getTagStatusList ", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * The hardware version carries only major and minor, with its last two parts 0. The firmware
     * version takes major, minor, beta and app id from indices 4, 5, 10 and 11. The tag connection
     * count (15) is passed before the phone connection count (9).
     */
    private TagSummary readTagSummary(Cursor cursor) {
        return new TagSummary(cursor.getString(0), cursor.getInt(1) == 1,
                new Version((short) cursor.getInt(2), (short) cursor.getInt(3), (short) 0, (short) 0), new Version((short) cursor.getInt(4), (short) cursor.getInt(5), (short) cursor.getInt(10), (short) cursor.getInt(11)),
                cursor.getInt(6), cursor.getLong(7), cursor.getInt(8), cursor.getInt(15), cursor.getInt(9),
                cursor.getDouble(12), cursor.getDouble(13), cursor.getLong(14));
    }

    /**
     * Looks up one row by exact mac; returns null when no row matches or the query fails.
     */
    private TagSummary getTagSummary(String mac) {
        Cursor cursor = null;
        try {
            cursor = database.query("tags", TAG_COLUMNS, "mac=?", new String[]{mac}, null, null, null, "1");
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                return this.readTagSummary(cursor);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getTagSummary ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return null;
    }

    /**
     * Three steps run in turn. First, recentTuples is trimmed to the last five minutes (300000
     * ms); when addIfNotRecent takes the tuple, its epoch is recorded and one permit released.
     * Second, impact follow-ups are driven. Third, the position is stored on the connected tag's
     * row. A bad epoch is only logged here and still passes the first two steps; recordTagLocation
     * skips it.
     */
    public final void onLocationUpdate(LocationTuple tuple) {
        if (tuple != null) {

            if (!isValidEpoch(tuple)) {
                CLog.w(TAG, "Invalid epoch " + tuple);
            }

            long currentTime = clock.now();
            removeOlderThan(recentTuples, currentTime - 5L * 60000L);
            if (addIfNotRecent(recentTuples, tuple)) {
                lastEpoch = tuple.epoch;
                xferPermits.release();
            }

            if (impactAlert != null) {
                // Example with the alert at 0 ms: an update at 12000 ms is over 10000 ms past the
                // alert timestamp, so a follow-up goes out and the timestamp becomes 12000. The
                // next one needs an update after 22000 ms, and any update more than 600000 ms past
                // impactStartTs ends alerting instead.
                if (currentTime - impactStartTs > impactWindowMs) {
                    CLog.i(TAG, "Stopping impact alerting");
                    impactAlert = null;
                } else if (currentTime - impactAlert.getTimestamp() > 10000L) {
                    TagStatus status = getTagStatus();
                    if (status != null) {
                        // false here and true in onImpactAlert's first report. Clearing
                        // recentTuples afterwards keeps each report to the tuples gathered since
                        // the previous one.
                        driveManager.addImpactAlert(impactAlert, recentTuples, false);
                        recentTuples.clear();
                        impactAlert.setTimestamp(currentTime);
                        this.startPriorityNetworkThread(TAG);
                    }
                }
            }

            // Position is stored only while a tag is connected, under that tag's mac.
            TagStatus status = getTagStatus();
            if (status != null) {
                this.recordTagLocation(status.tagMacAddress, tuple);
            }

        }
    }

    private boolean isValidEpoch(LocationTuple tuple) {
        // Accepts epochs in milliseconds from a fixed lower bound; earlier values are
        // treated as invalid.
        return tuple.epoch >= 1420088400000L;
    }

    /**
     * Zeroes the series counters and tells the filter engine a series break occurred.
     */
    private void resetTagSeries() {
        seriesCount = 0;
        seriesStartTs = 0L;
        filterEngine.flagTagSeriesBreak();
    }

    /**
     * Returns the trip id's mac only in the connected state 2; while connecting or after a
     * disconnect it returns null.
     */
    public final String getConnectedMac() {
        boolean connected = connectionState == 2;
        return connected ? btTripId.getMac() : null;
    }

    /**
     * Tears down in a fixed order: stop the scan timer, mark all rows disconnected, clear the
     * current status, close the link, cancel pending GATT work, abort the session thread, then
     * scan again. The toast appears only if the link had reached state 2.
     */
    protected final synchronized void closeConnection() {

        scanTimer.stop();
        clearConnectedTags();
        setTagStatus(null);
        this.driveManager.setCurrentTag((TagStatus) null);
        filterEngine.tagDisconnected();
        if (this.connectionState == 2) {
            this.showToast(TAG, "Tag Detected Drive Stop (disconnected)");
        }

        this.connectionState = 0;
        this.tagDevice = null;
        if (gatt != null) {

            // The link is disconnected and closed only while the adapter is on; the reference is
            // dropped either way, so connectGatt, which connects only when gatt is null, can start
            // afresh.
            if (bluetoothAdapter.isEnabled()) {
                gatt.disconnect();
                gatt.close();
            }
        }

        gatt = null;

        gattDispatcher.cancelPending();
        if (this.tagSession != null) {
            this.tagSession.abort();
            this.tagSession = null;
        }

        CLog.i(TAG, "closeConnection: Disconnected from GATT server. BtTripID mac=" + this.btTripId.getMac());
        this.logXferState = 0;

        // Forcing scanState to 0 lets beginScan scan even after stopAll set 3, and connectionState
        // is already 0 so its other check passes.
        this.scanState = 0;
        this.beginScan(true);
        // Posted only on the newer scan API and while isHighRecording is true.
        if (!this.legacyScan && this.isHighRecording()) {
            this.handler.postDelayed(this.reconnectTask, this.reconnectDelayMs);
        }

    }

    /**
     * Returns the same instance closeConnection posts, which Handler.removeCallbacks needs in
     * order to cancel that post.
     */
    final EndDriveTask getReconnectTask() {
        return this.reconnectTask;
    }

    /**
     * Called once the GATT link is up; connectionState becomes 2 even if setup fails below.
     * Returns true only when the tag service, the command and stream characteristics, stream
     * notifications, log transfer and OTA are all ready and a TagConnectionThread has started.
     */
    protected final synchronized boolean initTagGatt(BluetoothGatt gatt) {
        boolean connected = false;

        this.connectionState = 2;
        // tagDevice must already be set by onDeviceFound or forceConnect, as it is dereferenced
        // here.
        this.showToast(TAG, "Connected to tag: " + tagDevice.getAddress().toLowerCase(Locale.US));

        BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (service == null) {
            CLog.e(TAG, "Can\'t find tag service");
        } else {
            this.commandCharacteristic = service.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
            if (commandCharacteristic == null) {
                CLog.e(TAG, "Can\'t find tag command characteristic");
            } else {
                streamCharacteristic = service.getCharacteristic(UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972"));
                if (streamCharacteristic == null) {
                    CLog.e(TAG, "Can\'t find tag stream characteristic");
                } else if (!this.gatt.setCharacteristicNotification(streamCharacteristic, true)) {
                    CLog.e(TAG, "Can\'t register for updates on stream characteristic");
                } else {
                    // Only a link whose stream notifications were enabled resets the series; a
                    // link that fails earlier keeps the old counters.
                    this.resetTagSeries();
                    if (!this.logTransfer.attachGatt(gatt)) {
                        CLog.e(TAG, "Unable to initialise log xfer");
                    } else if (!otaManager.attachGatt(gatt)) {
                        CLog.e(TAG, "Unable to initialise OTA");
                    } else {
                        this.tagSession = new TagConnectionThread(this, gattDispatcher, gson, filterEngine, preferences, otaManager, driveManager, locationSource, handler);
                        this.tagSession.start();
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Opens a link to the selected tagDevice with autoConnect false and the shared gattCallback.
     * An existing gatt reference blocks a new attempt until closeConnection clears it.
     */
    final synchronized void connectGatt() {

        CLog.i(TAG, "Initiating connection");
        if (gatt == null) {
            gatt = tagDevice.connectGatt(context, false, gattCallback);

            if (gatt == null) {
                CLog.e(TAG, "Failed to get connection to GATT...");
            } else {
                gatt.connect();
            }
        } else {
            CLog.e(TAG, "Gatt instance already present -- should reconnect");
        }

    }

    /**
     * Selects the first usable device seen while none is selected. The scan record must be longer
     * than 24 bytes, and its byte at index 24 is compared with two fixed values to decide whether
     * the tag is active. An inactive tag is written to the table; outside release mode with no
     * open window a warning notification names it. It is still selected if its activation window
     * is open.
     */
    @Override
    public final synchronized void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        String mac = device.getAddress().toLowerCase(Locale.US);
        if ((tagDevice == null)) {
            if (scanRecord == null || scanRecord.length <= 24) {
                CLog.w(TAG, "Ignoring short scan record from " + mac);
                return;
            }

            tagActive = scanRecord[24] == -107 || scanRecord[24] == -22;
            boolean activationWindowExpired = true;
            if (!tagActive) {
                String line1 = "Saw inactive tag: " + mac;
                this.recordInactiveTag(mac, true);

                Intent showActivationDialog = null;

                Integer expirationTime = activationExpiry.get(mac);
                if (expirationTime != null) {
                    // Example: setActivationWindow at clock 1000000 ms stores 1000 + 600 = 1600. A
                    // sighting at 1300000 ms gives 1300, not past 1600, so the inactive tag is
                    // selected. A mac with no entry counts as expired.
                    activationWindowExpired = clock.now() / 1000L > expirationTime;
                }

                if (!configuration.isReleaseMode() && activationWindowExpired) {

                    showActivationDialog = new Intent(IntentResolver.qualifyAction(context, "action.TAG_ACTIVATE"));
                    showActivationDialog.putExtra("extra.TAG_ACTIVATE_MAC", mac);

                    tupleStore.sendWarningNotification(ServiceNotificationType.INACTIVE_BTLE_TAG_FOUND, mac);
                }

            }

            // Selection only moves to state 1 and starts the scan timer; the connection itself is
            // made later on the handler thread.
            if (tagActive || !activationWindowExpired) {
                tagDevice = device;
                connectionState = 1;
                scanTimer.start();
                handler.post(new ControllerStartTask(this));
            }
        }


    }

    /**
     * Opens a ten-minute window in which onDeviceFound selects this tag even when inactive; the
     * mac must be lower case to match its lookup. A second call restarts the window from now.
     */
    public final void setActivationWindow(String mac) {
        activationExpiry.put(mac, (int) (clock.now() / 1000L) + ACTIVATION_WINDOW_SECONDS);
    }

    /**
     * Connects to the tag with this mac without waiting to see it in a scan: the device is
     * selected as in onDeviceFound and the connection made on the handler. Ignored while another
     * tag is selected.
     */
    public final synchronized void forceConnect(String mac) {
        if (tagDevice != null || bluetoothAdapter == null || mac == null) {
            CLog.w(TAG, "forceConnect ignored mac=" + mac);
            return;
        }
        // getRemoteDevice accepts only upper-case hex addresses, hence the conversion; no scan
        // record is checked here.
        tagDevice = bluetoothAdapter.getRemoteDevice(mac.toUpperCase(Locale.US));
        connectionState = 1;
        scanTimer.start();
        handler.post(new ControllerStartTask(this));
    }

    /**
     * Records the adapter's on or off state as a fraud event and registers the state receiver to
     * run on the handler's thread. Then it scans if the adapter is on, or sends the disabled
     * warning if not.
     */
    private void startBluetoothMonitoring() {

        bluetoothEnabled = bluetoothAdapter.isEnabled();

        pushFraudEvent(bluetoothEnabled ? FraudTuple.FraudEvent.BLUETOOTH_ON : FraudTuple.FraudEvent.BLUETOOTH_OFF);

        stateReceiver = new BtStateReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        context.registerReceiver(stateReceiver, intentFilter, null, handler);

        if (bluetoothEnabled) {
            pushFraudEvent(FraudTuple.FraudEvent.BLUETOOTH_ON);
            startScan();
        } else {
            CLog.w(TAG, "BTLE is off");
            tupleStore.sendWarningNotification(ServiceNotificationType.BTLE_DISABLED, null);
            pushFraudEvent(FraudTuple.FraudEvent.BLUETOOTH_OFF);
        }
    }

    /**
     * Scans if the adapter is on; otherwise sends the disabled warning again instead.
     */
    final void restartScanIfEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            tupleStore.sendWarningNotification(ServiceNotificationType.BTLE_DISABLED, null);
        } else {
            startScan();
        }
    }

    private void unregisterStateReceiver() {
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * After stopScan leaves scanState at 0 it becomes 3, so a later beginScan ends the drive
     * instead of scanning until startScan or closeConnection resets it. The newer scanner is
     * stopped directly as well, because stopScan touches it only in state 2.
     */
    public final void stopAll() {
        unregisterStateReceiver();
        stopScan();
        tupleStore.sendWarningNotificationWithoutExtra(ServiceNotificationType.BTLE_DISABLED);
        scanState = 3;
        if (leScanner != null) leScanner.stopScan();

    }

    /**
     * Clears only the shut-down state 3; beginScan then ignores states 1 and 2 itself.
     */
    public final void startScan() {


        if (this.scanState == 3) {
            scanState = 0;
        }

        beginScan(true);
    }

    /**
     * A new alert is accepted only when none is active or the active one is past impactWindowMs,
     * and only while a tag is connected. The alert timestamp and impactStartTs are both set to
     * now, and the alert is tied to the connected tag. It is then reported with the recent tuples,
     * which are cleared.
     */
    public final void onImpactAlert(String json) {
        long currentTime = clock.now();
        if (impactAlert != null && currentTime - impactStartTs <= impactWindowMs) {
            CLog.w(TAG, "Ignoring new impact event because we already have one");
        } else {
            TagStatus status = getTagStatus();
            if (status != null) {
                CLog.i(TAG, "Connected tag sent new IMPACT ALERT!");
                impactAlert = gson.fromJson(json, ImpactAlert.class);
                impactAlert.setTimestamp(currentTime);
                impactStartTs = currentTime;
                impactAlert.setConnectedTag(status);
                driveManager.addImpactAlert(impactAlert, recentTuples, true);
                recentTuples.clear();
                this.startPriorityNetworkThread(TAG);
                if (!configuration.isReleaseMode()) {
                    tupleStore.sendWarningNotification(ServiceNotificationType.BTLE_TAG_IMPACT_ALERT, status != null ? status.tagMacAddress : null);
                }
            } else {
                CLog.w(TAG, "Tag sent IMPACT ALERT but not connected to a tag");
            }
        }

    }

    /**
     * Upserts the connected tag's row. Battery is stored as round((1000 - mAh) / 10), so 250 mAh
     * gives 75, 0 gives 100 and 1000 gives 0. A new row starts its phone connection count at 1.
     * Location and firmware app id are not written. A database failure is logged and skips the
     * broadcast.
     */
    final void recordTagConnection(TagStatus tagStatus) {
        Cursor cursor = null;

        try {
            long mah = Math.round((1000.0D - tagStatus.getMilliAmpHours()) / 10.0D);
            ContentValues contentValues = new ContentValues();
            contentValues.put("last_connection_ts", clock.now());
            contentValues.put("is_connected", 1);
            contentValues.put("hardware_version_major", tagStatus.getHardwareVersion().major);
            contentValues.put("hardware_version_minor", tagStatus.getHardwareVersion().minor);
            contentValues.put("firmware_version_major", tagStatus.getCurrentFirmwareVersion().major);
            contentValues.put("firmware_version_minor", tagStatus.getCurrentFirmwareVersion().minor);
            contentValues.put("firmware_version_beta", tagStatus.getCurrentFirmwareVersion().beta);
            contentValues.put("tag_connection_count", tagStatus.getCountConnections());
            contentValues.put("battery", mah);
            contentValues.put("trip_count", tagStatus.getTripCount());
            cursor = database.query("tags", PHONE_COUNT_COLUMNS, "mac=?", new String[]{"" + tagStatus.tagMacAddress}, null, null, null, "1");

            int phoneConnectionCount = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                phoneConnectionCount = cursor.getInt(0);
                // A negative stored count restarts at 1: -1 from an unseen inactive tag gives 1, 0
                // gives 1, 3 gives 4.
                phoneConnectionCount = phoneConnectionCount < 0 ? 1 : phoneConnectionCount + 1;
                contentValues.put("phone_connection_count", phoneConnectionCount);
                database.update("tags", contentValues, "mac = ?", new String[] {tagStatus.tagMacAddress});
            } else {
                contentValues.put("mac", tagStatus.tagMacAddress);
                contentValues.put("phone_connection_count", 1);
                database.insert("tags", (String) null, contentValues);
            }

            broadcastTagConnected(true, tagStatus.tagMacAddress);
        } catch (Exception e) {
            CLog.e(TAG, "recordTagConnection", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Writes versions, battery, trip count and is_connected as 0, overwriting those fields on an
     * existing row. phone_connection_count is 0 when seen and -1 otherwise; recordTagConnection
     * later turns either into 1. Only a newly inserted row triggers logTagActivation.
     */
    final void recordInactiveTag(String tagMac, boolean seen) {

        try {

            ContentValues values = new ContentValues();
            values.put("last_connection_ts", clock.now());
            values.put("is_connected", 0);
            values.put("hardware_version_major", 0);
            values.put("hardware_version_minor", 0);
            values.put("firmware_version_major", 0);
            values.put("firmware_version_minor", 0);
            values.put("firmware_version_beta", 0);
            values.put("battery", 0);
            values.put("trip_count", 0);
            if (seen) values.put("phone_connection_count", 0);
            else values.put("phone_connection_count", -1);
            int updateRows = database.update("tags", values, "mac = ?", new String[]{tagMac});
            if (updateRows == 0) {
                // insert instead
                values.put("mac", tagMac);
                database.insert("tags", (String) null, values);

                // record activation
                logTagActivation(tagMac);
            }

            broadcastTagConnected(false, null);
        } catch (Exception e) {
            CLog.e(TAG, "recordInactiveTag", e);
        }

    }

    /**
     * Pushes a JSON entry under activated_tag the first time this instance sees a mac; later calls
     * for it do nothing. Being synchronized keeps the check and the add on activatedTags together.
     */
    public final synchronized void logTagActivation(String tagMac) {
        if (!activatedTags.contains(tagMac)) {
            activatedTags.add(tagMac);

            Type listType = new TagActivationTypeToken(this).getType();

            TagActivationTuple tuple = new TagActivationTuple(tagMac, clock);
            CLog.i(TAG, "logTagActivation: writing tag activation tuple " + tuple);

            filterEngine.pushJSONListEntry("activated_tag", gson.toJson(tuple, listType));
        }
    }

    /**
     * Resets is_connected on every row, at construction and on disconnect, so no row is left
     * claiming a connection.
     */
    private void clearConnectedTags() {
        ContentValues values = new ContentValues();
        values.put("is_connected", 0);
        database.update("tags", values, null, null);
        broadcastTagConnected(false, null);
    }

    /**
     * Sends an app-qualified broadcast; across the callers here the mac is null whenever connected
     * is false.
     */
    private void broadcastTagConnected(boolean connected, String tagMac) {
        Intent intent = new Intent(IntentResolver.qualifyAction(this.context, "action.TAG_CONNECTED"));
        intent.putExtra("extra.TAG_CONNECTED_STATE", connected);
        intent.putExtra("extra.TAG_CONNECTED_MAC", tagMac);
        this.context.sendBroadcast(intent);
    }

    /**
     * State is taken from tagStatus rather than connectionState, so a link still being set up
     * reports not connected.
     */
    public final void broadcastCurrentTagState() {
        broadcastTagConnected(tagStatus != null, tagStatus != null ? tagStatus.tagMacAddress : null);
    }

    /**
     * Clears is_connected for one mac; a null mac does nothing and a failure is only logged.
     */
    private void recordTagDisconnection(String tagMac) {
        if (tagMac != null) {

            Cursor cursor = null;

            try {
                ContentValues values = new ContentValues();
                values.put("is_connected", 0);
                database.update("tags", values, "mac = ?", new String[]{tagMac});
            } catch (Exception e) {
                CLog.e(TAG, "recordTagDisconnection", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

        }
    }

    /**
     * Skips null input and tuples failing isValidEpoch. Only an existing row is updated; no row is
     * created.
     */
    private void recordTagLocation(String tagMac, LocationTuple locationTuple) {
        if (tagMac != null) {
            if (locationTuple != null) {
                if (!isValidEpoch(locationTuple)) {
                    CLog.w(TAG, "recordTagLocation: Invalid epoch " + locationTuple);
                } else {

                    Cursor cursor = null;

                    try {
                        ContentValues values = new ContentValues();
                        values.put("lat", locationTuple.lat);
                        values.put("lon", locationTuple.lon);
                        values.put("epoch", locationTuple.epoch);
                        database.update("tags", values, "mac = ?", new String[]{"" + tagMac});
                    } catch (Exception e) {
                        CLog.e(TAG, "recordTagLocation", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }

                    }

                }
            }
        }
    }

    /**
     * Like recordTagLocation but from a platform Location, using its fix time as epoch with no
     * epoch check.
     */
    protected final void recordLocation(String tagMac, Location location) {
        if (tagMac != null) {
            if (location != null) {
                Cursor cursor = null;

                try {
                    ContentValues values = new ContentValues();
                    values.put("lat", location.getLatitude());
                    values.put("lon", location.getLongitude());
                    values.put("epoch", location.getTime());
                    database.update("tags", values, "mac = ?", new String[]{"" + tagMac});
                } catch (Exception e) {
                    CLog.e(TAG, "recordTagLocation", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }

            }
        }
    }

    /**
     * Touches the platform scanner only when scanState is 2, and in every case leaves scanState at
     * 0.
     */
    protected final void stopScan() {
        if (scanState == 2) {
            if (legacyScan) {
                if (legacyScanCallback == null) {
                    CLog.w(TAG, "ScanResponseHandler was null in stopscan.");
                } else {
                    try {
                        bluetoothAdapter.stopLeScan(legacyScanCallback);
                    } catch (NullPointerException e) {
                        // workaround to bug where null pointer exception is thrown
                        CLog.w(TAG, "Suppressing NPE in BluetoothAdapter");
                    }
                }
            } else {
                leScanner.stopScan();
            }
        }

        this.scanState = 0;
    }

    /**
     * Synchronized with getTagStatus so a reader on another thread sees the latest write.
     */
    protected final synchronized void setTagStatus(TagStatus status) {
        tagStatus = status;
    }

    private synchronized TagStatus getTagStatus() {
        return tagStatus;
    }

    /**
     * Scans only when connectionState and scanState are both 0, setting scanState to 1 first so a
     * repeat call does nothing; in state 3 it ends the drive instead. On the newer API a failed
     * start returns scanState to 0. On the legacy API LeScanLoop runs after 1 s when immediate, 17
     * s otherwise.
     */
    protected final synchronized void beginScan(boolean immediate) {
        if (scanState == 3) {
            CLog.i(TAG, "BTLE Scan timer has been shut down.. ending drive now.");
            endDrive();
        } else if (connectionState == 0 && scanState == 0) {
            scanState = 1;

            if (legacyScan) {
                postScanDelay(immediate);
            } else {
                if (!leScanner.startScan()) {
                    this.scanState = 0;
                }
            }
        }
    }

    @Deprecated
    private void postScanDelay(boolean immediate) {
        handler.postDelayed(new LeScanLoop(this), immediate ? 1000L : 17000L);
    }

    final void endDrive() {

        // the current tag is cleared before the drive stop is recorded below
        setTagStatus(null);
        // Nothing happens unless isHighRecording. With a non-empty trip mac it queues the tag
        // location request and marks the row disconnected, then broadcasts the stop with the TAG
        // method and clears the trip id.
        if (isHighRecording()) {
            String mac = btTripId.getMac();
            if (mac != null) {
                if (!mac.isEmpty()) {
                    postTagLocationOnDriveStop(mac);
                    recordTagDisconnection(mac);
                }
            }
            broadcastStartStop(TAG, 1, DriveStartStopMethod.TAG);
            btTripId.clear();
        }

    }

    public final void onTick() {}

    // settings are read when the controller is built; nothing to re-read here
    @Override
    public final void initialize() {
    }

    /**
     * Queues the request and starts the priority network thread.
     */
    private void postTagLocationOnDriveStop(String mac) {
        TagLocationRequest request = buildTagLocationRequest(mac, false);
        // null for a tag lost before its connection was recorded: there is no row to post from
        if (request == null) return;

        driveManager.addLocationRequest(request);

        CLog.i(TAG, "postTagLocationOnDriveStop added request");
        this.startPriorityNetworkThread(TAG);
    }

    /**
     * Takes the tag connection count from the stored row and the best recent location when there
     * is one, otherwise a null tuple. Returns null for an unknown mac; postStart is false for
     * drive stops.
     */
    private TagLocationRequest buildTagLocationRequest(String mac, boolean postStart) {
        TagLocationRequest oReq = null;
        TagSummary tagSummary = getTagSummary(mac);
        if (tagSummary == null) {
            CLog.i(TAG, "postTagLocation unknown tag " + mac);
        } else {
            LocationTuple tuple = null;
            Location location = locationSource.getBestRecentLocation();
            if (location != null) {
                tuple = new LocationTuple(clock, location);
            }

            oReq = new TagLocationRequest(mac, tagSummary.tagConnectionCount, postStart, tuple);
        }
        return oReq;
    }

    /**
     * Without an adapter the dispatcher is null and the write is dropped.
     */
    protected final void forwardCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (gattDispatcher != null) {
            gattDispatcher.writeCharacteristic(characteristic, data);
        }

    }

    protected final boolean isTagActive() {
        return tagActive;
    }

    protected final BluetoothDevice getTagDevice() {
        return tagDevice;
    }

    protected final BtTripID getBtTripId() {
        return btTripId;
    }

    protected final Semaphore getXferPermits() {
        return xferPermits;
    }

    protected final Long getLastEpoch() {
        return lastEpoch;
    }

    protected final int getConnectionState() {
        return connectionState;
    }

    protected final BluetoothGattCharacteristic getCommandCharacteristic() {
        return commandCharacteristic;
    }

    /**
     * Starts scanTimer again after closeConnection or anything else stopped it.
     */
    protected final void resumeScanTimer() {
        scanTimer.start();
    }

    protected final BluetoothGattCharacteristic getStreamCharacteristic() {
        return streamCharacteristic;
    }

    /**
     * May be null between closeConnection and the next connectGatt.
     */
    protected final BluetoothGatt getGatt() {
        return gatt;
    }
}
