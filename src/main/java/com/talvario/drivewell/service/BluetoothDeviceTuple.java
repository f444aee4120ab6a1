/*
 * Timestamped record of a Bluetooth device's name, address and class id. Its factory returns null
 * for a device whose address was already emitted within the last five minutes.
 */
package com.talvario.drivewell.service;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

public class BluetoothDeviceTuple extends TimedEvent {
    private static final String TAG = "BluetoothDeviceTuple";

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    final static long SUPPRESS_DURATION = 5 * 60 * 1000L;
    /**
     * Shared by all callers for the life of the process. Entries are never removed, so the map
     * grows by one entry per distinct address.
     */
    static Map<String, Long> addr2ts = new HashMap<String, Long>();

    public final String name;
    public final String addr;
    public final int cid;

    @Override
    public String toString() {
        return "BluetoothDeviceTuple [name=" + name + ", address=" + addr + ", deviceClassId=" + cid + "]";
    }

    public BluetoothDeviceTuple(SyncedClock clock, String name, String address, int classId) {
        super(clock);
        this.name = name;
        this.addr = address;
        this.cid = classId;
    }

    static BluetoothDeviceTuple getBluetoothDeviceTuple(SyncedClock clock, BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        else {
            String name = device.getName();
            String addr = device.getAddress();
            int did;

            long ts = clock.now();
            Long lastSeen = addr2ts.get(addr);
            // For example, an address last emitted at 1000000 and seen again at 1200000 gives a
            // cutoff of 900000, so it is suppressed. At 1400000 the cutoff is 1100000, so it
            // passes. Suppressed calls do not refresh the stored time, so the window counts from
            // the last tuple actually returned.
            if (lastSeen != null && lastSeen > ts - SUPPRESS_DURATION) {
                // only suppress if we've seen it recently
                return null;
            }
            addr2ts.put(addr, ts);

            BluetoothClass dc = device.getBluetoothClass();
            if (dc != null) {
                did = dc.getDeviceClass();
            }
            else {
                // A device that reports no class gets class id 0.
                did = 0;
            }

            BluetoothDeviceTuple t = new BluetoothDeviceTuple(clock, name, addr, did);
            return t;
        }
    }
}
