package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the service's app-server requests. execute() runs the request on the calling thread and
 * returns its outcome: a JSON POST of the request data (a GET when there is none) to
 * server_base_url + getPath(), with the app-server headers. A 200 reply is parsed with the
 * response type and handed to handleResponse; any other code goes to handleError.
 */
public abstract class AppServerTask {
    private static final String TAG = "AppServerTask";

    final Context context;
    final SharedPreferences prefs;
    final Object requestData;
    final Type requestType;
    /** Null means the reply body is not parsed and handleResponse gets null. */
    final Type responseType;
    /** With the filter engine, set from the server's X-Cmt-Timestamp; may be null. */
    final SyncedClock clock;
    final FilterEngineIF filterEngine;
    final Gson gson;

    AppServerTask(Context context, SharedPreferences prefs, Object requestData, Type requestType,
                  Type responseType, SyncedClock clock, FilterEngineIF filterEngine) {
        this.context = context;
        this.prefs = prefs;
        this.requestData = requestData;
        this.requestType = requestType;
        this.responseType = responseType;
        this.clock = clock;
        this.filterEngine = filterEngine;
        // The same date, time-zone and underscore naming rules as the service's own Gson.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        this.gson = builder.create();
    }

    /** Path below server_base_url, starting with "/". */
    abstract String getPath();

    /** Called with the HTTP code of any reply other than 200. */
    abstract void handleError(int responseCode);

    /** Called with the parsed reply of a 200 (null when there is no response type). */
    abstract NetworkResultStatus handleResponse(Object responseData);

    /**
     * Sends the request and waits for the reply. Returns the result of handleResponse on 200,
     * CREDENTIALS_EXPIRED on 401, and NETWORK_FAILURE on any other code, on I/O failure or when no
     * api key is set.
     */
    public NetworkResultStatus execute() {
        String apiKey = prefs.getString("api_key", "");
        if (apiKey == null || apiKey.equals("")) {
            CLog.w(TAG, "no api key, not sending " + getPath());
            return NetworkResultStatus.NETWORK_FAILURE;
        }
        // The same app-server base as the app's own requests (Configuration.getAppServerUrl).
        String base = prefs.getString(DriveWellConfiguration.PREF_VTRACK_BASE_URL_KEY,
                DriveWellConfiguration.PREF_VTRACK_BASE_URL_DEFAULT);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + getPath());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("X-Cmt-Api-Key", apiKey);
            connection.setRequestProperty("X-Cmt-Deviceid", prefs.getString("device_id", ""));
            connection.setRequestProperty("X-Cmt-Version", prefs.getString("app_version", ""));
            connection.setRequestProperty("X-Cmt-Locale", Locale.getDefault().toString());
            String userId = prefs.getString("user_id", "");
            if (userId != null && !userId.equals("")) {
                connection.setRequestProperty("X-Cmt-Userid", userId);
            }

            if (requestData != null) {
                byte[] body = gson.toJson(requestData, requestType).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                CLog.w(TAG, getPath() + " response code=" + code);
                handleError(code);
                return code == HttpURLConnection.HTTP_UNAUTHORIZED
                        ? NetworkResultStatus.CREDENTIALS_EXPIRED : NetworkResultStatus.NETWORK_FAILURE;
            }

            updateClock(connection);
            String body = readBody(connection);
            Object responseData = null;
            if (responseType != null && body.length() > 1) {
                responseData = gson.fromJson(body, responseType);
            }
            return handleResponse(responseData);
        } catch (IOException e) {
            CLog.w(TAG, getPath() + " IOException " + e);
            return NetworkResultStatus.NETWORK_FAILURE;
        } catch (JsonParseException e) {
            CLog.e(TAG, getPath() + " bad response body", e);
            return NetworkResultStatus.NETWORK_FAILURE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[4096];
            int length;
            while ((length = reader.read(buffer)) >= 0) {
                builder.append(buffer, 0, length);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Like ConfigurationFetcher: with a filter engine, the server's timestamp header sets the clock
     * and is pushed to the engine.
     */
    private void updateClock(HttpURLConnection connection) {
        if (filterEngine != null) {
            String srvTimestamp = connection.getHeaderField("X-Cmt-Timestamp");
            if (srvTimestamp != null) {
                long millis;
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
