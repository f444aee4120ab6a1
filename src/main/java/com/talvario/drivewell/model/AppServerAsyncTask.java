/*
 * Runs one app-server HTTP call on a worker thread and hands the outcome back on the UI thread. A
 * subclass passes the method, path, body and Gson types to the constructor. doInBackground
 * serializes the body, builds the URL from the configured server URL, the path and the query
 * parameters, then sends through one OkHttpClient that every task instance shares, making at most
 * two attempts. The result starts as an empty object so every exit path has something to fill, and
 * onPostExecute routes it through deliverResult to the event bus, the callback, onFinished and the
 * task scheduler. onBeforeRequest and onResponse run on the worker thread; onFinished runs on the
 * UI thread.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.types.AppServerErrorResponse;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfileSerializer;
import com.talvario.drivewell.service.CLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @hide
 */
public abstract class AppServerAsyncTask<S, T extends AppServerResponse> extends AsyncTask<Void, Void, T> {

    public enum HttpMethod {
        GET,
        POST
    }

    /**
     * Content type given to every JSON request body built in sendRequest.
     */
    static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created lazily by getHttpClient and then reused by every task instance, so its response
     * cache is shared across tasks.
     */
    private static OkHttpClient httpClient;
    /**
     * Next id to hand out; it is only read and advanced inside nextTaskId under the class lock, so
     * ids start at 0 and rise by one per constructed task.
     */
    static Integer taskCounter = 0;
    final ModelHost environment;
    final Configuration config;
    final String path;
    final int taskId;
    final HttpMethod httpMethod;
    /**
     * The constructor compares postType against the first three of these to choose the
     * profile-specific Gson; errorType is used to parse 4xx bodies.
     */
    final Type profileType = new TypeToken<Profile>(){}.getType();
    final Type timeZoneType = new TypeToken<TimeZone>(){}.getType();
    final Type errorType = new TypeToken<AppServerErrorResponse>() {}.getType();
    final Type dateType = new TypeToken<Date>(){}.getType();
    /**
     * Serializes postData and also parses the response and error bodies, so the constructor's
     * choice applies in both directions.
     */
    final Gson gson;
    final Type postType;
    final Type responseType;
    final String tag;
    final Callback<T> callback;

    /**
     * When null, validate accepts a missing postType and sendRequest attaches no body.
     */
    S postData;

    /**
     As Map, simply serialized to key=value pairs and added to query string
     No escaping, so should be set to url-compatible formats
     */
    Map<String, String> headers;

    /**
     * If this is false before or after onBeforeRequest, doInBackground returns a failed result
     * without any network call, and deliverResult skips onFinished; the bus and the callback still
     * receive the result.
     */
    boolean enabled = true;

    /**
     * Everything is fixed before execution: the task gets a unique taskId, then the Gson is
     * chosen, and validate runs last, throwing IllegalStateException for a null tag, a null
     * response type, or post data without a post type.
     */
    public AppServerAsyncTask(HttpMethod method,
                              String path,
                              S postData,
                              Type postType,
                              Type responseType,
                              Callback<T> callback,
                              String tag,
                              ModelHost environment) {

        this.httpMethod = method;
        this.postData = postData;
        this.environment = environment;
        this.path = path;
        this.config = this.environment.getConfiguration();
        this.postType = postType;
        this.responseType = responseType;
        this.tag = tag;
        this.taskId = nextTaskId();
        this.callback = callback;

        // A Profile, TimeZone or Date body gets its own Gson with custom adapters for those types
        // and for AppServerErrorCode; it writes nulls explicitly and maps field names such as
        // userId to user_id. Every other body type uses the host's shared Gson.
        if (this.profileType.equals(postType) || this.timeZoneType.equals(postType) || this.dateType.equals(postType)) {
            // Profile related, custom serializer
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateDeserializer());
            builder.registerTypeAdapter(Date.class, new DateSerializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
            builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
            builder.registerTypeAdapter(Profile.class, new ProfileSerializer());
            builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());

            this.gson = builder.serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        } else {
            // not profile related, use default gson
            this.gson = this.environment.getGson();
        }

