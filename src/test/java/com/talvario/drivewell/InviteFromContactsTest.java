package com.talvario.drivewell;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteFromContactsTest {

    /** The host's address book: rows of the contacts data table, in display-name order. */
    public static final class AddressBook extends ContentProvider {
        static final Object[][] ROWS = {
                {"vnd.android.cursor.item/email_v2", 1, "Eve Janssens", "eve@example.org", 1, null, "eve"},
                {"vnd.android.cursor.item/phone_v2", 2, "Finn Peeters", "+32 470 00 00 01", 2, null, "finn"},
                {"vnd.android.cursor.item/email_v2", 3, "Gus Claes", "gus@example.org", 1, null, "gus"},
                {"vnd.android.cursor.item/phone_v2", 3, "Gus Claes", "+32 470 00 00 03", 2, null, "gus"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] all = {"mimetype", "contact_id", "display_name", "data1", "data2", "data7", "lookup"};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    out[i] = row[java.util.Arrays.asList(all).indexOf(projection[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * READ_CONTACTS is asked for first; the contacts then list, search narrows them, a phone
     * invite opens the SMS app with the server's text, the user picks between a contact's email and
     * phone (a typed email: InviteFriendsTest).
     */
    @Test
    public void contactsSearchAndSms() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            run.activity.showFragment("InviteFriendsFragment");
            Screen.run(1000);
            run.tap("contact_book_button");
            ShadowActivity.PermissionsRequest asked = shadowOf((Activity) run.activity).getLastRequestedPermission();
            assertNotNull(asked);
            assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            run.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("Eve Janssens"));
            assertNotNull(run.screen(), run.find("Gus Claes"));

            run.type("contactsSearchEditText", "finn");
            Screen.run(500);
            assertNull(run.screen(), run.find("Eve Janssens"));
            run.tap("Finn Peeters");
            assertNotNull(run.screen(), run.find("Finn Peeters (+32 470 00 00 01 (MOBILE))"));
            run.tap("Invite");
            Screen.run(1000);

            Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(run.screen(), sms);
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:+32 470 00 00 01", sms.getDataString());
            assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Invitation code"));
            assertNotNull(run.screen(), run.find("Finn Peeters has been invited."));
            run.tap("OK");

            // a contact with an email and a phone: the user picks the phone
            run.type("contactsSearchEditText", "gus");
            Screen.run(500);
            run.tap("Gus Claes");
            assertNotNull(run.screen(), run.find("Choose an email address or phone number"));
            run.tap("+32 470 00 00 03 (MOBILE)");
            run.tap("Invite");
            Screen.run(1000);
            sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(run.screen(), sms);
            assertEquals("smsto:+32 470 00 00 03", sms.getDataString());
            assertEquals(0, run.servers.outbox().mailsTo("gus@example.org").size());
        }
    }
}
