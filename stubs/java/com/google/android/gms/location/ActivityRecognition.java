// Stand-in for play-services-location 8.4.0's com.google.android.gms.location.ActivityRecognition
// (not served by any registry). API is a real Api of play-services-base 8.4.0, so the real
// GoogleApiClient.Builder.addApi accepts it; its client is built on play-services-base's own
// client base class, which checks for the Play services app on connect (missing under
// Robolectric, so connect() reports SERVICE_MISSING through onConnectionFailed).
// ActivityRecognitionApi keeps the update requests on the connected client.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzj;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognition {

    static final Api.zzc<RecognitionClient> CLIENT_KEY = new Api.zzc<>();

    private static final Api.zza<RecognitionClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.zza<RecognitionClient, Api.ApiOptions.NoOptions>() {
                @Override
                public RecognitionClient zza(Context context, Looper looper, zzf clientSettings, Api.ApiOptions.NoOptions options,
                                             GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new RecognitionClient(context, looper, clientSettings, callbacks, failedListener);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("ActivityRecognition.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final ActivityRecognitionApi ActivityRecognitionApi = new RecognitionApi();

    private ActivityRecognition() {
    }

    /** The client GoogleApiClient builds for API: a binding to the location service of Play services. */
    static final class RecognitionClient extends zzj<IInterface> {
        /** Requested detection interval by callback intent, while connected. */
        final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

        RecognitionClient(Context context, Looper looper, com.google.android.gms.common.internal.zzf clientSettings,
                          GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            // 23: the location service's id among Play services' services.
            super(context, looper, 23, clientSettings, callbacks, failedListener);
        }

        @Override
        protected String zzgu() {
            return "com.google.android.location.internal.GoogleLocationManagerService.START";
        }

        @Override
        protected String zzgv() {
            return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
        }

        @Override
        protected IInterface zzW(final IBinder binder) {
            return new IInterface() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        @Override
        public void disconnect() {
            synchronized (requests) {
                requests.clear();
            }
            super.disconnect();
        }
    }

    private static final class RecognitionApi implements ActivityRecognitionApi {
        private static RecognitionClient connectedClient(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return client.zza(CLIENT_KEY);
        }

        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            RecognitionClient recognitionClient = connectedClient(client);
            synchronized (recognitionClient.requests) {
                // Only recorded; unlike Play services, this stub never delivers any
                // ActivityRecognitionResult to callbackIntent.
                recognitionClient.requests.put(callbackIntent, detectionIntervalMillis);
            }
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            RecognitionClient recognitionClient = connectedClient(client);
            synchronized (recognitionClient.requests) {
                recognitionClient.requests.remove(callbackIntent);
            }
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }
    }
}
