/*
 * Asks Google Play services' activity recognition API to deliver user activity updates as
 * broadcasts at a rate chosen by callers, and removes them when the rate is cleared. setRate and
 * clearRate store the wanted rate and then either apply it at once if the client is connected, or
 * start a connection whose onConnected callback applies it. The state field follows the client
 * callbacks through CONNECTING, CONNECTED, SUSPENDED and FAILED. Each callback also sends a
 * GOOGLE_PLAY_SERVICE warning through the notifier, with no extra on connect, 1 on suspension and
 * -1 on failure, so a receiver can tell the three apart.
 */
package com.talvario.drivewell.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

final class ActivityUpdateRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
   /**
    * Built once in the constructor with this object as both the connection and the failure
    * listener, so every callback below arrives on this instance.
    */
   final GoogleApiClient googleApiClient;
   ActivityUpdateState state;
   private final Context context;
   private final SharedPreferences preferences;
   private final DriveWellNotificationManager serviceNotifier;
   private final PendingIntent updatePendingIntent;
   /**
    * -1 means no updates are wanted, and any value of zero or less makes updateActivityUpdates
    * remove updates instead of requesting them.
    */
   private int requestedRate;

   protected ActivityUpdateRequester(Context context, SharedPreferences preferences, DriveWellNotificationManager serviceNotifier) {
      this.state = ActivityUpdateState.CONNECTING;
      this.requestedRate = -1;
      this.context = context;
      this.preferences = preferences;
      this.serviceNotifier = serviceNotifier;
      this.googleApiClient = (new GoogleApiClient.Builder(this.context)).addApi(ActivityRecognition.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
      // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
      // action. The same object must be passed to both request and remove so that a removal
      // matches the earlier request.
      this.updatePendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(IntentResolver.qualifyAction(this.context, "action.USER_ACTIVITY_DATA")), PendingIntent.FLAG_CANCEL_CURRENT);
   }

   /**
    * The state is set to CONNECTING before reconnecting, and onConnected or onConnectionFailed
    * later moves it on.
    */
   final void reconnect() {
      CLog.i("ActivityUpdateRequester", "reconnectIfNecessary: reconnecting");
      this.state = ActivityUpdateState.CONNECTING;
      this.googleApiClient.reconnect();
   }

   private void connect() {
      this.googleApiClient.connect();
   }

   /**
    * For example, setRate(30000) while connected requests updates every 30000 ms right away, while
    * disconnected it connects and the request is made in onConnected.
    */
   protected final void setRate(int rate) {
      this.requestedRate = rate;
      this.resume();
   }

   protected final void clearRate() {
      this.requestedRate = -1;
      this.resume();
   }

   private void resume() {
      CLog.i("ActivityUpdateRequester", "resume isConnected=" + this.googleApiClient.isConnected() + " state=" + this.state);
      if(this.googleApiClient.isConnected()) {
         this.updateActivityUpdates();
      } else {
         this.connect();
      }

   }

   @Override
   public final void onConnected(Bundle connectionHint) {
      CLog.i("ActivityUpdateRequester", "onConnected");
      this.state = ActivityUpdateState.CONNECTED;
      this.serviceNotifier.sendWarningNotificationWithoutExtra(ServiceNotificationType.GOOGLE_PLAY_SERVICE);
      this.updateActivityUpdates();
   }

   /**
    * The rate is read when this runs, so the latest setRate or clearRate wins even if it came
    * before the connection finished. Exceptions are only logged, so a failed request is not
    * retried until a caller sets the rate again.
    */
   private void updateActivityUpdates() {
      try {
         if(this.requestedRate > 0) {
            CLog.i("ActivityUpdateRequester", "Initiating activity updates rate=" + this.requestedRate);
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(this.googleApiClient, this.requestedRate, this.updatePendingIntent);
         } else {
            CLog.i("ActivityUpdateRequester", "Removing activity updates.");
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(this.googleApiClient, this.updatePendingIntent);
         }
      } catch (IllegalStateException e) {
         CLog.e("ActivityUpdateRequester", "updateRate IllegalStateException", e);
      } catch (Exception e) {
         CLog.e("ActivityUpdateRequester", "updateRate Exception", e);
      }

   }

   @Override
   public final void onConnectionSuspended(int cause) {
      this.state = ActivityUpdateState.SUSPENDED;
      // Codes 1 and 2 are given the GoogleApiClient names for service disconnect and network loss,
      // and any other code is logged with "(unknown)".
      String causeString = cause + " (unknown)";
      if(cause == 1) {
         causeString = "CAUSE_SERVICE_DISCONNECTED";
      } else if(cause == 2) {
         causeString = "CAUSE_NETWORK_LOST";
      }

      CLog.w("ActivityUpdateRequester", "onConnectionSuspended cause=" + causeString);
      this.serviceNotifier.sendWarningNotificationWithInt(ServiceNotificationType.GOOGLE_PLAY_SERVICE, 1);
   }

   @Override
   public final void onConnectionFailed(ConnectionResult result) {
      this.state = ActivityUpdateState.FAILED;
      // Error code 10 makes CLog log each distinct message only once. Because the message embeds
      // the result, repeated failures with the same result are logged once per process.
      CLog.e("ActivityUpdateRequester", "onConnectionFailed result=" + result.toString() + " errorCode=" + result.getErrorCode() + " hasResolution=" + result.hasResolution(), 10);
      this.serviceNotifier.sendWarningNotificationWithInt(ServiceNotificationType.GOOGLE_PLAY_SERVICE, -1);
   }
}
