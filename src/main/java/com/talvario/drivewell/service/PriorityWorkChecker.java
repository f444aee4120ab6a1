package com.talvario.drivewell.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Panic button: a quick series of screen on/off toggles (panic_button_count_for_alarm toggles
 * within panic_button_millis_for_alarm), or an explicit start request, raises an alarm. The alarm
 * sends a panic alert with the best recent location, then tops up the location every tick
 * (message 9005) until the alarm period ends (message 9006). Alerts are sent by the
 * PriorityNetworkThread through sendPending.
 */
final class PriorityWorkChecker {
    static final String TAG = "PanicButtonManager";

    /** Period of the location top-up while an alarm is active. */
    static final long TICK_PERIOD_MS = 60000L;

    final Context context;
    final SyncedClock clock;
    final DriveWellNotificationManager notifier;
    final TagStatusManager tagStatusManager;
    final GpsLocationController gpsController;
    final Handler handler;
    final SharedPreferences prefs;

    boolean enabled;
    int countForAlarm;
    long millisForAlarm;
    long alarmPeriodMs;

    /** Times of the recent screen toggles, oldest first. */
    final Deque<Long> toggleTimes = new ArrayDeque<Long>();
    boolean alarmActive = false;
    long alarmStartMs = 0;
    long lastLocationTime = 0;
    boolean sentOk = false;

    /** Alerts waiting to be sent; shared with the PriorityNetworkThread, guarded by itself. */
    final List<PanicAlert> pendingAlerts = new ArrayList<PanicAlert>();

    PriorityWorkChecker(Context context, SyncedClock clock, DriveWellNotificationManager notifier,
                        TagStatusManager tagStatusManager, GpsLocationController gpsController, Handler handler,
                        SharedPreferences prefs) {
        this.context = context;
        this.clock = clock;
        this.notifier = notifier;
        this.tagStatusManager = tagStatusManager;
        this.gpsController = gpsController;
        this.handler = handler;
        this.prefs = prefs;
        loadSettings();
    }

    private void loadSettings() {
        enabled = prefs.getBoolean("panic_button_enabled", false);
        countForAlarm = DriveWellConfiguration.getIntPref(prefs, 5, "panic_button_count_for_alarm", "5");
        millisForAlarm = DriveWellConfiguration.getLongPref(prefs, 8000L, "panic_button_millis_for_alarm", "8000");
        alarmPeriodMs = DriveWellConfiguration.getLongPref(prefs, 300000L, "panic_button_alarm_period", "300000");
    }

    /**
     * The panic button setting (or another UI setting) changed: reread the settings; a disabled
     * button forgets the toggles seen so far.
     */
    final void onUiSettingChanged() {
        loadSettings();
        CLog.i(TAG, "settings enabled=" + enabled + " count=" + countForAlarm + " millis=" + millisForAlarm);
        if (!enabled) {
            toggleTimes.clear();
        }
    }

    final void onScreenToggle() {
        if (!enabled) {
            return;
        }
        long now = clock.now();
        toggleTimes.addLast(now);
        // Drops toggles older than the window; a toggle exactly millisForAlarm old is kept. With
        // count 5 and 8000 ms, toggles at 0, 2, 4, 6 and 7.9 s raise an alarm. If the fifth comes
        // at 8.1 s instead, the toggle at 0 s is dropped and four remain.
        while (!toggleTimes.isEmpty() && toggleTimes.getFirst() < now - millisForAlarm) {
            toggleTimes.removeFirst();
        }
        if (toggleTimes.size() >= countForAlarm) {
            // Cleared so the next alarm needs a full new series of toggles.
            toggleTimes.clear();
            CLog.i(TAG, "screen toggled " + countForAlarm + " times within " + millisForAlarm + " ms");
            onPanicStart(now);
        }
    }

