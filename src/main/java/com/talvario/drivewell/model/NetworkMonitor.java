/*
 * Listens, while registered, for system broadcasts about connectivity, location providers, an
 * app-specific GPS permission action, Wi-Fi state and, on API 18 and later, Bluetooth state.
 * register attaches the receiver after the base registration, and unregister detaches it after the
 * base unregistration. The receiver turns most broadcasts into bus events itself and hands the
 * rest back to handleBluetoothState here.
 */
package com.talvario.drivewell.model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.service.CLog;

/**
 * Monitors changes to network connectivity, WiFi, GPS, and Bluetooth
 */
public final class NetworkMonitor extends PreferenceCache {

    BroadcastReceiver stateReceiver = null;
    /**
     * Guards unregisterReceiver, which Android rejects for a receiver that is not currently
     * registered.
     */
    boolean receiverRegistered = false;

    NetworkMonitor(ModelHost modelHost) {
        super(modelHost);
    }

    @Override
    final void register() {
        super.register();
        registerStateReceiver();
    }

    @Override
    final void unregister() {
        super.unregister();
        unregisterStateReceiver();
    }

    private void registerStateReceiver() {
        final IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        stateFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // App-qualified custom action; StateBroadcastReceiver compares against the same qualified
        // string to recognise it.
        stateFilter.addAction(IntentResolver.qualifyAction(environment.getContext(),
                                         "action.GPS_PERMISSION_GRANTED"));
        stateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Bluetooth state is listened for on API 18 and up; older devices never receive that
        // action here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addBluetoothAction(stateFilter);
        }

        final BroadcastReceiver receiver = createStateReceiver();
        environment.getContext().registerReceiver(receiver, stateFilter);
        stateReceiver = receiver;
        // Set only after registerReceiver returns, so a failed registration leaves the flag false.
        receiverRegistered = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void addBluetoothAction(IntentFilter stateFilter) {
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
    
    private void unregisterStateReceiver() {
        // Unregister without a prior register, or called twice, does nothing.
        if(receiverRegistered) {
            environment.getContext().unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }
    
    private BroadcastReceiver createStateReceiver() {
        return new StateBroadcastReceiver(this);
    }

    /**
     * Handle intent from the Bluetooth service.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void handleBluetoothState(String action, Intent intent) {
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // EXTRA_STATE holds the adapter's current state; a missing extra yields -1, which
            // falls to the transition branch.
            final int prevState =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            final boolean on;
            // Only STATE_ON posts ON; STATE_OFF, both turning states and a missing extra all post
            // OFF.
            if (prevState == BluetoothAdapter.STATE_OFF) {
                CLog.i("DeviceStateManager", "BTLE switched off");
                on = false;
            } else if (prevState == BluetoothAdapter.STATE_ON) {
                CLog.i("DeviceStateManager", "BTLE switched on");
                on = true;
            } else {
                // transition states
                on = false;
            }

            // Posted for every state-change broadcast, so switching on typically yields OFF
            // (turning on) followed by ON.
            BusProvider.getBus().post(
                    on ? BluetoothStateChange.ON
                            : BluetoothStateChange.OFF);
        }
    }
}
