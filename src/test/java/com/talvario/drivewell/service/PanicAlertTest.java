/*
 * Exercises the two alerts that reach the server outside a drive, using a TagDriver phone,
 * simulated tags and a fake server whose endpoints can be made to answer 503. A panic broadcast
 * while a tag is connected posts an alert. That alert waits out a refusal and updates the panic
 * notification, and a minute later a follow-up goes out with a newer fix. A tag listed as stolen
 * in a data file makes the running LocationTracker ask for a fix and post a stolen-vehicle alert.
 * That alert is retried after a refusal and not repeated while the tag stays in sight.
 */
package com.talvario.drivewell.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Phone;
import stubs.device.BleTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The panic start request and a stolen tag in sight send their alerts, with the tag and locations, to the server. */
@RunWith(RobolectricTestRunner.class)
public class PanicAlertTest {

    @Test
    public void panicStartSendsAnAlertAndLocationFollowUpsWhileTheAlarmLasts() throws Exception {
        // counts(3) leads to connection number 4 in the alert below.
        BleTag tag = new BleTag("C0:FF:EE:00:00:2A").counts(3);
        try (TagDriver phone = new TagDriver()) {
            tag.powerOn();
            phone.waitFor("the tag recorded", 15, () -> phone.tagDetector().getConnectedMac() != null
                    && !phone.posted("register_tag_connection").isEmpty());
            // This fix is the location the first alert must carry.
            phone.fix(50.85, 4.35);
            // the server is down at first: the alert waits and is sent again once it is back
            phone.servers.appServer().setUnavailable("panic_button_alert", true);
            Intent panic = new Intent(phone.app.getPackageName() + ".action.ACTION_START_PANIC");
            phone.app.sendBroadcast(panic);
            phone.waitFor("a refused alert", 15, () -> phone.servers.answered("panic_button_alert", 503) > 0);
            // While the alert waits, the panic notification shows the sending text.
            assertEquals("Emergency button pressed. Sending your location…", panicText(phone));
            phone.servers.appServer().setUnavailable("panic_button_alert", false);
            // The longer wait leaves room for the retry after the server comes back.
            phone.waitFor("the panic alert", 25, () -> phone.posted("panic_button_alert").size() == 1);
            JsonObject alert = phone.posted("panic_button_alert").get(0);
            assertEquals("c0:ff:ee:00:00:2a", alert.get("tag_mac_address").getAsString());
            assertEquals(4, alert.get("tag_connection_number").getAsInt());
            assertEquals(50.85, alert.getAsJsonArray("locations").get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
            phone.waitFor("the sent notification", 5, () -> "Your emergency message was sent.".equals(panicText(phone)));

            // pressed again while the alarm is on: nothing new; a minute on, the newer location follows
            phone.app.sendBroadcast(panic);
            phone.fix(50.86, 4.36);
            phone.passTime(61);
            phone.waitFor("the follow-up alert", 15, () -> phone.posted("panic_button_alert").size() == 2);
            JsonObject followUp = phone.posted("panic_button_alert").get(1);
            assertEquals(50.86, followUp.getAsJsonArray("locations").get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
            // The follow-up keeps the first alert's phone_ts, tying it to the same alarm.
            assertEquals(alert.get("phone_ts").getAsLong(), followUp.get("phone_ts").getAsLong());
        } finally {
            tag.powerOff();
        }
    }

    @Test
    public void stolenTagSeenIsReportedWithAFixAndSentAgainAfterARefusal() throws Exception {
        Phone devices = null;
        try (TagDriver phone = new TagDriver()) {
            // the sample config turns stolen-vehicle recovery on (svr_enabled): the config fetched at the start starts the scan
            LocationTracker svr = phone.service().driveMonitor.locationTracker;
            // The scan is started by the config fetched at start, so the test waits for it rather
            // than starting it.
            phone.waitFor("the stolen-vehicle scan", 30, () -> svr.running);

            // a tag that a data file marks stolen comes in range, as the launcher's phone gives it: a GPS fix is asked for and sent with the alert
            phone.servers.appServer().setUnavailable("stolen_vehicle_alert", true);
            java.nio.file.Path data = java.nio.file.Files.createTempFile("stolen-tag", ".json");
            java.nio.file.Files.write(data, "{\"tags\": {\"C0:FF:EE:00:00:5A\": {\"in_range\": true, \"stolen\": true}}}".getBytes());
            devices = new Phone(phone.servers, data.toString());
            // locatingAlert is set once the stolen tag is seen, before its fix arrives.
            phone.waitFor("the stolen tag seen", 10, () -> svr.locatingAlert != null);
            android.location.LocationManager gps = (android.location.LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
            // The tracker itself is registered as a location listener to get that fix.
            phone.waitFor("the fix asked for", 10, () -> shadowOf(gps).getLocationUpdateListeners().contains(svr));
            phone.fix(50.85, 4.35);
            phone.waitFor("a refused alert", 15, () -> phone.servers.answered("stolen_vehicle_alert", 503) > 0);
            phone.servers.appServer().setUnavailable("stolen_vehicle_alert", false);
            phone.waitFor("the stolen-vehicle alert", 25, () -> !phone.posted("stolen_vehicle_alert").isEmpty());
            // Stolen-vehicle posts carry an alerts array, and the MAC stays uppercase as in the
            // data file.
            JsonObject alert = phone.posted("stolen_vehicle_alert").get(0).getAsJsonArray("alerts").get(0).getAsJsonObject();
            assertEquals("C0:FF:EE:00:00:5A", alert.get("tag_mac_address").getAsString());
            assertEquals(50.85, alert.getAsJsonArray("locations").get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-4);
            // still in sight: not reported again within the suppress period
            phone.passTime(2);
            // After the alert is sent, locatingAlert is cleared, and the tag still in range adds
            // no second post.
            assertNull(svr.locatingAlert);
            assertEquals(1, phone.posted("stolen_vehicle_alert").size());
        } finally {
            // The Phone exists only once the data file is written, so it is closed only when
            // created; the try closes the TagDriver.
            if (devices != null) devices.close();
        }
    }

    private static String panicText(TagDriver phone) {
        Notification n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19037);
        // 19037 is the panic notification; returns null when it is not posted.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
