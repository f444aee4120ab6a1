/*
 * Decides whether network traffic is allowed by checking the signed-in user, standalone mode,
 * connection type, roaming and the device's country against a configured allow list.
 * isNetworkUsable is the main check. Wi-Fi bypasses the roaming and country rules. Other
 * connections must pass them, and they are refused when uploads are limited to Wi-Fi. The allow
 * list is read from Configuration at construction and again whenever loadValidCountries is called.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.talvario.drivewell.api.Configuration;

import java.util.Locale;
import java.util.Set;

/**
 * Decides whether the network may be used and holds some config state related to the network.
 */
public final class ConnectionManager {
    final ConnectivityManager connectivityManager;
    final TelephonyManager telephonyManager;
    final ApiConfig session;
    final Configuration configuration;
    /**
     * Null means no country restriction.
     */
    Set<String> validCountries;

    public ConnectionManager(Context context, Configuration configuration, ApiConfig session) {
        this.session = session;
        this.configuration = configuration;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        loadValidCountries();
    }

    final void loadValidCountries() {
        validCountries = configuration.getValidCountries();
    }

    final boolean isNetworkUsable() {
        // Without a user id the network is never used, whatever the connection.
        if (session.getUserId() == null) {
            return false;
        }
        boolean isConnected = isNetworkAvailable();
        return isConnected;
    }

    final boolean shouldUploadOnWifiOnly() {
        final boolean wifiOnly = configuration.isUploadOnWifiOnly();
        return wifiOnly;
    }

    final boolean isOnWifi() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isWifi = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        return isWifi;
    }

    private boolean isNetworkAvailable() {
        boolean res = false;
        try {
            if (configuration.isStandalone()) {
                return false;
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            boolean isWifi = isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            // A connected Wi-Fi network is accepted at once, with no roaming or country check.
            if (isWifi) {
                res = true;
            } else if (isConnected
                    && (!configuration.isUploadOnWifiOnly() || isWifi)) {

                // Reached only for a connected non-Wi-Fi network when uploads are not limited to
                // Wi-Fi.
                if (activeNetwork.isRoaming()) {
                    CLog.i(TAG, "Not using network connection while roaming");
                    return false;
                }

                if (!isInValidCountry()) {
                    CLog.i(TAG, "Not using network connection outside of valid country");
                    return false;
                }

                res = true;
            }
        } catch (Exception e) {
            // An exception while querying connectivity leaves res false, so errors count as no
            // network.
            CLog.e(TAG, "isNetworkAvailable", e);
        }
        return res;
    }

    public final boolean isInValidCountry() {
        final String countryCode = getCurrentCountryCode();
        // A null list or an unknown country code counts as valid. Only a known code that is
        // missing from a known list is rejected.
        boolean res = (validCountries == null) || (countryCode == null) || validCountries.contains(countryCode);
        return res;
    }

    private String getCurrentCountryCode() {
        String result = null;
        try {
            String simCountryIso = telephonyManager.getSimCountryIso();
            // The SIM country is preferred. The network country is tried only when the SIM code is
            // not two characters and the phone is not CDMA. Codes are upper-cased with Locale.US,
            // so "de" becomes "DE" whatever the device locale.
            if (simCountryIso != null && simCountryIso.length() == 2) {
                result = simCountryIso.toUpperCase(Locale.US);
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    result = networkCountryIso.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "getCurrentCountryCode", e);
            result = null;
        }
        return result;
    }

    private static final String TAG = "ConnectionManager";
}
