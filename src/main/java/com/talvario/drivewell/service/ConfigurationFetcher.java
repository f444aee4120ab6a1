/*
 * Refreshes configuration from the server and applies it. The time of the last successful fetch is
 * kept in memory and in shared preferences, so it survives restarts. isFetchDue() looks only at
 * the server client's dirty flag and whether any fetch has succeeded. fetch() also applies the
 * update-delay rule, and it does nothing in standalone mode or without an API key. A successful
 * fetch builds the request URL from preferences, syncs the clock from a response header, passes
 * the body to applyJsonConfig, stores the fetch time and clears the dirty flag.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The configuration fetcher decides if the configuration update is due and either
 * does nothing if it isn't or fetches the configuration from the server.
 *
 * It uses two mechanisms to decide if the fetch is due.
 *
 * 1) The server client is flagged dirty
 * 2) No fetch has succeeded yet, or the update delay has passed since the last one
 *
 * If the configuration fetch is due:
 *   Fetch the configuration; if successful, set the last fetched time to the current time; otherwise,
 *   do nothing.
 *
 */
public final class ConfigurationFetcher {
    private static final String TAG = "ConfigurationFetcher";

    private final FilterEngineIF filterEngine;
    private final DriveWellConfiguration configApplier;
    private final ApiConfig serverClient;
    private final SharedPreferences prefs;
    private final SyncedClock clock;
    private final Context context;
    private final boolean standalone;

    /** time of the last successful fetch */
    private long lastFetchMs;

    /**
     * One shared instance, returned by every failure path of fetchConfig.
     */
    private final NetworkResult failureResult;

    public ConfigurationFetcher(Context context, SyncedClock clock, ApiConfig serverClient,
                                DriveWellConfiguration configApplier, SharedPreferences prefs,
                                boolean isStandalone, FilterEngineIF filterEngine) {
        this.context = context;
        this.configApplier = configApplier;
        this.prefs = prefs;
        this.filterEngine = filterEngine;
        this.serverClient = serverClient;
        this.clock = clock;
        this.standalone = isStandalone;
        failureResult = new NetworkResult(NetworkResultStatus.NETWORK_FAILURE);
        // 0 means no fetch has succeeded yet, which makes a fetch due.
        lastFetchMs = prefs.getLong("configuration_fetch_last_ms", 0);
        long now = this.clock.now();
        // A stored time more than 60000 ms ahead of the clock means the clock moved backwards. For
        // example, stored 1,000,000 with now 900,000 is 100,000 ms ahead, so it is reset to 0 and
        // the next fetch runs at once.
        if (lastFetchMs > now + 60000) {
            CLog.w(TAG, "reset last config update time due to time jump");
            lastFetchMs = 0;
        }
    }

    public final boolean isFetchDue() {
        // Standalone mode never fetches. Unlike fetch(), this does not check the update delay, so
        // it can return false while fetch() would still request.
        return !standalone && (serverClient.isDirty() || lastFetchMs == 0);
    }

    public final NetworkResult fetch() {
        NetworkResult result;

        if (standalone) {
            result = new NetworkResult(NetworkResultStatus.NO_ACTION);
            return result;
        }

        boolean fetchDue = false;
        // Without an API key no request is made and NO_CREDENTIALS is returned, even when a fetch
        // would be due.
        if (!serverClient.hasApiKey()) {
            CLog.w(TAG, "Cannot fetch config because do not have API Key");
            result = new NetworkResult(NetworkResultStatus.NO_CREDENTIALS);
            return result;
        }

        // determine if we need to fetch
        boolean serverForcedUpdate = serverClient.isDirty();
        // Taken before the request, so the stored fetch time marks when the attempt began.
        long nowMs = clock.now();
        if (serverForcedUpdate) {
            fetchDue = true;
        } else {
            Long updateDelayMs = serverClient.getUpdateDelayMs();
            // Example: updateDelayMs 3,600,000, last fetch at 10,000 and now 3,610,001 give
            // 3,600,001 elapsed, which is over the delay, so a fetch is due. At exactly 3,600,000
            // elapsed it is not due.
            if (lastFetchMs == 0 || nowMs - lastFetchMs > updateDelayMs) {
                fetchDue = true;
            }
        }
        if (!fetchDue) {
            result = new NetworkResult(NetworkResultStatus.NO_ACTION);
            return result;
        }

        result = fetchConfig();
        if (result.status == NetworkResultStatus.SUCCESS) {
            // commit() writes synchronously, and the time is persisted before the in-memory copy
            // and the dirty flag change.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("configuration_fetch_last_ms", nowMs);
            editor.commit();
            lastFetchMs = nowMs;
            // clear the dirty flag
            serverClient.clearDirty();
        }
        return result;
    }

    private NetworkResult fetchConfig() {
        // Host and path come from preferences, with built-in defaults; config_version defaults to
        // "1".
        String urlStr = prefs.getString("server_base_url", "https://server.example")
                + prefs.getString("DATAMANAGER_CONFIG_PATH_KEY", "/mobile/v3/get_config");
        try {
            // If the encoding throws, the whole query string is dropped, because urlStr is only
            // reassigned once the concatenation finishes.
            urlStr += "?config_version=" + prefs.getString("config_version", "1")
                    + "&hardware_model=" + URLEncoder.encode(android.os.Build.MODEL, "utf-8")
                    + "&os_version=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8");
        } catch (UnsupportedEncodingException e) {
            CLog.e(TAG, e.getMessage());
        }
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            CLog.w(TAG, "Somehow put together a malformed results url");
            return failureResult;
        }
        HttpURLConnection connection = null;
        HttpResponse response = null;
        try {
            connection = serverClient.openConnection(url);
            // Only HTTP 200 syncs the clock and reads a body. Any other status leaves response
            // null and ends in failureResult.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                updateClock(connection);
                response = serverClient.readResponse(connection);
            }
        } catch (EOFException e) {
            CLog.w(TAG, "got EOFException on fetch config");
            return failureResult;
        } catch (IOException e) {
            CLog.w(TAG, "got IOException on fetch config");
            return failureResult;
        } catch (Exception e) {
            CLog.e(TAG, "got unexpected Exception on fetch config", e);
            return failureResult;
        } finally {
            // The connection is disconnected on every path, including the early failure returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (response != null) {
            try {
                // If applyJsonConfig throws a RuntimeException, the error is logged and counted as
                // a failure. The fetch time is then not stored and the dirty flag stays set.
                configApplier.applyJsonConfig(response.body);
                return new NetworkResult(NetworkResultStatus.SUCCESS, 1, response.length);
            } catch (RuntimeException e) {
                CLog.e(TAG, "problem with JSON body on fetch config", e);
            }
        }
        return failureResult;
    }

    private void updateClock(HttpURLConnection connection) {
        // Server time is applied only when a filter engine exists and the X-Cmt-Timestamp header
        // is present. An unparsable value is logged and nothing changes. A null clock is skipped,
        // and only the filter engine gets the timestamp.
        if (filterEngine != null) {
            String srvTimestamp = connection.getHeaderField("X-Cmt-Timestamp");
            if (srvTimestamp != null) {
                long millis = 0;
                try {
                    millis = Long.parseLong(srvTimestamp);
                } catch (NumberFormatException e) {
                    CLog.e(TAG, "Failed to updateClock " + srvTimestamp);
                    return;
                }
                if (clock != null) {
                    clock.setTimeFromServer(millis);
                }
                filterEngine.pushServerTimestamp(millis);
            }
        }
    }

}
