/*
 * Follows simulated BLE tags through a TagDriver phone and checks the drives the tag detector
 * starts and stops, the tag summaries the binder gives, and the server posts. A first tag
 * connects, is registered, gets its clock set from a fix and takes the last fix as its location.
 * When it is lost, a second tag takes over the drive; when that one is lost too, the drive ends
 * and the tag's location is posted. An inactive tag is connected to only after a TAG_ACTIVATE
 * broadcast opens its window.
 */
package com.talvario.drivewell.service;

import android.content.Intent;
import android.location.Location;

import com.talvario.drivewell.api.TagSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.device.BleTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tag detector finds a tag, connects, starts a TAG drive, and ends it when the tag is gone. */
@RunWith(RobolectricTestRunner.class)
public class TagConnectionTest {

    @Test
    public void tagDrivesStartOnConnectionAndEndWhenTheTagIsLost() throws Exception {
        // counts(5) shows up as tagConnectionCount 6 below, and firmware minor 4 as
        // firmwareVersion.minor.
        BleTag first = new BleTag("C0:FF:EE:00:00:0A").firmware(1, 4, 0, 0x3D3D).hardware(2, 1).battery(77).counts(5);
        BleTag second = new BleTag("C0:FF:EE:00:00:0B").firmware(1, 3, 0, 0x3D3D).battery(60).counts(9);
        BleTag inactive = new BleTag("C0:FF:EE:00:00:0C").active(false);
        try (TagDriver phone = new TagDriver()) {
            first.powerOn();
            phone.waitFor("a drive with the first tag", 15, () -> phone.startStops().contains("start c0:ff:ee:00:00:0a"));
            String deviceId = phone.service().prefs.getString("device_id", "");
            assertEquals(deviceId.substring(0, 32), first.deviceId()); // the first 16 bytes of the id
            phone.waitFor("the tag recorded", 10, () -> phone.tagDetector().getConnectedMac() != null
                    && !phone.posted("register_tag_connection").isEmpty());
            // The battery is read exactly once during the connection.
            assertEquals(1, first.batteryReads());
            TagSummary summary = phone.binder().getTagSummaryList().get(0);
            assertEquals("c0:ff:ee:00:00:0a", summary.mac);
            assertTrue(summary.isConnected);
            assertEquals(4, summary.firmwareVersion.minor);
            assertEquals(6, summary.tagConnectionCount);
            assertEquals("c0:ff:ee:00:00:0a", phone.posted("register_tag_connection").get(0).get("tag_mac_address").getAsString());

            // the tag's clock is set from a GPS fix of the drive
            phone.driveUntil("the tag's clock", 30, () -> first.clockSeconds() >= 0);
            // The tag's clock, in seconds, must be within 2 s of now.
            assertEquals(System.currentTimeMillis() / 1000.0, first.clockSeconds(), 2.0);

            // while connected, the tag's location is the last GPS fix
            Location last = phone.fix(50.86, 4.36);
            // Waits until the summary's epoch equals this fix's time, which shows it holds the
            // newest fix.
            phone.waitFor("the tag's location", 5, () -> phone.binder().getTagSummaryList().get(0).epoch == last.getTime());
            TagSummary located = phone.binder().getTagSummaryList().get(0);
            assertEquals("c0:ff:ee:00:00:0a", located.mac);
            assertEquals(50.86, located.lat, 1e-9);
            assertEquals(4.36, located.lon, 1e-9);

            // the first tag is lost; the second one is seen before the drive's reconnect time is up
            first.goOutOfRange();
            // Eleven seconds out of range are enough for the detector to drop the connection.
            phone.passTime(11);
            assertEquals(null, phone.tagDetector().getConnectedMac());
            second.powerOn();
            phone.waitFor("a drive with the second tag", 15, () -> phone.startStops().contains("start c0:ff:ee:00:00:0b"));
            // The first drive stops with its MAC before the second tag's drive starts.
            assertEquals(Arrays.asList("start c0:ff:ee:00:00:0a", "stop c0:ff:ee:00:00:0a", "start c0:ff:ee:00:00:0b"),
                    phone.startStops());

            // the second tag is lost too: after the reconnect time the drive ends and where the tag was is posted
            phone.waitFor("the second tag recorded", 10, () -> macs(phone.binder().getTagSummaryList()).contains("c0:ff:ee:00:00:0b"));
            second.goOutOfRange();
            phone.passTime(11);
            // After the 11 s drop, another 61 s passes the reconnect time so the drive ends, and
            // that stop carries no MAC.
            phone.passTime(61);
            phone.waitFor("the drive's end", 10, () -> phone.startStops().size() == 4);
            assertEquals("stop null", phone.startStops().get(3));
            phone.waitFor("the tag location", 20, () -> !phone.posted("post_tag_location").isEmpty());
            assertEquals("c0:ff:ee:00:00:0b", phone.posted("post_tag_location").get(0).get("tag_mac_address").getAsString());

            // an inactive tag is only connected to in the activation window the app opens for it
            inactive.powerOn();
            phone.waitFor("the inactive tag seen", 10, () -> macs(phone.binder().getTagSummaryList()).contains("c0:ff:ee:00:00:0c"));
            // The inactive tag is seen and listed but never connected to.
            assertEquals(0, inactive.connections());
            phone.app.sendBroadcast(new Intent(phone.app.getPackageName() + ".action.TAG_ACTIVATE")
                    .putExtra("extra.TAG_ACTIVATE_MAC", "c0:ff:ee:00:00:0c"));
            phone.waitFor("the activation command", 15, () -> inactive.activations() == 1);
            assertTrue(inactive.isActive());
        } finally {
            first.powerOff();
            second.powerOff();
            inactive.powerOff();
        }
    }

    /**
     * Joins the MACs with spaces and splits them again, so a null mac becomes "null" and an empty
     * list gives one empty string.
     */
    private static List<String> macs(List<TagSummary> tags) {
        StringBuilder s = new StringBuilder();
        for (TagSummary t : tags) {
            s.append(t.mac).append(' ');
        }
        return Arrays.asList(s.toString().split(" "));
    }
}
