/*
 * Base class for model components that keep state in the host's SharedPreferences and listen on
 * the event bus. It provides typed writers, a string store that writes only on change, JSON reads
 * and writes through the host Gson, and a refresh timer. markRefreshed records the current time
 * under a key and the app version under key + "_VERSION", and isRefreshNecessary compares both
 * against now and the current version. register and unregister toggle bus membership and ignore
 * repeated calls.
 */
package com.talvario.drivewell.model;

import android.content.SharedPreferences;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.service.CLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * @hide
 */
public abstract class PreferenceCache {
    final ModelHost environment;
    /**
     * Guards the bus calls, so registering twice, or unregistering while not registered, does
     * nothing.
     */
    boolean registered = false;

    public PreferenceCache(ModelHost environment) {
        this.environment = environment;
    }

    void register() {
        if (!registered) {
            BusProvider.getBus().register(this);
            registered = true;
        }
    }

    void unregister() {
        if (registered) {
            BusProvider.getBus().unregister(this);
            registered = false;
        }
    }

    /**
     * Each writer opens its own editor and applies it, so writes are asynchronous and not batched
     * with one another.
     */
    final void storeBoolean(String key, boolean newValue, String tag) {
        SharedPreferences.Editor editor = this.environment.getPreferences().edit();

        editor.putBoolean(key, newValue);
        editor.apply();
    }

    final void storeLong(String key, long newValue, String tag) {
        SharedPreferences.Editor editor = this.environment.getPreferences().edit();

        editor.putLong(key, newValue);
        editor.apply();
    }

    final void storeInt(String key, int newValue, String tag) {
        SharedPreferences.Editor editor = this.environment.getPreferences().edit();
        editor.putInt(key, newValue);
        editor.apply();
    }

    /**
     * @return true if new value is stored, false for no save (value unchanged)
     */
    final boolean storeStringIfChanged(String key, String newValue, String tag) {
        // Skips the write when the stored value equals newValue or both are null; a missing key
        // always writes. For example, stored "1.2" with new "1.2" returns false, and stored "1.2"
        // with new "1.3" returns true. A null newValue makes putString remove the key.
        boolean save = true;
        if (this.environment.getPreferences().contains(key)) {
            String oldValue = this.environment.getPreferences().getString(key, null);
            if (oldValue != null && oldValue.equals(newValue)) save = false;
            if (oldValue == null && newValue == null) save = false;
        }
        if (save) {
            SharedPreferences.Editor editor = this.environment.getPreferences().edit();
            editor.putString(key, newValue);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    final void removeKey(String key, String tag) {
        if (this.environment.getPreferences().contains(key)) {
            SharedPreferences.Editor editor = this.environment.getPreferences().edit();

            editor.remove(key);
            editor.apply();
        }
    }
    /**
     * @hide
     * Returns null if can't parse or no such key
     */
    public final <T> T readJson(String tag, String key, Type type) {
        // A missing key yields null without calling Gson. A syntax error also yields null and
        // deletes the key, so the next read does not fail the same way.
        T object = null;
        SharedPreferences prefs = this.environment.getPreferences();
        String json = prefs.getString(key, null);
        if (json != null) {
            Gson gson = this.environment.getGson();

            try {
                object = gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                CLog.e(tag, "Could not parse " + key);

                 // if not parseable, remove key to prevent repeated failure
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.apply();
            }
        }
        return object;
    }

    /**
     * @hide
     */
    public final void writeJson(String tag, String key, Object object, Type type) {
        // Uses the host's shared Gson, not the profile-specific one built in AppServerAsyncTask,
        // and replaces any previous value under the key.
        Gson gson = this.environment.getGson();
        String json = gson.toJson(object, type);

        SharedPreferences.Editor editor = this.environment.getPreferences().edit();
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Returns true when no timestamp is stored (0), when the last refresh is older than
     * maxTimeSinceLastRefreshMs, or when the version key is missing or differs from the current
     * version. For example, with max 3,600,000, now 10,000,000 and stored 6,000,000, 6,000,000 <
     * 6,400,000, so a refresh is due.
     */
    final boolean isRefreshNecessary(String tag, String key, long maxTimeSinceLastRefreshMs) {
        long time = this.environment.getPreferences().getLong(key, 0);
        long now = this.environment.getTime();
        String versionKey = key + "_VERSION";
        boolean versionChanged = false;
        String versionName = this.environment.getPreferences().getString(versionKey, null);
        if (versionName != null) {
            String newVersionName = this.environment.getConfiguration().getVersion();
            if (!versionName.equals(newVersionName)) {
                // version has changed, do refresh
                CLog.i(tag, "isRefreshNecessary: version change old=" + versionName + " new="
                        + newVersionName);
                versionChanged = true;
            }
        } else {
            versionChanged = true;
        }

        return (time <= 0 || time < (now - maxTimeSinceLastRefreshMs) || versionChanged);
    }

    /**
     * Stores the version first and then the current time under key: the two values
     * isRefreshNecessary reads back.
     */
    final void markRefreshed(String tag, String key) {
        storeStringIfChanged(key + "_VERSION", this.environment.getConfiguration().getVersion(), tag);
        storeLong(key, this.environment.getTime(), tag);
    }

    public final ModelHost getEnvironment() {
        return environment;
    }
}
