package com.talvario.drivewell.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.BleTag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 47: the panic start request raises an alarm whose alerts, with the tag and locations, go to the server. */
@RunWith(RobolectricTestRunner.class)
public class PanicAlertTest {

    @Test
    public void panicStartSendsAnAlertAndLocationFollowUpsWhileTheAlarmLasts() throws Exception {
        BleTag tag = new BleTag("C0:FF:EE:00:00:2A").counts(3, 0);
        try (TagDriver phone = new TagDriver()) {
            tag.powerOn();
            phone.waitFor("the tag recorded", 15, () -> phone.tagDetector().getConnectedMac() != null
                    && !phone.posted("register_tag_connection").isEmpty());
            phone.fix(50.85, 4.35);
            Intent panic = new Intent(phone.app.getPackageName() + ".action.ACTION_START_PANIC");
            phone.app.sendBroadcast(panic);
            phone.waitFor("the panic alert", 15, () -> phone.posted("panic_button_alert").size() == 1);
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
            assertEquals(alert.get("phone_ts").getAsLong(), followUp.get("phone_ts").getAsLong());
        } finally {
            tag.powerOff();
        }
    }

    private static String panicText(TagDriver phone) {
        Notification n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19037);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
