/*
 * Drives the contacts invite path from start to finish. The contacts button asks for
 * READ_CONTACTS, and the test grants it and passes the result back to the activity. The listed
 * contacts are then searched, and phone invites are checked through the SMS intent the app starts.
 * A contact with only a phone goes straight to a confirm screen, while a contact with both an
 * email and a phone first asks which one to use.
 */
package com.talvario.drivewell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import be.fleetanddrivercare.drivingapp.launcher.AddressBook;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteFromContactsTest {

    /**
     * READ_CONTACTS is asked for first; the contacts then list, search narrows them, a phone
     * invite opens the SMS app with the server's text, the user picks between a contact's email and
     * phone (a typed email: InviteFriendsTest).
     */
    @Test
    public void contactsSearchAndSms() throws Exception {
        // Three address-book entries: one with only an email, one with only a phone and one with
        // both; the later steps depend on this mix.
        AddressBook.register(JsonParser.parseString("[{name:'Eve Janssens',email:'eve@example.org'},{name:'Finn Peeters',phone:'+32 470 00 00 01'},"
                + "{name:'Gus Claes',email:'gus@example.org',phone:'+32 470 00 00 03'}]").getAsJsonArray());
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            run.activity.showFragment("InviteFriendsFragment");
            Screen.run(1000);
            run.tap("contact_book_button");
            // The last permission request is read from the activity's shadow, so the test can
            // check that READ_CONTACTS alone was asked for.
            ShadowActivity.PermissionsRequest asked = shadowOf((Activity) run.activity).getLastRequestedPermission();
            assertNotNull(asked);
            assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
            // The grant is recorded first, and then the result is delivered to the activity with
            // the request's own code, as the system would do after its dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            run.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("Eve Janssens"));
            assertNotNull(run.screen(), run.find("Gus Claes"));

            run.type("contactsSearchEditText", "finn");
            Screen.run(500);
            // The search text narrows the list, so the email-only entry drops out.
            assertNull(run.screen(), run.find("Eve Janssens"));
            run.tap("Finn Peeters");
            assertNotNull(run.screen(), run.find("Finn Peeters (+32 470 00 00 01 (MOBILE))"));
            run.tap("Invite");
            Screen.run(1000);

            // getNextStartedActivity returns the intent the app tried to start; no SMS app
            // actually opens in the test.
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
            // Choosing the phone means no mail is sent to that contact's email address.
            assertEquals(0, run.servers.outbox().mailsTo("gus@example.org").size());
        }
    }
}