    /**
     * Starts an alarm at the given time; ignored while one is active.
     */
    final void onPanicStart(long nowMs) {
        // A repeated trigger neither restarts the alarm period nor sends a second start alert.
        if (alarmActive) {
            CLog.i(TAG, "alarm already active");
            return;
        }
        alarmActive = true;
        alarmStartMs = nowMs;
        // Reset so the SEND_OK notification is shown once per alarm.
        sentOk = false;
        // Zero makes any fix found on a later tick count as newer when none was known at start.
        lastLocationTime = 0;

        PanicAlert alert = tagStatusManager.buildPanicAlert(nowMs);
        Location location = gpsController.getBestRecentLocation();
        if (location != null) {
            alert.addLocations(Collections.singletonList(location));
            lastLocationTime = location.getTime();
        }
        CLog.i(TAG, "alarm start " + alert);
        queueAlert(alert);
        notifier.sendWarningNotificationWithInt(ServiceNotificationType.PANIC_BUTTON, PanicAlert.START);

        // Old tick and end messages are removed before scheduling, so a leftover message from an
        // earlier alarm cannot end this one early or double the ticks.
        handler.removeMessages(9005);
        handler.removeMessages(9006);
        handler.sendEmptyMessageDelayed(9005, TICK_PERIOD_MS);
        handler.sendEmptyMessageDelayed(9006, alarmPeriodMs);
    }

    /**
     * While the alarm is active, sends a follow-up alert when a newer location is known.
     */
    final void onTick() {
        if (!alarmActive) {
            return;
        }
        Location location = gpsController.getBestRecentLocation();
        // Only a strictly newer fix is sent, so the same location never goes out twice.
        if (location != null && location.getTime() > lastLocationTime) {
            lastLocationTime = location.getTime();
            // Follow-ups carry the alarm start time, not the tick time.
            PanicAlert alert = tagStatusManager.buildPanicAlert(alarmStartMs);
            alert.addLocations(Collections.singletonList(location));
            CLog.i(TAG, "alarm location " + alert);
            queueAlert(alert);
        }
        // The tick reschedules itself. onTimeout removes the queued tick, and the alarmActive
        // check stops one already dispatched.
        handler.sendEmptyMessageDelayed(9005, TICK_PERIOD_MS);
    }

    /**
     * The alarm period is over.
     */
    final void onTimeout() {
        CLog.i(TAG, "alarm end");
        alarmActive = false;
        handler.removeMessages(9005);
    }

    private void queueAlert(PanicAlert alert) {
        synchronized (pendingAlerts) {
            pendingAlerts.add(alert);
        }
        // The broadcast starts the priority network thread, which drains the queue through
        // sendPending.
        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.START_PRIORITY_NETWORK_THREAD"));
        context.sendBroadcast(intent);
    }

    /**
     * Sends the waiting alerts, oldest first, dropping each one that was sent; stops at the first
     * failure. Returns true while alerts remain.
     */
    final boolean sendPending() {
        while (true) {
            PanicAlert alert;
            synchronized (pendingAlerts) {
                if (pendingAlerts.isEmpty()) {
                    return false;
                }
                // The head is peeked, not removed, so a failed alert stays first. The lock is not
                // held during the network call.
                alert = pendingAlerts.get(0);
            }
            NetworkResultStatus status = new PanicAlertTask(alert, context, clock, prefs).execute();
            if (status != NetworkResultStatus.SUCCESS) {
                CLog.w(TAG, "send failed status=" + status);
                // Stopping at the first failure keeps alerts in order. True tells the caller to
                // retry later.
                return true;
            }
            synchronized (pendingAlerts) {
                pendingAlerts.remove(alert);
            }
            // Notifies only the first success after an alarm starts.
            if (!sentOk) {
                sentOk = true;
                notifier.sendWarningNotificationWithInt(ServiceNotificationType.PANIC_BUTTON, PanicAlert.SEND_OK);
            }
        }
    }

    /**
     * Only the scheduled messages are cancelled. alarmActive and queued alerts are left as they
     * are.
     */
    final void stop() {
        handler.removeMessages(9005);
        handler.removeMessages(9006);
    }
}
