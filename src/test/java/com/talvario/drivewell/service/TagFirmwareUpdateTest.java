/*
 * Checks the firmware-update path end to end: the app server offers a newer image for the tag, and
 * the phone writes it to the tag over GATT. The tag refuses the first write, so the test then
 * takes the tag out of range and brings it back. It expects the next connection to write the same
 * image again and the tag to keep it. The `finally` block powers the tag off even when an
 * assertion or wait fails.
 */
package com.talvario.drivewell.service;

import android.util.Base64;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.zip.CRC32;

import stubs.device.BleTag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A newer firmware for the tag's app id, offered by the server, is written to the tag over GATT. */
@RunWith(RobolectricTestRunner.class)
public class TagFirmwareUpdateTest {

    @Test
    public void newerFirmwareIsWrittenToTheTagAndTriedAgainOnTheNextConnectionWhenTheTagRejectsIt() throws Exception {
        // The fixed seed 7 gives the same pseudo-random image on every run, so the byte-for-byte
        // check at the end is repeatable.
        byte[] image = new byte[12345];
        new Random(7).nextBytes(image);
        // The MAC is upper case here, but `putTag` lowercases the key with `Locale.ROOT`, so the
        // server still finds the lower-case entry below.
        BleTag tag = new BleTag("C0:FF:EE:00:00:3A").firmware(1, 4, 0, 0x3D3D).rejectNextImages(1);
        try (TagDriver phone = new TagDriver()) {
            // The offer is version 1.5 with the same app id the tag reports. As long as the
            // version the app sends with `register_tag_connection` differs from it, the server
            // answers with the image and CRC on every connection.
            phone.servers.appServer().putTag("c0:ff:ee:00:00:3a", offer(1, 5, 0x3D3D, image));
            tag.powerOn();
            // the first image fails the tag's own check
            phone.waitFor("the first update", 40, () -> tag.otaRefused() == 1);
            assertEquals(1, tag.otaAttempts());
            assertNull(tag.installedImage());

            // the tag drops out and comes back: the next connection writes the image again
            tag.goOutOfRange();
            phone.passTime(11);
            tag.comeBackInRange();
            phone.waitFor("the second update", 40, () -> tag.installedImage() != null);
            // Two attempts in total: the refused one and the one on reconnection. None of them
            // repeats inside one connection.
            assertEquals(2, tag.otaAttempts());
            assertArrayEquals(image, tag.installedImage());
        } finally {
            tag.powerOff();
        }
    }

    /**
     * Builds the tag entry the server hands back as its desired firmware: a version object, the
     * image in base64, and its CRC32 as four base64-encoded bytes.
     */
    private static JsonObject offer(int major, int minor, int appId, byte[] image) {
        JsonObject version = new JsonObject();
        version.addProperty("major", major);
        version.addProperty("minor", minor);
        version.addProperty("beta", 0);
        version.addProperty("app_id", appId);
        CRC32 crc = new CRC32();
        crc.update(image);
        // `getValue()` is an unsigned 32-bit value in a `long`. A CRC above 2^31 becomes a
        // negative `int`, but `putInt` still writes the same four bytes, least significant first.
        byte[] crcBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
        JsonObject info = new JsonObject();
        info.addProperty("make", "Volkswagen");
        info.add("desired_firmware_version", version);
        // `NO_WRAP` keeps the base64 text on one line. Under the Robolectric runner,
        // `android.util.Base64` has a working implementation instead of the plain Android stub.
        info.addProperty("desired_firmware_image", Base64.encodeToString(image, Base64.NO_WRAP));
        info.addProperty("desired_firmware_crc", Base64.encodeToString(crcBytes, Base64.NO_WRAP));
        return info;
    }
}
