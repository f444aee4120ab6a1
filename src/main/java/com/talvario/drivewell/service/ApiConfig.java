/*
 * Holds the service's network and AWS settings, loading them from SharedPreferences in the
 * constructor and registering as a change listener so that each watched key updates its field
 * under the object's lock. Callers read settings through synchronized getters. They build requests
 * through openConnection and postFile, which add API key, device, version and user headers, plus
 * optional STS credentials and a Content-Encoding taken from the file suffix on uploads.
 * readResponse drains a connection into an HttpResponse. The dirty flag is raised when the api_key
 * preference changes and is cleared by whoever acts on it.
 */
package com.talvario.drivewell.service;

import android.content.SharedPreferences;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.talvario.drivewell.common.AwsTokens;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApiConfig implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read once at construction; the change listener has no branch for device_id or app_version,
     * so later changes to those keys are not picked up.
     */
    final String deviceId;
    final String appVersion;

    private String apiKey;
    private String apiKeyAlt;
    private String userId;
    private String remoteLogUrl;
    private long updateDelayMs;
    private ConnectionManager listener;
    /**
     * Set only by the api_key branch of the listener or by markDirty; a new instance starts with
     * it false.
     */
    private boolean dirty;
    private String awsRegion;
    private String stsAccessKey;
    private String stsSecretKey;
    private String stsSessionToken;
    private String serverBaseUrl;
    private String uploadPath;
    private String awsStage;

    public ApiConfig(SharedPreferences prefs) {
        // get from prefs from config
        String userId = prefs.getString("user_id", "");
        // An empty stored id becomes null, so openConnectionWithKey omits the user header instead
        // of sending an empty value.
        this.userId = (!userId.equals("")) ? userId : null;
        this.deviceId = prefs.getString("device_id", "");
        this.appVersion = prefs.getString("app_version", "");
        this.apiKey = prefs.getString("api_key", "");
        this.apiKeyAlt = prefs.getString("api_key", "");
        this.updateDelayMs = parseUpdateDelay(prefs);
        this.remoteLogUrl = prefs.getString("remote_logging_base_url", "https://log.service.example");
        this.awsStage = prefs.getString("aws_token", "prod");
        this.awsRegion = prefs.getString("aws_region", "us-west-2");
        this.stsAccessKey = prefs.getString("sts_aws_access", "");
        this.stsSecretKey = prefs.getString("sts_aws_secret", "");
        this.stsSessionToken = prefs.getString("sts_aws_session_token", "");
        this.serverBaseUrl = prefs.getString("server_base_url", "https://api.service.example");
        this.uploadPath = prefs.getString("datamanager_url_upload_path", "/VTrack/mobile/submit");
        // Registration comes after every field is set, so a change callback never sees
        // uninitialised fields. Android holds preference listeners weakly, so updates continue
        // only while something else keeps this object referenced.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Tokens are returned only when an access key is set; a null or empty key gives null even if a
     * secret or token remain. Secret and session token pass through as stored, possibly empty, and
     * the second argument is always null.
     */
    public synchronized AwsTokens getAwsTokens() {
        if (stsAccessKey != null && !stsAccessKey.equals("")) {
            return new AwsTokens(stsAccessKey, null, stsSecretKey, stsSessionToken);
        } else {
            return null;
        }
    }

    /**
     * After this, getAwsTokens returns null and setUploadHeaders skips the AWS headers until the
     * listener stores new STS values.
     */
    public synchronized void clearAwsTokens() {
        this.stsAccessKey = null;
        this.stsSecretKey = null;
        this.stsSessionToken = null;
    }

    /**
     * Example: stage "prod" gives "cmt-prod-mobile-uploads".
     */
    public synchronized String getBucketName() {
        return "cmt-" + awsStage + "-mobile-uploads";
    }

    public synchronized String getAwsStage() {
        return awsStage;
    }

    /**
     * Built from the current region and stage. With the defaults us-west-2 and prod, the host is
     * sqs.us-west-2.amazonaws.com and the path ends "in-prod-mobile-uploads".
     */
    public synchronized String getSqsQueueUrl() {
        String stage = getAwsStage();
        return "https://sqs." + awsRegion + ".amazonaws.com/AWS_ACCOUNT_ID/in-" + stage + "-mobile-uploads";
    }

    /**
     * us-east-1 maps to the bare host. Any other string is inserted unchanged, e.g. "eu-west-1"
     * gives "s3-eu-west-1.amazonaws.com".
     */
    public synchronized String getS3Endpoint() {
        if ("us-east-1".equals(awsRegion)) {
            return "s3.amazonaws.com";
        } else {
            return "s3-" + awsRegion + ".amazonaws.com";
        }
    }

    /**
     * Only three strings are matched. Any other value, including "us-east-1" itself or null, falls
     * through to US_EAST_1.
     */
    public synchronized Region getAwsRegion() {
        if ("us-west-2".equals(awsRegion)) {
            return Region.getRegion(Regions.US_WEST_2);
        } else if ("us-west-1".equals(awsRegion)) {
            return Region.getRegion(Regions.US_WEST_1);
        } else if ("eu-west-1".equals(awsRegion)) {
            return Region.getRegion(Regions.EU_WEST_1);
        } else {
            return Region.getRegion(Regions.US_EAST_1);
        }
    }

    /**
     * A null or empty key reads as null, so callers test one case; hasApiKey and openConnection
     * rely on this.
     */
    public synchronized String getApiKey() {
        return (!(apiKey == null || apiKey.equals(""))) ? apiKey : null;
    }

    public boolean hasApiKey() {
        return getApiKey() != null;
    }

    /**
     * Applies the same empty-to-null rule to the alternate key field.
     */
    public synchronized String getFallbackApiKey() {
        return (!(apiKeyAlt == null || apiKeyAlt.equals(""))) ? apiKeyAlt : null;
    }

    public boolean hasFallbackApiKey() {
        return getFallbackApiKey() != null;
    }

    synchronized String getUserId() {
        return userId;
    }

    synchronized String getServerBaseUrl() {
        return serverBaseUrl;
    }

    synchronized String getUploadPath() {
        return uploadPath;
    }

    synchronized String getRemoteLogUrl() {
        return remoteLogUrl;
    }

    synchronized boolean isDirty() {
        return dirty;
    }

    synchronized void clearDirty() {
        dirty = false;
    }

    synchronized void markDirty() {
        dirty = true;
    }

    /**
     * The string default "43200000" applies when the preference is absent. The initial 86400000
     * survives only when a stored value fails to parse, e.g. "12h". Math.max clamps negatives, so
     * "-5" yields 0.
     */
    private long parseUpdateDelay(SharedPreferences prefs) {
        long delay = 86400000L;
        try {
            delay = Long.parseLong(prefs.getString("datamanager_config_update_delay", "43200000"));
        } catch (NumberFormatException e) {
            // do nothing
        }

        return Math.max(delay, 0);
    }

    synchronized long getUpdateDelayMs() {
        return updateDelayMs;
    }

    /**
     * Gets a notification when shared preferences change. We use this
     * to monitor changes to the API key and user ID.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, as Android delivers when preferences are cleared on newer releases, is
        // ignored, so every field keeps its last value.
        if (key == null) {
            return;
        }

        // Each branch rereads its key with the same default the constructor uses, so fields match
        // what a fresh instance would load. Only the api_key branch raises the dirty flag.
        if (key.contentEquals("api_key")) {
            synchronized (this) {
                apiKey = sharedPreferences.getString("api_key", "");
                dirty = true;
            }

        } else if (key.contentEquals("api_key")) {
            synchronized (this) {
                apiKeyAlt = sharedPreferences.getString("api_key", "");
                dirty = true;
            }

        } else if (key.contentEquals("user_id")) {
            // The same empty-to-null rule as the constructor applies here.
            synchronized (this) {
                String userId = sharedPreferences.getString("user_id", "");
                this.userId = (!userId.equals("")) ? userId : null;
            }
        } else if (key.contentEquals("remote_logging_base_url")) {
            synchronized (this) {
                this.remoteLogUrl = sharedPreferences.getString("remote_logging_base_url", "https://log.service.example");
            }
        } else if (key.contentEquals("datamanager_config_update_delay")) {
            synchronized (this) {
                updateDelayMs = parseUpdateDelay(sharedPreferences);
            }
        } else if (key.contentEquals("aws_token")) {
            synchronized (this) {
                awsStage = sharedPreferences.getString("aws_token", "prod");
            }
        } else if (key.contentEquals("aws_region")) {
            synchronized (this) {
                awsRegion = sharedPreferences.getString("aws_region", "us-west-2");
            }
        } else if (key.contentEquals("sts_aws_access")) {
            // A removed preference stores "" rather than null; getAwsTokens treats both as absent.
            synchronized (this) {
                stsAccessKey = sharedPreferences.getString("sts_aws_access", "");
            }
        } else if (key.contentEquals("sts_aws_secret")) {
            synchronized (this) {
                stsSecretKey = sharedPreferences.getString("sts_aws_secret", "");
            }
        } else if (key.contentEquals("sts_aws_session_token")) {
            synchronized (this) {
                stsSessionToken = sharedPreferences.getString("sts_aws_session_token", "");
            }
        } else if (key.contentEquals("server_base_url")) {
            synchronized (this) {
                serverBaseUrl = sharedPreferences.getString("server_base_url", "https://api.service.example");
            }
        } else if (key.contentEquals("datamanager_url_upload_path")) {
            synchronized (this) {
                uploadPath = sharedPreferences.getString("datamanager_url_upload_path", "/VTrack/mobile/submit");
            }
        }
    }


    /**
     * Opens an HTTP connection to the server, with appropriate security headers.
     */
    HttpURLConnection openConnection(URL url) throws IOException {
        // Uses the current primary key; if none is set, openConnectionWithKey throws IOException.
        return openConnectionWithKey(url, getApiKey());
    }

    /**
     * Opens an HTTP connection to the server using the given API key
     */
    private HttpURLConnection openConnectionWithKey(URL url, String apiKey) throws IOException {
        // Missing credentials surface as an IOException, so callers handle them like any other
        // network failure.
        if (apiKey == null) {
            throw new IOException("Cannot open connection without api key");
        }

        // openConnection only creates the connection object. Nothing is sent until the output
        // stream is opened or the response is read, which is why headers can still be added
        // afterwards.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("X-Cmt-Api-Key", apiKey);
        conn.setRequestProperty("X-Cmt-Deviceid", deviceId);
        conn.setRequestProperty("X-Cmt-Version", appVersion);
        if (userId != null) {
            conn.setRequestProperty("X-Cmt-Userid", userId);
        }
        return conn;
    }

    /**
     * Reads the HTTP response from the server.
     */
    HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        // Characters are appended until read returns -1; a zero-length read just loops.
        // totalLength counts decoded chars, not bytes, so "é" counts 1 though UTF-8 sends 2.
        // getInputStream throws IOException on HTTP error statuses.
        BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
        long totalLength = 0;
        char[] buffer = new char[1024 * 64];
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        while (true) {
            int length = reader.read(buffer);
            if (length > 0) {
                totalLength += length;
                builder.append(buffer, 0, length);
            }
            if (length < 0) {
                break;
            }
        }
        return new HttpResponse(this, builder.toString(), totalLength);
    }

    /**
     * Posts a file to the server, with appropriate headers.
     */
    HttpURLConnection postFile(URL url, File file, String mime, boolean useAwsTokens) throws IOException {
        return postFileWithKey(url, getApiKey(), file, mime, useAwsTokens);
    }

    /**
     * Posts a file to the server using the given API key, with appropriate headers.
     */
    HttpURLConnection postFileWithKey(URL url, String key, File file, String mime, boolean useAwsTokens) throws IOException {
        // Headers and fixed-length mode must be set before getOutputStream, which starts the
        // request. The file is copied in 64 KiB chunks. The connection is returned with the body
        // sent but the response unread; the caller must read the status and disconnect, as
        // LogUploader.postLog does.
        HttpURLConnection conn = openConnectionWithKey(url, key);
        setUploadHeaders(conn, file, mime, useAwsTokens);
        OutputStream os = conn.getOutputStream();
        FileInputStream fis = new FileInputStream(file);
        int readBytes;
        byte[] readBuf = new byte[1024 * 64];
        while ((readBytes = fis.read(readBuf)) > 0) {
            os.write(readBuf, 0, readBytes);
        }
        fis.close();
        os.close();
        return conn;
    }

    /**
     * Prepares a connection for a file upload.
     */
    private void setUploadHeaders(HttpURLConnection conn, File file, String mime, boolean useAwsTokens) {
        conn.setDoOutput(true);
        // Fixed-length mode sends the Content-Length up front and streams without buffering the
        // body in memory. If the file's size changes before the copy ends, the byte count no
        // longer matches and HttpURLConnection throws.
        conn.setFixedLengthStreamingMode((int) file.length());
        conn.setRequestProperty("Content-Type", mime);
        // AWS headers are added only when the caller asks for them and an access key is held.
        if (useAwsTokens && stsAccessKey != null) {
            conn.setRequestProperty("X-Cmt-Aws-Access-Key", stsAccessKey);
            conn.setRequestProperty("X-Cmt-Aws-Secret-Key", stsSecretKey);
            conn.setRequestProperty("X-Cmt-Aws-Session-Token", stsSessionToken);
        }
        // The last dot-separated part decides the encoding: "app.123.log.bz2" gives bzip2,
        // "data.gz" gives gzip, and anything else adds none. A name made only of dots splits to an
        // empty array, which the length check guards.
        String[] parts = file.getName().split("[.]");
        if (parts.length > 0) {
            if (parts[parts.length - 1].equals("gz")) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            } else if (parts[parts.length - 1].equals("bz2")) {
                conn.setRequestProperty("Content-Encoding", "bzip2");
            }
        }
    }

    public void setListener(ConnectionManager listener) {
        this.listener = listener;
    }
}
