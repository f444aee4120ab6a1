/*
 * Turns the broadcasts NetworkMonitor subscribes to into bus events: connectivity into
 * NetworkStateChange, location provider changes and the app's GPS permission action into
 * LocationProviderChange, and Wi-Fi state into WiFiStateChange. Any other action on API 18 and up
 * is passed to the owning NetworkMonitor, which acts only on Bluetooth state changes.
 */
package com.talvario.drivewell.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.LocationProviderChange;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.model.types.WiFiStateChange;

final class StateBroadcastReceiver extends BroadcastReceiver {
    final NetworkMonitor owner;

    StateBroadcastReceiver(NetworkMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A missing extra defaults to false and is reported as CONNECTED.
            boolean disconnected =
                intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            BusProvider.getBus()
                .post(disconnected ? NetworkStateChange.DISCONNECTED : NetworkStateChange.CONNECTED);
        } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            BusProvider.getBus().post(LocationProviderChange.CHANGE);
        } else if (action.equals(IntentResolver.qualifyAction(owner.environment.getContext(),
                                                              "action.GPS_PERMISSION_GRANTED"))) {
            // A granted GPS permission posts the same CHANGE event as a provider change.
            BusProvider.getBus().post(LocationProviderChange.CHANGE);
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            // Only ENABLED and DISABLED post events; ENABLING, DISABLING, UNKNOWN and a missing
            // extra (-1) are ignored.
            if (state >= 0) {
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    BusProvider.getBus().post(WiFiStateChange.CONNECTED);
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    BusProvider.getBus().post(WiFiStateChange.DISCONNECTED);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On older devices unmatched actions are dropped; handleBluetoothState itself ignores
            // any action other than a Bluetooth state change.
            owner.handleBluetoothState(action, intent);
        }
    }
}
