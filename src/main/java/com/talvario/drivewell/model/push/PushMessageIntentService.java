/*
 * Handles one cloud-messaging intent handed over by PushReceiver, whose wake lock lasts until
 * completeWakefulIntent is called for that intent. Location-request pushes become a local
 * broadcast, and other pushes become notifications through the subclass's NotificationHelper. A
 * results push also keeps the lock: it posts register to the main thread, which subscribes to the
 * bus and starts a TripTracker, and it schedules unregister after 30 seconds. The first
 * TripListChange or the timeout runs unregister, which completes the saved intent. The remaining
 * paths complete the intent before onHandleIntent returns.
 */
package com.talvario.drivewell.model.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.model.TripTracker;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Subscribe;

public abstract class PushMessageIntentService extends IntentService {
    /**
     * Static, so a results push that arrives while a hold is active starts no second hold; that
     * push's own intent is completed at the end of onHandleIntent.
     */
    static boolean wakeLockHeld = false;
    Runnable startWakeLockRunnable = new RegisterRunnable(this);
    /**
     * Kept as a field so unregister can remove the exact timeout runnable that was posted.
     */
    Runnable releaseWakeLockRunnable = new UnregisterRunnable(this);
    TripTracker tripTracker;
    /**
     * The wakeful intent whose lock stays held during a results hold; unregister completes it and
     * clears it.
     */
    Intent pendingIntent;
    Handler handler;
    NotificationHelper notifier;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        boolean dataPush = false;

        // With empty extras all handling is skipped and the lock is released at the end.
        if (!extras.isEmpty()) {
            notifier = this.createNotifier(this);

            if ("send_error".equals(messageType)) {
                this.logMessage("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                this.logMessage("Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                String collapseKey = extras.getString("collapse_key");

                // Post notification of received message.
                try {

                    // special handling for location request push. these will be silent push messages.
                    if ("REQUEST_LOCATION".equals(collapseKey)) {
                        String mac = extras.getString("request_location", null); // in this case we put a mac address in there
                        if (mac == null) {
                            CLog.w("PushMessageIntentService", "Did not receive tag mac address in request location push");
                        }

                        // Values arrive as strings; a missing or unparsable value falls back to
                        // 10, and duration falls back to 180 (60 × 3).
                        int frequency = getIntExtra(extras, "frequency", 10);
                        int duration = getIntExtra(extras, "duration", 60 * 3);

                        CLog.i("PushMessageIntentService", "PUSH_MESSAGE_REQUEST_LOCATION mac="+mac+" frequency="+frequency+" frequency_found="+extras.containsKey("frequency")+
                                " duration="+duration+" duration_found="+extras.containsKey("duration"));

                        // produce local intent
                        Intent in = new Intent(IntentResolver.qualifyAction(this,"action.REQUEST_LOCATION"));
                        // A null mac is still forwarded as the tag extra after the warning.
                        in.putExtra("extra.REQUEST_LOCATION_TAG", mac);
                        in.putExtra("extra.EXTRA_REQUEST_LOCATION_FREQUENCY", frequency);
                        in.putExtra("extra.EXTRA_REQUEST_LOCATION_DURATION", duration);

                        sendBroadcast(in);
                        // Returning here skips the completeWakefulIntent call at the end of the
                        // method, so the receiver's wake lock is released before returning.
                        PushReceiver.completeWakefulIntent(intent);
                        return;
                    }



                    // The -1 default is dropped later, because showPush puts only positive friend
                    // ids into the intent.
                    int targetFriendId = this.getIntExtra(extras, "target_friend_id", -1);
                    String targetView = extras.getString("target_view");
                    String text = extras.getString("custom_text");
                    // Note id 0 means unassigned; the branches below set it for known keys,
                    // otherwise NotificationHelper draws a random id.
                    PushMessage push = new PushMessage(this.mapTargetView(targetView), text, targetFriendId, 0);

                    // Each known collapse key gets a fixed slot, so a newer push of the same kind
                    // replaces the earlier notification instead of adding one.
                    if ("NEW_FRIEND_REQUESTS".equals(collapseKey)) {
                        push.noteId = PushMessage.noteIds[0];
                    } else if ("NEW_FRIEND_MESSAGES".equals(collapseKey)) {
                        push.noteId = PushMessage.noteIds[1];
                    } else if ("NEW_FRIENDS".equals(collapseKey)) {
                        push.noteId = PushMessage.noteIds[2];
                    } else if ("NEW_RESULTS".equals(collapseKey)) {
                        push.noteId = PushMessage.noteIds[3];

                        // keep the wake lock until the trip list changes or the timeout passes
                        if (!wakeLockHeld) {
                            wakeLockHeld = true;
                            dataPush = true;
                            this.pendingIntent = intent;
                            // The handler is bound to the main looper because this method runs on
                            // the IntentService worker thread, which the service stops once its
                            // queue is empty; register and unregister therefore run on the main
                            // thread.
                            handler = new Handler(this.getMainLooper());
                            handler.post(this.startWakeLockRunnable);

                            // 30000 ms is the upper bound on the hold; if no trip change arrives,
                            // unregister runs then.
                            handler.postDelayed(this.releaseWakeLockRunnable, 30000L);
                        }
                    } else if (targetView != null && targetView.equals("ACHIEVEMENTS")) {
                        push.noteId = PushMessage.noteIds[4];
                    } else if (targetView == null && text == null) {
                        CLog.w("PushMessageIntentService", "Received a push with content that this app does not know how to handle");
                        // The receiver's wake lock is released before returning.
                        PushReceiver.completeWakefulIntent(intent);
                        return;
                    }

                    this.notifier.showPush(push, null);
                } catch (Exception e) {
                    CLog.e("PushMessageIntentService", e.getMessage());
                }

            } else {
                CLog.w("PushMessageIntentService", "Could not understand push content " + extras.toString());
            }
        }

        // dataPush is true only when this call started a results hold; in that case unregister
        // completes the intent later.
        if (!dataPush) {
            PushReceiver.completeWakefulIntent(intent);
        } else {
            CLog.i("PushMessageIntentService", "holding wake lock");
        }
    }

