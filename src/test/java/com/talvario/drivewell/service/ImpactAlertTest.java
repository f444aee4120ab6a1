/*
 * Hands the engine's impact event straight to the EngineEventHandler of a TagDriver phone and
 * reads the impact_alert posts the fake server received. An impact before any tag is connected
 * posts nothing. With a tag connected and at least three recent fixes, one alert carries those
 * fixes, and a second impact close behind adds none. A follow-up with the newer fixes is refused
 * with 503 while the server is marked unavailable, and arrives once it is back.
 */
package com.talvario.drivewell.service;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.BleTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine's impact event, while a tag is connected, is sent to the server with the recent locations (sent again after a refusal). */
@RunWith(RobolectricTestRunner.class)
public class ImpactAlertTest {
    /**
     * planar_magnitude 3.5 is the value the alert must pass on.
     */
    private static final String IMPACT = "{\"tag_impact_id\": 7, \"tag_time_delta\": 12, \"planar_magnitude\": 3.5,"
            + " \"duration_ms\": 120, \"log_offset\": 2048}";

    @Test
    public void impactWhileConnectedIsSentWithRecentLocationsThenFollowedUp() throws Exception {
        BleTag tag = new BleTag("C0:FF:EE:00:00:4A").counts(2);
        try (TagDriver phone = new TagDriver()) {
            // the engine's impact event, as the engine hands it to the listener the app gives it
            EngineEventHandler engineEvents = new EngineEventHandler(phone.service());

            // no tag connected: the impact is dropped
            engineEvents.onImpactEvent(IMPACT);
            tag.powerOn();
            phone.waitFor("the tag recorded", 15, () -> phone.tagDetector().getConnectedMac() != null
                    && !phone.posted("register_tag_connection").isEmpty());
            // The impact sent before the connection left no alert.
            assertTrue(phone.posted("impact_alert").isEmpty());

            // Three fixes in recentTuples are the locations the alert is expected to carry.
            phone.driveUntil("a few fixes", 4, () -> phone.tagDetector().recentTuples.size() >= 3);
            engineEvents.onImpactEvent(IMPACT);
            engineEvents.onImpactEvent(IMPACT); // a second one in the same window is ignored
            phone.waitFor("the impact alert", 15, () -> phone.posted("impact_alert").size() == 1);
            JsonObject alert = phone.posted("impact_alert").get(0);
            // The MAC is sent lowercase, although the tag was created with an uppercase one.
            assertEquals("c0:ff:ee:00:00:4a", alert.get("tag_mac_address").getAsString());
            assertEquals(3.5, alert.get("planar_magnitude").getAsDouble(), 1e-6);
            assertEquals(3, alert.getAsJsonArray("locations").size());

            // the drive goes on: the locations since then follow the alert; refused while the
            // server is down, the follow-up is sent again once it is back
            phone.servers.appServer().setUnavailable("impact_alert", true);
            phone.driveUntil("a refused follow-up", 30, () -> phone.servers.answered("impact_alert", 503) > 0);
            // A refused post is not counted by posted, so only the first alert is there.
            assertEquals(1, phone.posted("impact_alert").size());
            phone.servers.appServer().setUnavailable("impact_alert", false);
            phone.driveUntil("the follow-up", 30, () -> phone.posted("impact_alert").size() >= 2);
            JsonObject followUp = phone.posted("impact_alert").get(1);
            assertEquals("c0:ff:ee:00:00:4a", followUp.get("tag_mac_address").getAsString());
            // the fixes since the alert, each sent once
            long lastSent = alert.getAsJsonArray("locations").get(2).getAsJsonObject().get("ts").getAsLong();
            assertTrue(followUp.getAsJsonArray("locations").size() > 0);
            assertTrue(followUp.getAsJsonArray("locations").get(0).getAsJsonObject().get("ts").getAsLong() > lastSent);
        } finally {
            tag.powerOff();
        }
    }
}
