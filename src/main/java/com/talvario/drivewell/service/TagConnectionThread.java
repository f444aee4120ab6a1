/*
 * Runs the exchange with a connected tag on its own thread. For an active tag it writes the device
 * id, reads and checks the status block, reconciles the trip identity, broadcasts a drive start
 * (ending a mismatched drive first) and reads the battery level. It then tries a firmware update,
 * pulls trip logs and sets the tag clock, and after that pulls logs every minute until aborted.
 * Otherwise it sends an activation request and records the tag as inactive. abort() sets a flag
 * that is checked between steps and interrupts any sleep or wait.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.os.Handler;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.common.BtTripID;
import com.talvario.drivewell.common.LogChunk;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TagConnectionResponse.LogChunkDesc;
import com.talvario.drivewell.common.TagStatus;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(18)
public final class TagConnectionThread extends Thread {
    final BluetoothSynchronousAccess tagClient;
    final GpsLocationController tripConfig;
    final TagStatusManager statusParser;
    final Gson gson;
    final SharedPreferences prefs;
    final OtaFuManager firmwareUpdater;
    final FilterEngineIF filterEngine;
    private final BtController controller;
    final Handler handler;
    /**
     * Set by abort from another thread; polled by checkAborted and by the read-retry loop in
     * pullTripLog.
     */
    private boolean aborted;
    // Offset just past the last trip log data read, or -1 before the first read.
    private long tripLogOffset = -1L;
    // Offset reached by the most recent pullTripLog call.
    private long lastPulledOffset;

    public TagConnectionThread(BtController c,BluetoothSynchronousAccess tagClient, Gson gson, FilterEngineIF filterEngine, SharedPreferences sharedPrefs, OtaFuManager fuManager, TagStatusManager statusParser, GpsLocationController tripConfig, Handler handler) {
        super("TagConnectionThread");
        this.aborted = false;
        this.handler = handler;
        this.controller = c;
        this.tagClient = tagClient;
        this.gson = gson;
        this.filterEngine = filterEngine;
        this.prefs = sharedPrefs;
        this.firmwareUpdater = fuManager;
        this.statusParser = statusParser;
        this.tripConfig = tripConfig;
    }

    /**
     * The interrupt wakes sleep and the permit acquire in run, which then exit through
     * InterruptedException. The flag stops work between blocking calls.
     */
    public final void abort() {
        this.aborted = true;
        interrupt();
    }

    /**
     * Throwing lets run leave its sequence from any step; run catches this exception and logs the
     * step name.
     */
    private void checkAborted(String message) throws BluetoothCheckAbortedException {
        if (this.aborted) {
            throw new BluetoothCheckAbortedException("Tag Connection Thread aborting from " + message);
        }
    }

    /**
     * Reads the trip log stream from startOffset in pieces of at most 1024 bytes until length
     * bytes arrive or a piece brings no data. Each piece gets up to three read attempts, and each
     * chunk read is pushed to tag_log_chunks as JSON. Example: a length of 2500 reads 1024, 1024,
     * then 452. Returns true if any chunk arrived and leaves the final offset in lastPulledOffset.
     */
    private boolean pullTripLog(long startOffset,int length) {
        CLog.i("TagConnectionThread", "pullLog attempt offset=" + startOffset + " length=" + length);
        int retryCount = 0;
        int nread;
        do {
            LogChunk newChunk = null;
            for (int i = 0; i < 3 && !this.aborted; i++) {
                newChunk = this.tagClient.readLogChunk(TagStatus.STREAM_TRIP_LOG, startOffset, Math.min(length, 1024));
                if (newChunk != null) {
                    break;
                }
            }
            nread = 0;
            if (newChunk != null) {
                // This check is only logged: the offset keeps advancing by the bytes received and
                // ignores the offset the chunk reports.
                if (newChunk.xferOffset < startOffset) {
                    CLog.w("TagConnectionThread", "Log Chunk returned offset predating request.. data from future? " + newChunk.xferOffset + " < " + startOffset);
                }
                nread = newChunk.getData().length;
                startOffset += (long) nread;
                length -= nread;
                String raw = this.gson.toJson(newChunk);
                this.filterEngine.pushJSONListEntry("tag_log_chunks", raw);
                retryCount++;
            }
        } while (nread > 0 && length > 0);
        this.lastPulledOffset = startOffset;
        if (retryCount > 0) {
            CLog.i("TagConnectionThread", "pullLog success offset=" + startOffset + " length=" + length);
        } else {
            CLog.w("TagConnectionThread", "Could not read any trip log at offset " + startOffset);
        }
        return retryCount > 0;
    }

    /**
     * The first call starts at the status's nextByteIndex, and later calls continue from
     * tripLogOffset. A length of 1073741824 (2^30) works as an open request, so reading goes on
     * until an empty chunk arrives or the reads fail. Missing chunks are requested only after that
     * pull succeeds, and those that returned data are recorded on the status.
     */
    private void pullTripLogs(TagStatus latest) {
        long offset = this.tripLogOffset >= 0 ? this.tripLogOffset : latest.nextByteIndex;
        if (pullTripLog(offset,1073741824)) {
            // Advanced only on success, so a failed pull is retried from the same offset on the
            // next periodic call.
            this.tripLogOffset = this.lastPulledOffset;
            List<LogChunkDesc> chunks = latest.getMissingLogChunks();
            List<LogChunkDesc> downloadedChunks = new ArrayList<>();
            for (LogChunkDesc chunk : chunks) {
                if (pullTripLog(chunk.startOffset,chunk.length)) {
                    downloadedChunks.add(chunk);
                }
            }
            CLog.i("TagConnectionThread", "tryPullTripLogs missingChunks=" + (chunks != null ? Integer.valueOf(chunks.size()) : "null") + " pulledChunks=" + (downloadedChunks != null ? Integer.valueOf(downloadedChunks.size()) : "null"));
            latest.setPulledLogChunks(downloadedChunks);
        }
    }

    /**
     * Builds a 17-byte command: byte 4, then the stored hex device_id packed two characters per
     * byte (for example "0a1f" gives 0x0A, 0x1F). At most 32 characters are used, and bytes past
     * the id's length stay zero. Returns the result of the write.
     */
    private boolean setDeviceId() {
        String deviceId = this.prefs.getString("device_id", "");
        byte[] idbytes = new byte[17];
        CLog.i("TagConnectionThread", "converting deviceid " + StringUtils.getShortenedString(deviceId) + " to binary");
        // Command byte followed by the hex device id packed into 16 bytes
        idbytes[0] = (byte) 4;
        int index = 1;
        for (int i = 0; i < 32; i += 2) {
            if (i < deviceId.length()) {
                int b = (Character.digit(deviceId.charAt(i), 16) << 4) + Character.digit(deviceId.charAt(i + 1), 16);
                idbytes[index] = (byte) b;
            }
            index++;
        }
        return this.tagClient.writeCharacteristic(this.controller.getCommandCharacteristic(), idbytes);
    }

    /**
     * Writes the two-byte request {5, 0} to the command characteristic and returns the write
     * result.
     */
    private boolean activateTag() {
        byte[] activationRequest = new byte[]{5,0};
        return this.tagClient.writeCharacteristic(this.controller.getCommandCharacteristic(), activationRequest);
    }

    /**
     * Acts only when the status reports a firmware update ready. It uploads the image with its CRC
     * and pushes the version with the updater's status, or the exception message, as
     * ota_attempted. Returns true whenever an upload was attempted, even a failed one, so run
     * skips the second attempt.
     */
    private boolean tryFirmwareUpdate(TagStatus latestTagStatus) {
        if (latestTagStatus.firmwareUpdateReady()) {
            String status;
            try {
                this.firmwareUpdater.upload(latestTagStatus.getFirmwareImage(), latestTagStatus.getCRC());
                status = this.firmwareUpdater.getStatus();
            } catch (Exception e) {
                CLog.e("TagConnectionThread", "OTAFU failed: " + e.getMessage());
                status = "Exception: " + e.getMessage();
            }
            this.filterEngine.pushJSON("ota_attempted", "{\"version\": " + this.gson.toJson(latestTagStatus.getDesiredFirmwareVersion()) + ", \"status\": \"" + status + "\"}");
            return true;
        }
        return false;
    }

    public final void run() {
        try {
            byte[] newTag;
            // An active tag gets the full sync sequence; for any other tag, run skips to the
            // activation code after this block.
            if (this.controller.isTagActive()) {
                this.handler.sendEmptyMessage(9004);

                this.filterEngine.pushJSON("tag_connect", "true");
                if (setDeviceId()) {
                    checkAborted("set device");
                    // Reads the usage-counts object; after one retry, a second null closes the
                    // connection and ends the thread.
                    LogChunk tagStatus = this.tagClient.readLogChunk(TagStatus.OBJECT_USAGE_COUNTS, 0L, 0);
                    if (tagStatus == null) {
                        checkAborted("get status");
                        tagStatus = this.tagClient.readLogChunk(TagStatus.OBJECT_USAGE_COUNTS, 0L, 0);
                        if (tagStatus == null) {
                            this.controller.closeConnection();
                            throw new Exception("Log xfer failed");
                        }
                    }
                    // Status data shorter than 72 bytes is rejected before any parsing.
                    if (tagStatus.getData().length < 72) {
                        this.controller.closeConnection();
                        throw new Exception("Status block too short");
                    }
                    // A nonzero result from the engine is only logged; parsing continues with the
                    // local statusParser.
                    if (this.filterEngine.pushRawTagStatus(tagStatus.getData()) != 0) {
                        CLog.e("TagConnectionThread", "Nonzero status pushing status block to FIL to parse!");
                    }
                    TagStatus status = this.statusParser.getTagStatus(tagStatus.getData());
                    status.updateStats(tagStatus);
                    this.statusParser.setCurrentTag(status);
                    checkAborted("status read");
                    this.controller.setTagStatus(status);
                    String macToShutDown = null;
                    BtTripID tripId = this.controller.getBtTripId();

                    // The check and the set(status) update run under the trip id's monitor, so any
                    // code that also synchronizes on it sees them as one step.
                    synchronized (tripId) {
                        // When recording is high and the saved trip does not match this status,
                        // the saved MAC is kept so that drive can be stopped first. A null trip id
                        // is only logged.
                        if (this.controller.isHighRecording()) {
                            if (tripId.isNull()) {
                                CLog.w("TagConnectionThread", "We are in a drive but have no prior trip information.");
                            } else if (!tripId.doesMatch(status)) {
                                macToShutDown = tripId.macAddress;
                            }
                        }
                        tripId.set(status);
                    }

                    controller.recordLocation( status.tagMacAddress, tripConfig.getBestRecentLocation());

                    // Removes the controller's pending end-drive runnable from its handler before
                    // a drive start is broadcast.
                    this.controller.getReconnectTask().cancelEndDrive();
                    if (macToShutDown != null) {
                        CLog.w("TagConnectionThread", "Stopping the current drive.");
                        // The old tag's broadcast passes 1 and the new one passes 0; the 3-second
                        // sleep keeps them apart.
                        this.controller.broadcastStartStop("TagConnectionThread",1, DriveStartStopMethod.TAG, macToShutDown);
                        sleep(3000);
                    }
                    CLog.i("TagConnectionThread", "Starting a drive.");
                    this.controller.broadcastStartStop("TagConnectionThread",0, DriveStartStopMethod.TAG, status.tagMacAddress);
                    // These are the standard Bluetooth Battery Service (0x180F) and Battery Level
                    // characteristic (0x2A19). A missing service or characteristic, or an empty
                    // read, ends the thread through the generic exception handler.
                    BluetoothGattService battery = this.controller.getGatt().getService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"));
                    if (battery != null) {
                        BluetoothGattCharacteristic batteryLevel = battery.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                        if (batteryLevel == null) {
                            throw new Exception("Can't find battery level characteristic");
                        }
                        newTag = this.tagClient.readCharacteristic(batteryLevel);
                        if (newTag == null || newTag.length < 1) {
                            throw new Exception("Failed to read battery level");
                        }
                        // Masking with 0xff turns the signed byte into the range 0–255; for
                        // example, the byte -56 becomes 200.
                        status.setBatteryLevel(newTag[0] & 0xff);
                        this.filterEngine.setTagBatteryLevel(newTag[0] & 0xff);
                    } else {
                        throw new Exception("Can't find battery service");
                    }
                    sleep(1000);
                    checkAborted("status");
                    String json = this.gson.toJson(status);
                    this.filterEngine.pushJSON("tag_status", json);
                    CLog.i("TagConnectionThread", "Tag Status JSON: " + json);
                    this.controller.recordTagConnection(status);
                    this.controller.startPriorityNetworkThread("TagConnectionThread");

                    // The firmware update is tried before the log pull, and tried again after the
                    // 20-second wait only if the first call found no update ready.
                    checkAborted("pre fastOTA");
                    boolean fwUpdateAttempted = tryFirmwareUpdate(status);
                    checkAborted("pre pull logs");
                    pullTripLogs(status);
                    checkAborted("pre OTA delay");
                    sleep(20000);
                    checkAborted("pre second OTA attempt");
                    if (!fwUpdateAttempted) {
                        tryFirmwareUpdate(status);
                    }
                    checkAborted("OTA");
                    // Draining first makes acquire wait for a permit released after this point and
                    // not one left over from earlier. An interrupt here ends the thread.
                    this.controller.getXferPermits().drainPermits();
                    this.controller.getXferPermits().acquire();
                    checkAborted("set_time");

                    // The buffer holds 9 little-endian bytes: command byte 2, the 4-byte
                    // connection nonce, then epoch seconds as a 4-byte int (for example, 5,000,000
                    // ms becomes 5000).
                    ByteBuffer timestampBuffer = ByteBuffer.allocate(9);
                    timestampBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    timestampBuffer.put((byte) 2);
                    timestampBuffer.putInt(status.connectionNonce);
                    Long epochms = this.controller.getLastEpoch();
                    boolean invalidTimestamp = false;
                    // With an epoch of 0 the buffer is still filled but never written to the tag.
                    if (epochms == 0) {
                        CLog.e("TagConnectionThread", "could not set tag timestamp because epoch = 0");
                        invalidTimestamp = true;
                    }

                    timestampBuffer.putInt((int) (epochms.longValue() / 1000));
                    if (!invalidTimestamp) {
                        this.tagClient.writeCharacteristic(this.controller.getCommandCharacteristic(), timestampBuffer.array());
                        CLog.i("TagConnectionThread", "Set tag timestamp to " + epochms);
                    }

                    // Each minute this pulls new trip log data from tripLogOffset. The loop ends
                    // only through an abort, an interrupt or an exception.
                    while (true) {
                        sleep(60000);
                        checkAborted("pull_logs_periodic");
                        pullTripLogs(status);
                    }
                }
                // Reached only when writing the device id fails.
                throw new Exception("Failed to set device ID");
            }
            // Inactive-tag path: the activation request is written and the tag's lower-cased
            // address is recorded as inactive.
            if (!activateTag()) {
                throw new Exception("Unable to activate tag");
            }
            String tagAddress = this.controller.getTagDevice().getAddress();
            this.controller.recordInactiveTag(tagAddress.toLowerCase(Locale.US), false);
            return;
        } catch (BluetoothCheckAbortedException aex) {
            CLog.i("TagConnectionThread", "CheckAborted: " + aex.getMessage());
        } catch (InterruptedException e2) {
            CLog.e("TagConnectionThread", "Interrupted during start sequence");
        } catch (Exception e) {
            CLog.e("TagConnectionThread", "Tag Connection Thread Exception: " + e.getMessage(), e);
        }
        CLog.i("TagConnectionThread", "Tag Connection Thread exiting.");
    }
}