    /**
     * Extras hold strings, so the value is parsed; a missing key, a null value or bad text returns
     * defaultValue. For example, "15" gives 15, and "abc" logs a warning and gives the default.
     */
    private int getIntExtra(Bundle extras, String name, int defaultValue) {
        int value = defaultValue;
        if (extras.containsKey(name)) {
            try {
                value = Integer.parseInt(extras.getString(name));
            } catch (Exception e) {
                CLog.w("PushMessageIntentService", name + " parse error " + e.getMessage());
            }
        }
        return value;
    }

    public abstract NotificationHelper createNotifier(Context context);

    public abstract String mapTargetView(String targetView);

    public PushMessageIntentService() {
        super("PushMessageIntentService");
    }

    private void logMessage(String message) {

    }

    /**
     * Runs on the main thread through RegisterRunnable; the tracker started here is stopped again
     * in unregister.
     */
    final void register() {
        BusProvider.getBus().register(this);
        this.tripTracker = new TripTracker(this);
        this.tripTracker.start();
    }

    @Subscribe
    public void onTripsChanged(TripListChange tripListChange) {
        this.unregister();
    }

    final void unregister() {
        CLog.i("PushMessageIntentService", "releasing wake lock");
        // Removing the pending timeout keeps the hold from being released a second time by the
        // delayed runnable.
        this.handler.removeCallbacks(this.releaseWakeLockRunnable);

        // Null means register has not run yet or unregister already ran, so the bus and the
        // tracker are left alone.
        if (this.tripTracker != null) {
            this.tripTracker.stop();
            BusProvider.getBus().unregister(this);
            this.tripTracker = null;
        }

        // Clearing the flag lets the next results push start a new hold.
        wakeLockHeld = false;
        PushReceiver.completeWakefulIntent(this.pendingIntent);
        this.pendingIntent = null;
    }

}
