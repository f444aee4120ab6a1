/*
 * Tracks one Bluetooth tag, keyed by its MAC text. It parses the tag's little-endian binary status
 * record into counters and into hardware and firmware versions, then models charge use from those
 * counters with one of two cost tables picked by the hardware major version. Server answers add
 * the wanted firmware and the list of missing log chunks, and firmwareUpdateReady checks both
 * sources before allowing an upgrade. A dirty flag is raised by each status or battery update and
 * cleared by the caller after syncing. Every instance method except versionCompare is synchronized
 * on the instance.
 */
package com.talvario.drivewell.common;

import android.util.Base64;

import com.talvario.drivewell.api.Version;
import com.talvario.drivewell.service.CLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagStatus {

    private static final String TAG = "TagStatus";

    // Power model costs for hardware other than v1
    private static final double V2_BASE_COST = 52;
    /**
     * V2_ costs feed the floating-point model in updateStats for every hardware major version
     * other than 1; that model reuses the v1 flash page and erase costs below.
     */
    private static final double V2_ADVERTISE_SLOW_DELTA = 90;
    private static final double V2_ADVERTISE_FAST_DELTA = 78;
    private static final double V2_SENT_PACKET_COST = 37;
    private static final double V2_CONN_INTERVAL_COST = 31;
    private static final double V2_QUIESCENT_COST = 6.5;
    private static final double V2_NV_WRITE_COST = 560;
    private static final double V2_BOOT_COST = 9500;

    // Power model costs for v1 hardware
    private static final int BT_RESYNC_COST = 63;
    /**
     * The v1 costs are ints multiplied by int counters, so the v1 model sums in int arithmetic
     * before dividing by 1000.0 and 3600.0.
     */
    private static final int CONN_INTERVAL_COST = 25;
    private static final int SENT_PACKET_COST = 24;
    private static final int QUIESCENT_COST = 7;
    private static final int SLEEP_COST = 45;
    private static final int SLOW_MODE_COST = 55;
    private static final int ADVERTISE_COST = 130;
    private static final int NV_WRITE_COST = 560;
    private static final int STARTUP_COST = 8630;
    /**
     * Charged per whole 256-byte page of countFlashWriteBytes in both models.
     */
    private static final int FLASH_WRITE_PAGE_COST = 14;
    private static final int FLASH_ERASE_SECTOR_COST = 600;
    /**
     * Added per fast-advertising count on top of the ADVERTISE_COST charged per advertise count.
     */
    private static final int FAST_ADVERTISE_DELTA = 70;

    /**
     * Built in updateStats; it stays null until a record parses, and while null
     * firmwareUpdateReady returns false.
     */
    private Version currentFirmwareVersion = null;
    /**
     * Set from the server answer; as a transient field it is skipped by Java serialization and by
     * Gson's default settings, so it is null after a restore.
     */
    private transient Version desiredFirmwareVersion = null; // use getter
    /**
     * The firmware version reported by the request that produced the current server answer;
     * firmwareUpdateReady compares it with currentFirmwareVersion to reject an answer made for
     * older state.
     */
    private transient Version desiredOldFirmwareVersion = null;
    /**
     * Built from the record's hardware major and minor, with beta and app id 0; its major selects
     * the power model.
     */
    private Version hardwareVersion = null;

    /**
     * Base64 text from the server, decoded only when getFirmwareImage or getCRC is called.
     */
    transient String desiredFirmwareImage = null;
    transient String desiredFirmwareCRC = null;

    public final String tagMacAddress;
    /**
     * Replaced wholesale by each server answer and pruned by setPulledLogChunks; handed out only
     * as clones.
     */
    private final transient List<TagConnectionResponse.LogChunkDesc> mMissingLogChunks;

    public static final String TAG_SERVICE_UUID = "333e15dd-3535-4076-9f89-25d62271ad95"; // drivewell service id (tag)
    public static final String TAG_STREAM_CTRL_UUID = "EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C";
    public static final String TAG_RDNOTIFY_UUID = "8AC32D3F-5CB9-4D44-BEC2-EE689169F626";
    public static final String TAG_ACCEL_NOTIFY_UUID = "A5BC4B30-0D1E-4AB7-9C66-7C6E76398972";

    public static byte STREAM_TRIP_LOG = 1;
    public static byte OBJECT_USAGE_COUNTS = 2;

    public static final String TAG_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb"; // standard info service
    public static final String TAG_INFO_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb"; // std MAC address

    public static final String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb"; // std battery id
    public static final String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb"; // std battery level


    public static final byte TAG_NOTIFY_SYNC = 1; // indicates a sync request to the host when notified
    public static final byte TAG_NOTIFY_IMPACT = 2; // indicates an impact was detected
    public static final byte TAG_NOTIFY_CLOSENOW = 5; // indicates we are done streaming, close the connection NOW

    // Tag commands
    public static final byte TAG_COMMAND_STARTSEND = 1; // send all trip log packets now.
    public static final byte TAG_COMMAND_SETTIME = 2; // set tag time.
    public static final byte TAG_COMMAND_SELF_TEST = 3; // self test command.
    public static final byte TAG_COMMAND_SETDEVICE = 4; // set device command.
    public static final byte TAG_COMMAND_ACTIVATE = 5; // activate command.

    /**
     * Starts true, so a new instance counts as needing a sync; updateStats and setBatteryLevel
     * raise it, and markNotDirty clears it.
     */
    private transient boolean dirty = true;
    /**
     * Set by callers and cleared whenever a server answer is applied.
     */
    private transient boolean recentlyConnected = false;

    /**
     * Copied from bytes 88 to 91 of the status record on each successful parse.
     */
    public transient int connectionNonce;


    public synchronized void setRecentlyConnected(boolean recentlyConnected) {
        this.recentlyConnected = recentlyConnected;
    }

    public synchronized boolean isRecentlyConnected() {
        return recentlyConnected;
    }

    public synchronized Version getHardwareVersion() {
        return hardwareVersion;
    }

    public synchronized Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public synchronized int getCountConnections() { return countConnections; }

    // returns -1 if first < sec; 0 if first == sec, 1 if first > sec (or if the app ids differ)
    public int versionCompare(Version first, Version sec) {
        // Differing app ids return 1 whichever argument comes first, so compare(a, b) and
        // compare(b, a) can both be 1.
        if (first.appId != sec.appId) {
            return 1;
        }

        // Major decides first, then minor; for example, 3.0 against 2.9 returns 1 at the major
        // step without looking at minor.
        if (first.major < sec.major) {
            return -1;
        } else if (first.major > sec.major) {
            return 1;
        }

        // major is equal
        if (first.minor < sec.minor) {
            return -1;
        } else if (first.minor > sec.minor) {
            return 1;
        }

        // minor is equal so check beta
        // assumption of beta: if 0, it imparts stability!
        if (first.beta == sec.beta) {
            // Beta 0 marks a release and outranks any beta of the same major.minor: 2.1 beta 0
            // against 2.1 beta 4 gives 1, and 2.1 beta 2 against 2.1 beta 5 gives -1.
            return 0;
        } else if (sec.beta == 0) { // non-beta is greater
            return -1;
        } else if (first.beta == 0) { // but first may not be non-beta
            return 1;
        } else if (first.beta < sec.beta) { // if both beta, larger value rules
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * True only when both versions are known, the server's answer was made for the firmware the
     * tag still reports, and the wanted version ranks above the current one.
     */
    public synchronized boolean firmwareUpdateReady() {
        if (currentFirmwareVersion == null || desiredFirmwareVersion == null) {
            return false;
        }

        // currentFirmwareVersion might have changed since the request to the server was made,
        // which would make the server's answer stale. Confirm that the firmware
        // version is consistent with what it's reporting now.
        if (versionCompare(currentFirmwareVersion, desiredOldFirmwareVersion) != 0) {
            CLog.w(TAG, "Not upgrading firmware based on stale upgrade data from server");
            return false;
        }

        // Because versionCompare returns 1 on an app id mismatch, a wanted version whose app id
        // differs from the current firmware's also yields true here.
        return versionCompare(desiredFirmwareVersion,  currentFirmwareVersion) > 0;
    }



    /**
     * Only the MAC and an empty chunk list are set; counters stay 0 and versions stay null until
     * updateStats parses a record.
     */
    public TagStatus(String tagMacAddress) {

        this.tagMacAddress = tagMacAddress;
        mMissingLogChunks = new ArrayList<TagConnectionResponse.LogChunkDesc>();
    }


    /**
     * Parses a status record whose first short must be 1; any other value returns false. The fixed
     * part fills 96 bytes, and each later block is read only when the record is longer than the
     * offset where that block starts, so shorter records still parse. Fields in a skipped block
     * keep the values an earlier call left.
     */
    public synchronized boolean updateStats(LogChunk chunk) {
        byte[] rdata = chunk.getData();

        // Stored before the version check, so even a record that fails to parse replaces the
        // previous raw chunk.
        raw = chunk;

        ByteBuffer bb = ByteBuffer.wrap(rdata);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        short versionField = bb.getShort();
        if (versionField != 1) {
            CLog.e(TAG, "Got tag status version " + versionField + " which I can't parse");
            return false;
        }

        short versionMajor = bb.getShort();
        short versionMinor = bb.getShort();
        // Bytes 6 to 11 hold the MAC, the same span that parseMac formats as text.
        byte[] mac = new byte[6];
        bb.get(mac);
        // Nine int counters fill offsets 12 to 47; the seven countAccelSm counts are the per-state
        // counts that the power models charge.
        countAccelSmNotActivated = bb.getInt();
        countAccelSmSleep = bb.getInt();
        countAccelSmPoweringDown = bb.getInt();
        countAccelSmAborting = bb.getInt();
        countAccelSmVerify = bb.getInt();
        countAccelSmAdvertise = bb.getInt();
        countAccelSmConnected = bb.getInt();
        countStartup = bb.getInt();
        countFastMode = bb.getInt();
        serverConfigData = bb.getShort();
        serverActivationCode = bb.getShort();
        countNvramWrite = bb.getInt();
        countConnections = bb.getInt();
        gravX = bb.getShort();
        gravY = bb.getShort();
        gravZ = bb.getShort();
        countErrorBoot = bb.getShort();
        // two unused bytes
        bb.get();
        bb.get();
        countErrorStackOverflow = bb.getShort();
        countErrorAccelFifoOverrun = bb.get();
        countErrorAccelDataStopped = bb.get();
        countErrorFlashTimeout = bb.getShort();
        countErrorFlashQueue = bb.getShort();
        countErrorFlashBusyTime = bb.getShort();
        countErrorFlashLog = bb.getShort();
        // Hardware major and minor sit at 82 and 84; the firmware beta at 86 goes into the
        // firmware version built later, once the app id is known.
        short hwMajor = bb.getShort();
        short hwMinor = bb.getShort();
        hardwareVersion = new Version(hwMajor, hwMinor, (short) 0, (short) 0);
        short firmwareBeta = bb.getShort();
        // The nonce at 88 and the connect time at 92 end the fixed 96-byte part.
        connectionNonce = bb.getInt();
        tagConnectTime = bb.getInt();
        // Each threshold is the end offset of the block before it: 96 guards impacts through trips
        // (bytes 96 to 111), 112 the log index, 120 the flash, incept and radio counters up to
        // byte 143, and so on up to 192.
        if (rdata.length > 96) {
            countImpacts = bb.getInt();
            countEvents = bb.getInt();
            countEventSeconds = bb.getInt();
            countTrips = bb.getInt();
        }

        if (rdata.length > 112) {
            nextByteIndex = bb.getLong();
        }
        if (rdata.length > 120) {
            countFlashWriteBytes = bb.getLong();
            countFlashErase4 = bb.getInt();
            inceptDate = bb.getInt();
            countBtResync = bb.getInt();
            countConnIntervals = bb.getInt();
        }
        if (rdata.length > 144) {
            countPacketsSent = bb.getInt();
        }
        if (rdata.length > 148) {
            // The raw value counts half units: a stored 51 becomes 25.5.
            temperature = (bb.getShort()/2.0);
            debugMode = bb.get();
            activationPending = bb.get(); // 1 if user has triggered device activation that should be seen at next heartbeat
        }
        if (rdata.length > 152) {
            startOfLastTrip = bb.getLong();
        }
        if (rdata.length > 160) {
            countPacketOta = bb.getInt();
            countXferRetx = bb.getInt();
        }
        // Used when the record ends at or before byte 168 and so carries no app id.
        short appId = (short) 0x3D3D; // default app id when the tag does not report one
        if (rdata.length > 168) {
            appId = bb.getShort();
        }

        // The arguments go as major, minor, beta, app id, the same order that hardwareVersion uses
        // with zeros.
        currentFirmwareVersion = new Version(versionMajor, versionMinor, firmwareBeta, appId);

        // Byte 170 is skipped; the image state is at 171 and the fast-advertise count at 172.
        if (rdata.length > 170) {
            bb.get();
            imageState = bb.get();
            countFastAdv = bb.getInt();
        }
        // Records of 176 bytes or fewer have no image CRC and length, so imageState is zeroed
        // instead of keeping the value from an earlier record.
        if (rdata.length > 176) {
            imageCrc = bb.getInt();
            imageLen = bb.getShort();
        } else {
            // invalidate
            imageState = 0;
        }
        // Uses >= because this block ends exactly at byte 192.
        if (rdata.length >= 192) {
            countErrorNvramFailure = bb.getShort();
            countUserResets = bb.getShort();
            countErrorTimerFail = bb.getShort();
            countHighAccel = bb.getInt();
        }

        // A zero packet count, whether reported or left from a shorter record, is replaced by 82%
        // of the connection intervals; for example, 1000 intervals give 820.
        if (countPacketsSent == 0) {
            countPacketsSent = (int)(0.82*countConnIntervals);
        }

        // Estimated mAH
        int secondsOld = (int)(System.currentTimeMillis()/1000);
        // Seconds since inceptDate by the phone's clock, clamped at 0 if that clock is behind; it
        // stays 0 when inceptDate is not positive.
        int seconds = 0;
        if (inceptDate > 0) {
            seconds = secondsOld - inceptDate;
            if (seconds < 0) seconds = 0;
        }

        // v1 model: each counter times its per-event cost, plus 7 per elapsed second, divided by
        // 1000 and 3600; for example, one startup alone gives 8630 / 3,600,000 ≈ 0.0024. Flash
        // writes count whole pages, so 1000 bytes is 3 pages, costing 42.
        if (hardwareVersion.major == 1) {
            modeledMilliampHours = (( countAccelSmNotActivated + countAccelSmSleep + countAccelSmPoweringDown + countAccelSmAborting +
                    countAccelSmVerify) * SLEEP_COST + countAccelSmConnected * SLOW_MODE_COST + countBtResync * BT_RESYNC_COST +
                    countConnIntervals * CONN_INTERVAL_COST + countPacketsSent * SENT_PACKET_COST + countStartup * STARTUP_COST +
                    countAccelSmAdvertise * ADVERTISE_COST + countFastAdv * FAST_ADVERTISE_DELTA + countFlashErase4 * FLASH_ERASE_SECTOR_COST +
                    (int)(countFlashWriteBytes / 256) * FLASH_WRITE_PAGE_COST + countNvramWrite * NV_WRITE_COST + seconds * QUIESCENT_COST) /
                    1000.0 / 3600.0;
        } else {
            // combine the non-connected time (all sleep modes + advertising) and penalize some
            int sleeping = (countAccelSmNotActivated + countAccelSmSleep + countAccelSmPoweringDown + countAccelSmAborting +
                    countAccelSmVerify + countAccelSmConnected + countAccelSmAdvertise);

            // Other hardware: all seven state counts cost V2_BASE_COST each, advertise and
            // fast-advertise add deltas on top, and the quiescent rate covers only seconds not
            // counted as sleeping; for example, 1000 seconds with 400 sleeping charges 600 × 6.5 =
            // 3900 before the division.
            modeledMilliampHours = (sleeping * V2_BASE_COST + countConnIntervals * V2_CONN_INTERVAL_COST + countPacketsSent * V2_SENT_PACKET_COST +
                            countStartup * V2_BOOT_COST + countAccelSmAdvertise * V2_ADVERTISE_SLOW_DELTA + countFastAdv * V2_ADVERTISE_FAST_DELTA +
                            countFlashErase4 * FLASH_ERASE_SECTOR_COST + (int)(countFlashWriteBytes / 256) * FLASH_WRITE_PAGE_COST +
                            countNvramWrite * V2_NV_WRITE_COST + (seconds - sleeping) * V2_QUIESCENT_COST) /
                            1000.0 / 3600.0;
        }

        markDirty();

        return true;
    }

    /**
     * Setting the level also marks the state dirty, as a parsed status record does.
     */
    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        markDirty();
    }

    public synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    public synchronized double getMilliAmpHours() {
        return modeledMilliampHours;
    }

    public synchronized int getTripCount() {
        return countTrips;
    }

    /**
     * Returns clones in a new list, so callers can change them without touching the tracked
     * chunks.
     */
    public synchronized List<TagConnectionResponse.LogChunkDesc> getMissingLogChunks() {

        List<TagConnectionResponse.LogChunkDesc> output = new ArrayList<TagConnectionResponse.LogChunkDesc>(mMissingLogChunks.size());
        for (TagConnectionResponse.LogChunkDesc i : mMissingLogChunks) {
            output.add(i.clone());
        }
        return output;

    }

    public synchronized byte[] getFirmwareImage() {
        return Base64.decode(desiredFirmwareImage, Base64.DEFAULT);
    }

    public synchronized Version getDesiredFirmwareVersion() {
        return desiredFirmwareVersion;
    }

    /**
     * Null when the server sent no CRC; otherwise the decoded bytes.
     */
    public synchronized byte[] getCRC() {
        return desiredFirmwareCRC == null ? null : Base64.decode(desiredFirmwareCRC, Base64.DEFAULT);
    }

    public synchronized boolean remoteSyncRequired() {
        return dirty;
    }
    public synchronized void markDirty() {
        dirty = true;
    }
    /**
     * Callers clear the flag after a sync; a later updateStats or setBatteryLevel raises it again.
     */
    public synchronized void markNotDirty() {
        dirty = false;
    }

    /**
     * req must be the request this answer replied to, because its reported firmware version
     * becomes desiredOldFirmwareVersion for the staleness check in firmwareUpdateReady.
     */
    public synchronized void updateWithServerResponse(TagConnectionRequest req, TagConnectionResponse r) {
        CLog.i(TAG, "updateWithServerResponse response=" + r);

        // Cleared before addAll, so chunks the server no longer lists are dropped.
        mMissingLogChunks.clear();
        mMissingLogChunks.addAll(r.missingLogChunks);

        desiredFirmwareVersion = r.desiredFirmwareVersion;
        desiredFirmwareImage = r.desiredFirmwareImage;
        desiredFirmwareCRC = r.desiredFirmwareCrc;

        // add in case it changes from the values that started the update cycle
        desiredOldFirmwareVersion = req.currentFirmwareVersion;

        recentlyConnected = false;

    }
    /**
     * removeAll matches entries with LogChunkDesc.equals; pulled entries that are not tracked are
     * ignored.
     */
    public synchronized void setPulledLogChunks(List<TagConnectionResponse.LogChunkDesc> pulledLogChunks) {
        mMissingLogChunks.removeAll(pulledLogChunks);
    }

    /**
     * Formats bytes 6 to 11 of a status record, the MAC span, as hex pairs joined by colons; for
     * example, bytes 0A 1B 2C 3D 4E 5F give "0a:1b:2c:3d:4e:5f". Arrays shorter than 12 bytes give
     * an empty string.
     */
    public static String parseMac(byte []rdata) {
        if (rdata.length < 12) return "";
        StringBuilder sb = new StringBuilder(rdata.length * 2);
        for (int i = 6; i < 12; i++) {
            // & 0xFF keeps bytes above 127 from printing as negative values.
            sb.append(String.format(Locale.US, "%02x", rdata[i] & 0xFF));
            if (i < 11) sb.append(":");
        }

        String mac = sb.toString();

        return mac.toLowerCase(Locale.US);
    }

    /**
     * The fields below are filled by updateStats, except batteryLevel, which setBatteryLevel sets,
     * and raw, which holds the last chunk received.
     */
    byte activationPending;
    int batteryLevel;

    int countAccelSmAborting;
    int countAccelSmAdvertise;
    int countAccelSmConnected;
    int countAccelSmNotActivated;
    int countAccelSmPoweringDown;
    int countAccelSmSleep;
    int countAccelSmVerify;
    int countConnections;
    int countErrorAccelDataStopped;
    int countErrorAccelFifoOverrun;
    int countErrorBoot;
    int countErrorFlashBusyTime;
    int countErrorFlashLog;
    int countErrorFlashQueue;
    int countErrorFlashTimeout;
    int countErrorStackOverflow;
    int countFastAdv;
    int countFastMode;
    int countNvramWrite;
    int countPacketOta;
    int countPacketsSent;
    int countStartup;
    int countTrips;
    int countXferRetx;
    byte debugMode;
    int gravX;
    int gravY;
    int gravZ;
    LogChunk raw;
    int serverActivationCode;
    int serverConfigData;
    int tagConnectTime;
    double temperature;

    /**
     * Only its count of whole 256-byte pages enters the power models.
     */
    long countFlashWriteBytes;
    int countFlashErase4;
    int inceptDate;

    int countBtResync;
    int countConnIntervals;

    long startOfLastTrip;
    public long nextByteIndex; // next index byte for the log chunk

    /**
     * Recomputed from the counters on each successful parse and returned by getMilliAmpHours.
     */
    double modeledMilliampHours;

    int countImpacts;
    int countEvents;
    int countEventSeconds;

    int imageLen;
    int imageCrc;
    byte imageState;

    int countUserResets;
    int countErrorNvramFailure;
    int countErrorTimerFail;
    int countHighAccel;

}
