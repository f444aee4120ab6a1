/*
 * Checks how trip logs are pulled from the tag. First a status read, then log reads from offset 0
 * in transfers of up to 1024 bytes, ending with an empty read at the tag's end. The first test
 * also covers a transfer with a bad CRC, which is read again, and a second trip stored while
 * connected, which the next pull reads from where the first stopped. The second test covers a
 * transfer cut by a lost link, which is read again on the next connection once the server lists it
 * as a missing chunk.
 */
package com.talvario.drivewell.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.BleTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Trip logs are pulled from the tag in CRC-checked transfers after connecting and while connected; a cut transfer is read again when the server asks. */
@RunWith(RobolectricTestRunner.class)
public class TagLogTransferTest {

    @Test
    public void tripLogsArePulledAfterConnectingAndWhileConnectedAndABadCrcIsReadAgain() throws Exception {
        BleTag tag = new BleTag("C0:FF:EE:00:00:1A").storeTrip(trip(1500)).badCrcOnNext(1);
        try (TagDriver phone = new TagDriver()) {
            tag.powerOn();
            // status block, then the log from the status' next byte in 1024-byte transfers; the
            // first transfer's CRC is wrong and it is read again; an empty transfer ends the pull
            phone.waitFor("the first pull", 20, () -> requests(tag).contains("log 1500"));
            // 1500 bytes take two full reads: 0–1023 (read twice because of the bad CRC) and
            // 1024–1499. The read at 1500 finds nothing and ends the pull.
            assertEquals(Arrays.asList("status 0", "log 0", "log 0", "log 1024", "log 1500"), requests(tag));

            // a second trip is recorded while connected: the next pull, a minute on, reads on from
            // where the first one ended
            tag.storeTrip(trip(700));
            phone.driveUntil("the pull while connected", 100, () -> requests(tag).contains("log 2200"));
            // Entries 5 and 6 follow the first five: the 700 new bytes from 1500, then an empty
            // read at 1500 + 700 = 2200.
            assertEquals(Arrays.asList("log 1500", "log 2200"), requests(tag).subList(5, 7));
            assertEquals(2200, tag.nextByteIndex());
        } finally {
            tag.powerOff();
        }
    }

    @Test
    public void aTransferCutByALostLinkIsReadAgainOnTheNextConnectionWhenTheServerAsksForIt() throws Exception {
        BleTag tag = new BleTag("C0:FF:EE:00:00:1B").storeTrip(trip(1500)).dropDuringNextTransfer();
        try (TagDriver phone = new TagDriver()) {
            tag.powerOn();
            phone.waitFor("the cut transfer", 20, () -> requests(tag).contains("log 0") && !tag.isConnected());
            phone.passTime(11);
            // The phone must have noticed the lost link before the server queues the chunk, so the
            // chunk is handed out on the following connection.
            assertNull(phone.tagDetector().getConnectedMac());
            // the server misses the start of the log and asks for it with the next connection
            phone.servers.appServer().requestLogChunk(tag.mac, 0, 1024);
            tag.comeBackInRange();
            // Index 1 holds the cut first read, so a later "log 0" means the requested piece was
            // read again.
            phone.driveUntil("the piece asked for", 100, () -> requests(tag).lastIndexOf("log 0") > 1);
            assertEquals(Arrays.asList("status 0", "log 0", "status 0", "log 1024", "log 1500"), requests(tag).subList(0, 5));
        } finally {
            tag.powerOff();
        }
    }

    /**
     * The fill depends on the size, so trips of different sizes differ from their first byte. For
     * example, `trip(1500)` starts with `(byte) 1500` = 220, held as −36.
     */
    private static byte[] trip(int size) {
        byte[] record = new byte[size];
        for (int i = 0; i < size; i++) {
            record[i] = (byte) (i * 7 + size);
        }
        return record;
    }

    /**
     * Each request's first element tells a status read (2) from a log read. The second element is
     * the offset the read starts at.
     */
    private static List<String> requests(BleTag tag) {
        List<String> out = new ArrayList<>();
        for (long[] r : tag.logRequests()) {
            out.add((r[0] == 2 ? "status " : "log ") + r[1]);
        }
        return out;
    }
}
