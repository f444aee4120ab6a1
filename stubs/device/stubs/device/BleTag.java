/*
 * Stand-in for the vehicle's Bluetooth LE tag, the small device the app pairs with (outside
 * hardware). It is written from what the app's own Bluetooth code (com.talvario.drivewell.service)
 * scans for, reads and writes: it advertises the manufacturer data the app's scan filter asks for
 * (to the adapter's LE scanner and to scans started with the adapter's older startLeScan),
 * and over Robolectric's Bluetooth shadows it offers the tag, battery and firmware-update services
 * and answers the app's GATT writes, reads and notifications from the data it is given (MAC,
 * versions, battery, counts, stored trip log). Faults a real tag shows can be switched on: a bad CRC
 * on a transfer, the link lost in the middle of one, a firmware image check that fails, or the tag
 * going out of range. A tag reported stolen advertises the stolen-vehicle id.
 */
package stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class BleTag {
    // What the tag advertises: company 0x004C, then 0x02 0x15 and its 16-byte service id. The last
    // id byte tells whether the tag has been activated.
    private static final int COMPANY_ID = 0x004C;
    private static final byte[] BEACON_ID = {0x34, 0x00, 0x00, (byte) 0xdd, 0x35, 0x35, 0x40, 0x76,
            (byte) 0x9f, (byte) 0x89, 0x25, (byte) 0xd6, 0x22, 0x71, (byte) 0xad};
    private static final byte ACTIVE_MARK = (byte) 0x95;
    private static final byte INACTIVE_MARK = (byte) 0x94;
    // A tag reported stolen advertises the stolen-vehicle id instead (37e3c199-e744-4f8e-aafc-9d12e0398c92).
    private static final byte[] STOLEN_ID = {0x37, (byte) 0xe3, (byte) 0xc1, (byte) 0x99, (byte) 0xe7, 0x44, 0x4f, (byte) 0x8e,
            (byte) 0xaa, (byte) 0xfc, (byte) 0x9d, 0x12, (byte) 0xe0, 0x39, (byte) 0x8c, (byte) 0x92};

    static final UUID TAG_SERVICE = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");
    static final UUID COMMAND = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
    static final UUID LOG_STREAM = UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626");
    static final UUID MOTION_STREAM = UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
    static final UUID OTA_CONTROL = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b");
    static final UUID OTA_DATA = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36");

    private static final int PAYLOAD = 18; // 20-byte packets less the 2-byte sequence number

    public final String mac;
    private final byte[] macBytes;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final Random random = new Random();

    // data the tag is given
    private volatile boolean active = true;
    private volatile boolean stolen;
    private volatile int battery = 90;
    private short firmwareMajor = 1, firmwareMinor = 0, firmwareBeta = 0, appId = 0x3D3D;
    private short hardwareMajor = 2, hardwareMinor = 0;
    private int connectionCount;
    private int tripCount;
    private final ByteArrayOutputStream tripLog = new ByteArrayOutputStream();
    private long nextByteIndex;

    // state
    private volatile boolean poweredOn;
    private volatile boolean inRange = true;
    private volatile boolean connected;
    private volatile int badCrcs;
    private volatile boolean dropMidTransfer;
    private volatile int otaRejections;
    private int connectionNonce;
    private int motionSeq;
    private Link link;
    private ByteArrayOutputStream otaImage;
    private int otaLength;

    // what the app did to the tag
    private volatile String deviceId;
    private volatile long clockSeconds = -1;
    private volatile int activations;
    private volatile byte[] installedImage;
    private final List<long[]> logRequests = Collections.synchronizedList(new ArrayList<long[]>());
    private volatile int connections;
    private volatile int batteryReads;
    private volatile int otaAttempts;
    private volatile int otaRefusals;

    public BleTag(String mac) {
        this.mac = mac.toUpperCase();
        this.macBytes = new byte[6];
        String[] parts = this.mac.split(":");
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::onNewGatt);
    }

    public BleTag firmware(int major, int minor, int beta, int app) {
        firmwareMajor = (short) major;
        firmwareMinor = (short) minor;
        firmwareBeta = (short) beta;
        appId = (short) app;
        return this;
    }

    public BleTag hardware(int major, int minor) {
        hardwareMajor = (short) major;
        hardwareMinor = (short) minor;
        return this;
    }

    public BleTag battery(int level) {
        battery = level;
        Link l = link;
        if (l != null) {
            l.batteryLevel.setValue(new byte[]{(byte) level});
        }
        return this;
    }

    /** The connections the tag counted before this run; its trip count is the trips in its stored log. */
    public BleTag counts(int connectionCount) {
        this.connectionCount = connectionCount;
        return this;
    }

    public BleTag active(boolean active) {
        this.active = active;
        return this;
    }

    /** The tag is reported stolen: it advertises the stolen-vehicle id. */
    public BleTag reportedStolen() {
        stolen = true;
        return this;
    }

    /** Stores one recorded trip in the tag's log, after the ones already there. */
    public synchronized BleTag storeTrip(byte[] record) {
        tripLog.write(record, 0, record.length);
        tripCount++;
        return this;
    }

    /** The next trip-log transfers end with a wrong CRC. */
    public BleTag badCrcOnNext(int transfers) {
        badCrcs = transfers;
        return this;
    }

    /** The tag goes out of range in the middle of the next trip-log transfer. */
    public BleTag dropDuringNextTransfer() {
        dropMidTransfer = true;
        return this;
    }

    /** The next firmware images fail the tag's own CRC check. */
    public BleTag rejectNextImages(int images) {
        otaRejections = images;
        return this;
    }

    /**
     * The tag starts advertising (about every 100 ms) while it is not connected and in range, and
     * while connected streams its motion series (a packet about every 500 ms).
     */
    public BleTag powerOn() {
        poweredOn = true;
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
        radio.scheduleWithFixedDelay(this::streamMotion, 500, 500, TimeUnit.MILLISECONDS);
        return this;
    }

    public void powerOff() {
        poweredOn = false;
        radio.shutdownNow();
    }

    /** The tag leaves the phone's range: the link drops without a word and it is no longer seen. */
    public void goOutOfRange() {
        inRange = false;
        final Link l = link;
        if (l != null && connected) {
            connected = false;
            radio.execute(() -> l.app.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public void comeBackInRange() {
        inRange = true;
    }

    /** Sends a packet on the motion stream, e.g. {5} when the tag is done and wants the link closed. */
    public void sendMotionPacket(final byte[] packet) {
        final Link l = link;
        if (l != null && connected) {
            radio.execute(() -> l.notifyApp(l.motionStream, packet));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int connections() {
        return connections;
    }

    /** Firmware updates the app began (prepare commands). */
    public int otaAttempts() {
        return otaAttempts;
    }

    /** Firmware images the tag refused at the final check (the refusal sent to the app). */
    public int otaRefused() {
        return otaRefusals;
    }

    public int batteryReads() {
        return batteryReads;
    }

    public String deviceId() {
        return deviceId;
    }

    public long clockSeconds() {
        return clockSeconds;
    }

    public int activations() {
        return activations;
    }

    public boolean isActive() {
        return active;
    }

    public byte[] installedImage() {
        return installedImage;
    }

    /** Each log request the tag answered: {stream, offset, size}. */
    public List<long[]> logRequests() {
        synchronized (logRequests) {
            return new ArrayList<>(logRequests);
        }
    }

    public synchronized long nextByteIndex() {
        return nextByteIndex;
    }

    private void advertise() {
        if (!poweredOn || !inRange || connected) {
            return;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                return;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ShadowBluetoothLeScanner air = Shadow.extract(scanner);
            byte[] record = advertisement();
            // The timestamp is System.nanoTime(), whereas Android stamps scan results with time
            // since boot (elapsedRealtimeNanos).
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(air.getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && matches(scan.scanFilters(), result)) {
                    // Every result is reported as ALL_MATCHES at a fixed RSSI of -60, whatever
                    // callback type the scan's settings asked for. Android would report
                    // FIRST_MATCH or MATCH_LOST to scans set up for those.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            // scans started with the adapter's older startLeScan get the raw advertisement, on the
            // main thread as Android hands them on
            ShadowBluetoothAdapter radioOfPhone = Shadow.extract(adapter);
            Handler main = new Handler(Looper.getMainLooper());
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(radioOfPhone.getLeScanCallbacks())) {
                main.post(() -> callback.onLeScan(device, -60, record));
            }
        } catch (RuntimeException e) {
            // the scan list changed while it was read: the next advertisement is seen instead
        }
    }

    // A series packet: type 3, a sequence number, then the accelerometer samples (all at rest here).
    private void streamMotion() {
        Link l = link;
        if (l != null && connected && inRange) {
            byte[] packet = new byte[20];
            packet[0] = 3;
            packet[1] = (byte) motionSeq++;
            l.notifyApp(l.motionStream, packet);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[]{2, 0x01, 0x06});              // flags
        b.put((byte) 26).put((byte) 0xFF);               // manufacturer data, 26 bytes
        b.put((byte) (COMPANY_ID & 0xff)).put((byte) (COMPANY_ID >> 8));
        b.put((byte) 0x02).put((byte) 0x15);
        if (stolen) {
            b.put(STOLEN_ID);
        } else {
            b.put(BEACON_ID).put(active ? ACTIVE_MARK : INACTIVE_MARK);
        }
        b.put(macBytes, 2, 4);                           // major and minor: low half of the MAC
        b.put((byte) -59);                               // measured power
        return b.array();
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        for (BluetoothGattService service : l.services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        link = l;
    }

    private synchronized byte[] statusBlock() {
        ByteBuffer b = ByteBuffer.allocate(192).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 1).putShort(firmwareMajor).putShort(firmwareMinor).put(macBytes);
        b.position(56);
        b.putInt(connectionCount);
        b.position(82);
        b.putShort(hardwareMajor).putShort(hardwareMinor).putShort(firmwareBeta);
        b.putInt(connectionNonce);
        b.putInt((int) (clockSeconds < 0 ? 0 : clockSeconds));
        b.position(108);
        b.putInt(tripCount);
        b.putLong(nextByteIndex);
        b.position(168);
        b.putShort(appId);
        return b.array();
    }

    private synchronized byte[] readLog(long offset, int size) {
        byte[] all = tripLog.toByteArray();
        if (offset >= all.length) {
            return new byte[0];
        }
        int end = (int) Math.min(all.length, offset + size);
        nextByteIndex = Math.max(nextByteIndex, end);
        return Arrays.copyOfRange(all, (int) offset, end);
    }

    private synchronized long logLength() {
        return tripLog.size();
    }

    /** One GATT connection to the tag: the app's callback, with the tag answering in between. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services = new ArrayList<>();
        final BluetoothGattCharacteristic command;
        final BluetoothGattCharacteristic logStream;
        final BluetoothGattCharacteristic motionStream;
        final BluetoothGattCharacteristic batteryLevel;
        final BluetoothGattCharacteristic otaControl;
        final BluetoothGattCharacteristic otaData;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
            int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattService tag = new BluetoothGattService(TAG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            command = characteristic(tag, COMMAND, write);
            logStream = characteristic(tag, LOG_STREAM, notify);
            motionStream = characteristic(tag, MOTION_STREAM, notify);
            BluetoothGattService power = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            batteryLevel = characteristic(power, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
            batteryLevel.setValue(new byte[]{(byte) battery});
            BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            otaControl = characteristic(ota, OTA_CONTROL, write | notify);
            otaData = characteristic(ota, OTA_DATA, write);
            services.add(tag);
            services.add(power);
            services.add(ota);
        }

        private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, 0);
            service.addCharacteristic(c);
            return c;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!inRange) {
                    return;
                }
                synchronized (BleTag.this) {
                    connectionCount++;
                    connectionNonce = random.nextInt();
                }
                connected = true;
                connections++;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) {
                    return;
                }
                connected = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (inRange) {
                app.onServicesDiscovered(g, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!inRange || !connected) {
                return; // the write never reaches the tag, so no answer comes
            }
            byte[] value = c.getValue();
            if (c == command) {
                onCommand(value);
            } else if (c == otaControl) {
                onOtaCommand(value);
            } else if (c == otaData) {
                if (otaImage != null) {
                    otaImage.write(value, 0, value.length);
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (!inRange || !connected) {
                return;
            }
            if (c == batteryLevel) {
                batteryReads++;
            }
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        private void onCommand(byte[] v) {
            ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            switch (v[0]) {
                case 1: { // log request: stream, offset, size, nonce
                    final byte stream = b.get(1);
                    final long offset = b.getLong(2);
                    int requested = b.getShort(10) & 0xffff;
                    final short nonce = b.getShort(12);
                    final int size = requested == 0 ? 4096 : requested;
                    radio.schedule(() -> sendTransfer(stream, offset, size, nonce), 20, TimeUnit.MILLISECONDS);
                    break;
                }
                case 2: // clock: connection nonce, epoch seconds
                    if (b.getInt(1) == connectionNonce) {
                        clockSeconds = b.getInt(5) & 0xffffffffL;
                    }
                    break;
                case 4: { // device id
                    StringBuilder hex = new StringBuilder();
                    for (int i = 1; i < v.length; i++) {
                        hex.append(String.format("%02x", v[i] & 0xff));
                    }
                    deviceId = hex.toString();
                    break;
                }
                case 5: // activate
                    activations++;
                    active = true;
                    break;
                default:
                    break;
            }
        }

        private void sendTransfer(byte stream, long offset, int size, short nonce) {
            byte[] payload;
            long remaining;
            if (stream == 2) {
                payload = statusBlock();
                remaining = payload.length;
            } else {
                payload = readLog(offset, size);
                remaining = Math.max(0, logLength() - offset);
            }
            logRequests.add(new long[]{stream, offset, size});
            CRC32 crc = new CRC32();
            ByteBuffer header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            header.putShort((short) -1).put(stream).putLong(offset).putShort((short) payload.length)
                    .putShort(nonce).putInt((int) remaining).put((byte) (offset == 0 ? 1 : 0));
            byte[] h = header.array();
            crc.update(h);
            if (!notifyApp(logStream, h)) {
                return;
            }
            short seq = 0;
            for (int at = 0; at < payload.length; at += PAYLOAD) {
                if (stream == 1 && dropMidTransfer && at >= payload.length / 2) {
                    dropMidTransfer = false;
                    goOutOfRange();
                    return;
                }
                int n = Math.min(PAYLOAD, payload.length - at);
                ByteBuffer p = ByteBuffer.allocate(2 + n).order(ByteOrder.LITTLE_ENDIAN);
                p.putShort(seq++).put(payload, at, n);
                crc.update(p.array());
                if (!notifyApp(logStream, p.array())) {
                    return;
                }
            }
            int value = (int) crc.getValue();
            if (stream == 1 && badCrcs > 0) {
                badCrcs--;
                value = ~value;
            }
            ByteBuffer end = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
            end.putShort(seq).putInt(value);
            notifyApp(logStream, end.array());
        }

        private void onOtaCommand(byte[] v) {
            byte answer = 0;
            switch (v[0]) {
                case 1: // prepare
                    otaAttempts++;
                    otaImage = new ByteArrayOutputStream();
                    break;
                case 2: // length
                    otaLength = (v[1] & 0xff) | (v[2] & 0xff) << 8;
                    break;
                case 3: { // verify: CRC of the image received
                    byte[] image = otaImage == null ? new byte[0] : otaImage.toByteArray();
                    CRC32 crc = new CRC32();
                    crc.update(image);
                    byte[] expected = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
                    boolean ok = image.length == otaLength && Arrays.equals(expected, Arrays.copyOfRange(v, 1, 5));
                    if (ok && otaRejections > 0) {
                        otaRejections--;
                        ok = false;
                    }
                    if (ok) {
                        installedImage = image;
                    } else {
                        answer = 7; // CRC failure
                    }
                    break;
                }
                default:
                    answer = 1; // unsupported command
                    break;
            }
            final byte[] response = {answer};
            radio.schedule(() -> {
                if (notifyApp(otaControl, response) && response[0] == 7) {
                    otaRefusals++;
                }
            }, 20, TimeUnit.MILLISECONDS);
        }

        boolean notifyApp(BluetoothGattCharacteristic c, byte[] value) {
            if (!inRange || !connected || link != this) {
                return false;
            }
            // as the platform does: the value is set, then the callback (whose default hands it on
            // to the older form) is called
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
            return true;
        }
    }
}