        validate();
    }

    private void validate() {
        if (this.tag == null) {
            throw new IllegalStateException("Caller tag cannot be null");
        }

        if (this.postData == null) {
            // OK.  some requests to the app server don't take post data
        } else {
            if (this.postType == null) {
                throw new IllegalStateException("Missing post data type");
            }
        }

        if (this.responseType == null) {
            throw new IllegalStateException("ResponseType can not be null");
        }
    }

    /**
     * Locks on the class object because the counter is static, so constructors running on
     * different threads each get a distinct id.
     */
    private int nextTaskId() {
        synchronized (AppServerAsyncTask.class) {
            int v = taskCounter;
            taskCounter++;
            return v;
        }

    }

    /**
     * Worker-thread hook that runs before any network work; clearing enabled here cancels the
     * request.
     */
    protected void onBeforeRequest() {
        ;
    }

    protected void onResponse(T response) {
        //...override to get a call back where the response is available
    }

    protected void onFinished(T response) {
        //...override to get a call back where the result will be called at UI thread level
    }

    /**
     * Each early return below skips onResponse, but the result still reaches deliverResult through
     * onPostExecute.
     */
    @Override
    protected T doInBackground(Void... unused) {
        // Parsing an empty JSON object yields a blank instance of the response type, so failures
        // still have an object on which to record isSuccess and httpCode.
        T result = this.gson.fromJson("{}", this.responseType);
        if (!this.enabled) {
            result.isSuccess = false;
            return result;
        }
        onBeforeRequest();
        // Checked again because onBeforeRequest may have disabled the task.
        if (!this.enabled) {
            result.isSuccess = false;
            return result;
        }

        // JSON body, only built for POST requests with post data
        String postJson = null;
        // Only POST tasks get a JSON body string; for GET, postJson stays null.
        if (this.httpMethod == HttpMethod.POST) {
            if (this.postData == null) {
                // n/a
            } else {
                try {
                    postJson = this.gson.toJson(this.postData, this.postType);
                } catch (JsonSyntaxException e) {
                    CLog.e(TAG, taskId + "Could not send valid request to server");
                    return result;
                } catch (NullPointerException e) {
                    CLog.e(TAG, taskId + " Received a null exception");
                    return result;
                }
            }
        }

        URL url = null;
        try {
            String queryString = buildQueryString();
            String fullPath = this.config.getAppServerUrl() + this.path + queryString;
            // For example, a server URL ending in "host.com/" plus the path "/mobile/v3/register"
            // gives "host.com//mobile/v3/register", which this collapses to
            // "host.com/mobile/v3/register". The scheme's "//" follows a colon, not "com", so it
            // survives.
            fullPath = fullPath.replace("com//", "com/"); // preserve // at the beginning
            url = new URL(fullPath);
        } catch (MalformedURLException e) {
            CLog.e(TAG, taskId + " Somehow put together a malformed url: " + url, e);
            return result;
        }

        // retries starts at 2, and the loop test sees 2 and then 1, so the body runs at most
        // twice. A first IOException waits three seconds and retries; a second falls through with
        // result as it was, so onResponse runs once, after a completed request or after the last
        // failure.
        int retries = 2;
        while ((retries--) > 0) {
            try {
                result = sendRequest(url, postJson, result);
            } catch (IOException e) {
                // UnknownHostException is retried like any other IOException but is not logged.
                if (!(e instanceof UnknownHostException)) {
                    CLog.w(TAG, taskId + " IOException " + e.toString() + " tag=" + this.tag);
                }
                if (retries > 0) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e1) {
                        CLog.w(TAG, taskId + " Exception sleeping in network wait");
                    }
                    continue;  // retry
                }
            }

            onResponse(result);
            break;
        }

        return result;
    }

    private static final String TAG = "AppServerAsyncTask";

    /**
     * Joins the parameters as "?k1=v1&k2=v2" in HashMap iteration order, without URL-encoding. The
     * length check keeps "&" away from the bare "?", and the method returns an empty string when
     * no parameters were added.
     */
    private String buildQueryString() {
        String queryString = "";
        if (headers != null && headers.size() != 0) {
            StringBuilder buf = new StringBuilder();
            buf.append("?");
            for (Map.Entry<String, String> s : headers.entrySet()) {
                if (buf.length() > 1) {
                    buf.append("&");
                }
                buf.append(s.getKey() + "=" + s.getValue());
            }
            queryString = buf.toString();
        }
        return queryString;
    }

    /**
     * Must be called before the task executes, because doInBackground reads the parameters when it
     * builds the URL; a repeated key replaces the earlier value.
     */
    protected final void addParameter(String key, String value) {
        if (headers == null) headers = new HashMap<>();
        headers.put(key, value);
    }

    /**
     * Builds the shared client on first use while holding a lock on the environment, then returns
     * the same instance on every later call.
     */
    private OkHttpClient getHttpClient() {
        // synchronized so that we only make our http client once
        synchronized (this.environment) {
            if (httpClient == null) {
                try {
                    File dir = this.environment.getContext().getDir("okhttp_cache", Context.MODE_PRIVATE);
                    // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache in the app-private
                    // "okhttp_cache" directory; if any step throws, the client is built without a
                    // cache.
                    Cache cache = new Cache(dir, 10 * 1024 * 1024);
                    cache.initialize();
                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    httpClient = clientBuilder.cache(cache).build();
                } catch (Exception e) {
                    httpClient = new OkHttpClient();
                    CLog.e(TAG, "getHttpClient", e);
                }
            } else {
                // Once the client exists, every 20th task id (20, 40, 60 and so on) logs the
                // cache's hit, request and network counts; id 0 is excluded.
                if (this.taskId % 20 == 0 && this.taskId > 0) {
                    Cache cache = httpClient.cache();
                    if (cache != null) {
                        CLog.i(TAG, "cache taskCount=" + this.taskId
                                        + " hitCount=" + cache.hitCount()
                                        + " requestCount=" + cache.requestCount()
                                        + " networkCount=" + cache.networkCount()
                        );
                    }
                }
            }

            return httpClient;
        }
    }

    /**
     * Sends one request synchronously and either fills result in place or returns a newly parsed
     * object for a successful body; network and read failures propagate as IOException to the
     * retry loop.
     */
    private T sendRequest(URL url, String postJson, T result) throws IOException {

        OkHttpClient httpClient = getHttpClient();

        okhttp3.Request.Builder request = new Request.Builder();

        request.url(url);
        request.addHeader("X-Cmt-Api-Key", this.config.getApiKey());
        request.addHeader("X-Cmt-Deviceid", this.config.getDeviceID());
        request.addHeader("X-Cmt-Version", this.config.getVersion());
        request.addHeader("X-Cmt-Locale", Locale.getDefault().toString());
        // Optional identity headers: the token header is added only when a task store exists and
        // holds an id, and the user header only when a user ID is configured.
        if (this.environment.getTaskStore() != null) {
            String facebookToken = this.environment.getTaskStore().getFacebookId();
            if (facebookToken != null) {
                request.addHeader("X-Cmt-Facebook-Token", facebookToken);
            }
        }
        String userid = this.config.getUserID();
        if (userid != null) {
            request.addHeader("X-Cmt-Userid", userid);
        }

        // Attaching a body makes OkHttp send a POST; postJson was serialized in doInBackground.
        if (this.postData != null) {
            RequestBody body = okhttp3.RequestBody.create(jsonMediaType, postJson);
            request.post(body);
        }

        // Lets the shared cache answer a GET with a stored response up to six hours old instead of
        // going to the network.
        if (this.httpMethod == HttpMethod.GET) {
            request.cacheControl(new okhttp3.CacheControl.Builder().maxAge(6, TimeUnit.HOURS).build());
        }

        Call call = httpClient.newCall(request.build());
        Response response = call.execute();
        int httpResponseCode = response.code();
        result.httpCode = httpResponseCode;
        // A 5xx body is not read, so result carries only the status code.
        if (500 <= httpResponseCode && httpResponseCode < 600) {
            return result;
        }

        // Only 200 and 4xx bodies are read; any other code, such as 201 or 204, is logged and
        // result keeps just its status code.
        if (httpResponseCode == 200 ||
                400 <= httpResponseCode && httpResponseCode < 500) { //parse // should we also parse 5xx?
            char[] buffer = new char[4096];
            StringBuilder out = new StringBuilder();
            Reader in = response.body().charStream();
            // Reads the body in chunks of 4096 chars until read returns -1; a zero-length read
            // simply loops again.
            for(;;) {
                int rsz = in.read(buffer);
                if (rsz > 0)
                    out.append(buffer, 0, rsz);
                if (rsz < 0)
                    break;
            }
            String str = out.toString();
            // Counts characters of the decoded body, not bytes.
            long contentLength = str.length(); // you know, we don't really need to use contentLength at all if we don't want

            // Within this branch isSuccessful holds only for 200, so the else handles the 4xx
            // codes.
            if (response.isSuccessful()) {
                // A body longer than one character replaces result with a freshly parsed object;
                // an empty or one-character body counts as success without parsing. On a parse
                // error the earlier result stays, and isSuccess is not set here.
                if (contentLength > 1 && responseType != null) {
                    try {
                        result = this.gson.fromJson(str, responseType);
                        result.isSuccess = true;
                        result.rawBody = str;
                    } catch (JsonSyntaxException e) {
                        CLog.e(TAG, taskId + " Json parse failure tag=" + this.tag + " body=" + str);
                    }
                } else {
                    result.isSuccess = true;
                }
            } else {
                // A 4xx body is parsed as an error response so deliverResult can inspect its error
                // code; an unparseable body leaves errorResult null.
                if (contentLength > 1) {
                    try {
                        result.errorResult = this.gson.fromJson(str, this.errorType);
                    } catch (JsonSyntaxException e) {
                        result.errorResult = null;
                    }
                }
            }

            // Set again because a freshly parsed result object does not carry the status code
            // assigned earlier.
            result.httpCode = httpResponseCode;
        } else {
            CLog.e(TAG, "Unexpected error code " + httpResponseCode);
        }

        return result;
    }

    /**
     * Runs on the UI thread. The deauthorization notice is posted before the normal result, so
     * listeners see DEREGISTERED first.
     */
    private void deliverResult(T result) {
        // A value of 0 means no status was recorded, as when every attempt failed before a
        // response arrived; -1 marks that case for callers and the scheduler.
        if (result.httpCode == 0) {
            // if we don't have the result code, set it to -1
            result.httpCode = -1;
        }

        String userID = this.config.getUserID();
        // Deauthorization is checked only for a signed-in user, and only on an HTTP 400 whose
        // parsed error code is NOT_AUTHORIZED.
        if (userID != null && result.httpCode == 400) {

            if (isNotAuthorized(result)) {
                // we're signed in but got an error that indicates we're no longer authorized
                CLog.i(TAG, "User deauthorized");
                BusProvider.getBus().post(AuthStateChange.DEREGISTERED);
                if (this.callback != null) {
                    this.callback.deauthorized(result);
                }
            }
        }
        // Published unconditionally, whether the call succeeded or failed.
        BusProvider.getBus().post(result);
        if (this.callback != null) {
            this.callback.post(result);
        }
        if (this.enabled) {
            onFinished(result);
        }
        // The scheduler receives the task's tag and whether no HTTP status was ever received
        // (httpCode -1).
        if (this.environment instanceof AppModel) {
            ((AppModel) this.environment).getRemoteTaskScheduler().onTaskFinished(tag, result.httpCode == -1);
        }
    }

    private boolean isNotAuthorized(T result) {
        return result.errorResult != null && result.errorResult.errorCode == AppServerErrorCode.NOT_AUTHORIZED;
    }

    @Override
    protected void onPostExecute(T result) {
        deliverResult(result);
    }

    /**
     * Returns 0 when the key is absent.
     */
    protected final int getPrefInt(String key) {
        SharedPreferences prefs = this.environment.getPreferences();
        return prefs.getInt(key, 0);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk asynchronously.
     */
    protected final void putPrefInt(String key, int value) {
        SharedPreferences prefs = this.environment.getPreferences();
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(key, value);
        prefEditor.apply();
    }

}
