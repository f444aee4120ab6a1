/*
 * Exercises a tag user's vehicle screens against the app server and BleTag devices in range.
 * tagUser signs in an account flagged as a tag user, with Bluetooth enabled and the scan
 * permissions granted. The helpers seed vehicles and tags on the server, power tags on until the
 * service reports them connected, and find list rows by their visible text. Each test drives the
 * UI through tap and type on one AppRun, closed by try-with-resources. Each test also powers its
 * tags off in finally, so the next test starts with nothing in range.
 */
package com.talvario.drivewell;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvario.drivewell.api.CmtBoundServiceIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Phone;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.device.BleTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tag user's vehicles, vehicle tags, enable-tag wizard and tag diagnostics screens, with the tag stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    /**
     * The three MACs differ only in their last byte. Each test decides per MAC whether the server
     * knows the tag and which account's vehicle holds it.
     */
    static final String KNOWN = "d4:ca:6e:00:00:01"; // a tag of the sample data
    static final String OTHERS = "d4:ca:6e:00:00:02";
    static final String UNKNOWN = "d4:ca:6e:00:00:03";

    /** A tag user (Bluetooth on, scanning allowed) signed in through the app's own login. */
    static AppRun tagUser() throws Exception {
        // The adapter is enabled and both Bluetooth runtime permissions are granted before
        // sign-in, so scanning is available as soon as the app starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        JsonObject account = new JsonObject();
        account.addProperty("first_name", "Tom");
        // tag_user true is the account flag under which the wizard test expects the dashboard to
        // send the user into the enable-tag wizard.
        account.addProperty("tag_user", true);
        account.addProperty("customer_mode", "CLIENT_USER");
        return AppRun.signedIn("tag.driver@example.org", account);
    }

    /** The tags come in range one after another, each connected to by the app's tag detector, then gone. */
    static void connectInTurn(BleTag... tags) {
        // Binds to the DriveWellService running in the host so the loop below can read its tag
        // summary list through CmtBoundServiceIF.
        CmtBoundServiceIF service = (CmtBoundServiceIF) Host.service(DriveWellService.class.getName()).get()
                .onBind(new android.content.Intent(RuntimeEnvironment.getApplication(), DriveWellService.class));
        for (BleTag tag : tags) {
            tag.powerOn();
            // Polls the summary text for the lower-cased MAC followed by ", isConnected=true",
            // every 200 ms for at most 150 rounds. A tag that never connects therefore fails after
            // about 30 seconds of scheduled time instead of looping forever.
            for (int i = 0; !service.getTagSummaryList().toString().contains(tag.mac.toLowerCase() + ", isConnected=true"); i++) {
                assertTrue("connected to " + tag.mac, i < 150);
                Screen.run(200);
            }
            // Keeps the tag connected for a second, then takes it out of range. The three-second
            // wait lets the disconnect settle before the next tag powers on, so only one tag is
            // ever connected at a time.
            Screen.run(1000);
            tag.goOutOfRange();
            Screen.run(3000);
        }
    }

    /** A vehicle of the tag user's account, as another phone of that account links it (add_vehicle there). */
    static void vehicle(AppRun run, String mac, String nickname, String registration) {
        JsonObject v = new JsonObject();
        v.addProperty("tag_mac_address", mac);
        v.addProperty("nickname", nickname);
        v.addProperty("registration", registration);
        // Stores the vehicle under the user id the server gives the tag user's email, keyed by tag
        // MAC, which is how registration and the tests read it back.
        run.servers.appServer().putVehicle(run.servers.appServer().userIdForEmail("tag.driver@example.org"), v);
    }

    static String registration(AppRun run, String mac) {
        // Returns the registration as the server stores it, in its pipe-separated form such as
        // "1|ABC|23|4", not as the list displays it.
        return run.servers.appServer().vehicles(run.servers.appServer().userIdForEmail("tag.driver@example.org")).get(mac).get("registration").getAsString();
    }

    /** The list row holding the view with this text. */
    static View row(AppRun run, String text) {
        View v = run.find(text);
        // On failure the message prints the whole screen, so a missing text shows what was there
        // instead.
        assertNotNull("on the screen: " + text + "\n" + run.screen(), v);
        // Climbs parent views until it reaches the direct child of a ListView, which is the row.
        // The text must therefore sit inside a ListView row.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    static String dialogTitle(AppRun run) {
        // Finds the dialog title view by its id name alertTitle. A null result means no dialog
        // title is showing, and the network-error loop waits on exactly that.
        View title = run.find("alertTitle");
        return title == null ? null : String.valueOf(((TextView) title).getText());
    }

    @Test
    public void vehiclesListTheirTagsAndEditTheRegistration() throws Exception {
        try (AppRun run = tagUser()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("make", "Ford");
            run.servers.appServer().putTag(OTHERS, tag);
            // Registrations are stored as four fields joined by '|'. The list shows them joined
            // with nothing, so "1|ABC|23|4" appears as "1ABC234".
            vehicle(run, KNOWN, "Golf", "1|ABC|23|4");
            vehicle(run, OTHERS, "Van", "2|XYZ|99|9");

            run.activity.showFragment(VehiclesFragment.TAG);
            Screen.run(2000);
            View golf = row(run, "Tag ID: " + KNOWN);
            assertEquals("Golf", text(golf, R.id.vehicleNickname));
            assertEquals("1ABC234", text(golf, R.id.vehicleRegistration));
            assertEquals("Van", text(row(run, "Tag ID: " + OTHERS), R.id.vehicleNickname));

            // the registration dialog comes filled in; an empty field sends nothing
            run.tap("1ABC234");
            assertEquals("1", String.valueOf(((TextView) run.find("enableTagRegistrationField1")).getText()));
            assertEquals("4", String.valueOf(((TextView) run.find("enableTagRegistrationField4")).getText()));
            // Clearing field 3 and confirming must leave the server value unchanged.
            run.type("enableTagRegistrationField3", "");
            run.tap("OK");
            assertEquals("1|ABC|23|4", registration(run, KNOWN));
            run.tap("1ABC234");
            // The spaces around " 77 " are dropped: the server gets "1|ABC|77|4" and the row shows
            // "1ABC774".
            run.type("enableTagRegistrationField3", " 77 ");
            run.tap("OK");
            assertEquals("1|ABC|77|4", registration(run, KNOWN));
            assertEquals("1ABC774", text(row(run, "Tag ID: " + KNOWN), R.id.vehicleRegistration));

            // "add new tag" opens the enable-tag wizard
            run.tap("vehiclesAddNewTag");
            assertNotNull(run.screen(), run.find("enableTagContinue"));

            // the server out of reach: the network-error dialog
            run.servers.close();
            run.activity.showFragment(VehiclesFragment.TAG);
            for (int i = 0; i < 40 && dialogTitle(run) == null; i++) {
                Screen.run(1000);
            }
            assertEquals(run.screen(), "No connection", dialogTitle(run));
        }
    }

    @Test
    public void vehicleTagsAreLinkedByNickname() throws Exception {
        // KNOWN connects and stays unlinked, OTHERS is linked to another account's vehicle, and
        // UNKNOWN is only powered on.
        BleTag known = new BleTag(KNOWN);
        BleTag others = new BleTag(OTHERS);
        BleTag unknown = new BleTag(UNKNOWN).active(false); // seen, never connected: the server has never heard of it
        try (AppRun run = tagUser()) {
            run.servers.appServer().putTag(OTHERS, new JsonObject());
            JsonObject v = new JsonObject();
            v.addProperty("tag_mac_address", OTHERS);
            // The vehicle holding OTHERS belongs to a different account's user id, so linking
            // OTHERS from this account must fail.
            run.servers.appServer().putVehicle(run.servers.appServer().userIdForEmail("ann@example.org"), v);

            run.activity.showFragment(VehicleTagsFragment.TAG);
            Screen.run(1000);
            // KNOWN and OTHERS are connected one after the other so the service records them.
            // UNKNOWN is inactive and only powered on, yet it must still be listed after Refresh.
            connectInTurn(known, others);
            unknown.powerOn();
            Screen.run(5000);
            run.tap("Refresh");
            View row = row(run, "Tag ID: " + KNOWN);
            assertEquals("No vehicle linked", text(row, R.id.tagVehicle));
            assertEquals("Link", text(row, R.id.tagVehicleLinkButton));
            assertNotNull(run.screen(), run.find("Tag ID: " + OTHERS));
            assertNotNull(run.screen(), run.find("Tag ID: " + UNKNOWN));

            // an empty nickname sends nothing
            run.tap("Tag ID: " + KNOWN);
            run.type("tagLinkDialogEditText", "");
            run.tap("OK");
            // After the empty nickname, the server has no vehicle for KNOWN on this account.
            assertNull(run.servers.appServer().vehicles(run.servers.appServer().userIdForEmail("tag.driver@example.org")).get(KNOWN));

            run.tap("Tag ID: " + KNOWN);
            run.type("tagLinkDialogEditText", "Golf");
            run.tap("OK");
            assertEquals(run.screen(), "Tag linked", dialogTitle(run));
            run.tap("OK");
            // The server's vehicle for KNOWN now carries the typed nickname, and the row switches
            // its button from "Link" to "Rename".
            assertEquals("Golf", run.servers.appServer().vehicles(run.servers.appServer().userIdForEmail("tag.driver@example.org")).get(KNOWN).get("nickname").getAsString());
            row = row(run, "Tag ID: " + KNOWN);
            assertEquals("Golf", text(row, R.id.tagVehicle));
            assertEquals("Rename", text(row, R.id.tagVehicleLinkButton));

            // a tag another account has linked, and a tag the server does not know: the server's reason
            String[][] failures = {{OTHERS, "This tag is already activated."}, {UNKNOWN, "This tag is not known."}};
            for (String[] failure : failures) {
                run.tap("Tag ID: " + failure[0]);
                run.type("tagLinkDialogEditText", "Van");
                run.tap("OK");
                assertEquals(run.screen(), "Linking failed", dialogTitle(run));
                assertNotNull(run.screen(), run.find(failure[1]));
                run.tap("OK");
            }

            // Bluetooth off: the banner, on resume
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            run.controller.pause().resume();
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("vehicleTagsBluetoothWarningTextView"));
        } finally {
            // Powering off in finally runs even when an assertion fails, so no tag stays in range
            // for a later test.
            known.powerOff();
            others.powerOff();
            unknown.powerOff();
        }
    }

    /** A new tag user is led through the enable-tag wizard, the drawer locked, and links a tag the wizard's scan finds. */
    @Test
    public void enableTagWizardLinksAScannedTag() throws Exception {
        BleTag known = new BleTag(KNOWN);
        BleTag others = new BleTag(OTHERS);
        try (AppRun run = tagUser()) {
            run.servers.appServer().putTag(OTHERS, new JsonObject());
            JsonObject v = new JsonObject();
            v.addProperty("tag_mac_address", OTHERS);
            run.servers.appServer().putVehicle(run.servers.appServer().userIdForEmail("ann@example.org"), v);
            android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) run.activity.findViewById(R.id.drawer_layout);

            // the dashboard sends the tag user into the wizard (under the one-time intro, if that came
            // in time): it may be skipped, the drawer is locked
            Screen.run(2000);
            // Dismisses the one-time intro with OK if it is showing. The wizard's skip control
            // must be underneath it.
            DashboardTest.answer("Welcome! Your trips are recorded on their own; their scores appear here.", "OK");
            assertNotNull(run.screen(), run.find("enableTagSkip"));
            // The start drawer is locked closed while the wizard is shown.
            assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START));
            // it goes on only online
            Phone.network(run.activity.getApplication(), "off");
            run.tap("enableTagContinue");
            assertEquals(run.screen(), "No connection", dialogTitle(run));
            run.tap("OK");
            Phone.network(run.activity.getApplication(), "mobile");
            run.tap("enableTagContinue");

            // a nickname needs two characters
            run.type("enableTagNickname", " G ");
            // " G " leaves a single character once the spaces are dropped, so the nickname button
            // stays disabled.
            assertFalse(run.find("enableTagNicknameButton").isEnabled());
            nameAndRegister(run);

            // the scan lists each tag in range with its link state from the server
            known.powerOn();
            others.powerOn();
            // Waits up to 30 one-second steps until both rows appear: KNOWN marked "not linked"
            // and OTHERS marked "linked", as the server reports them.
            for (int i = 0; run.find("Tag ID: " + KNOWN + " - not linked") == null || run.find("Tag ID: " + OTHERS + " - linked") == null; i++) {
                assertTrue(run.screen(), i < 30);
                Screen.run(1000);
            }
            assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START));

            // another account's tag cannot be linked; an unlinked one is
            run.tap("Tag ID: " + OTHERS + " - linked");
            assertEquals(run.screen(), "Linking failed", dialogTitle(run));
            run.tap("OK");
            run.tap("Tag ID: " + KNOWN + " - not linked");
            assertEquals(run.screen(), "Tag linked", dialogTitle(run));
            run.tap("Continue");
            // The linked vehicle carries the wizard's nickname and the registration "1|2|3|4"
            // entered by nameAndRegister.
            JsonObject linked = run.servers.appServer().vehicles(run.servers.appServer().userIdForEmail("tag.driver@example.org")).get(KNOWN);
            assertEquals("Golf", linked.get("nickname").getAsString());
            assertEquals("1|2|3|4", linked.get("registration").getAsString());

            // the install screen, then the dashboard (which stays, the tag linked) with the drawer free
            run.tap("enableTagContinue");
            Screen.run(3000);
            DashboardTest.answer("Welcome! Your trips are recorded on their own; their scores appear here.", "OK");
            assertTrue(run.screen(), DashboardTest.shows(run, "DashboardFragment"));
            assertNull(run.screen(), run.find("dashLinkingRequiredTextView"));
            assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START));
        } finally {
            known.powerOff();
            others.powerOff();
        }
    }

    /** The wizard's nickname "Golf" and registration "1|2|3|4", then on to the scan. */
    private static void nameAndRegister(AppRun run) {
        run.type("enableTagNickname", "Golf");
        run.tap("enableTagNicknameButton");
        // Field i gets the digit i, so the stored registration becomes "1|2|3|4".
        for (int i = 1; i <= 4; i++) {
            run.type("enableTagRegistrationField" + i, String.valueOf(i));
        }
        run.tap("enableTagRegistrationButton");
        run.tap("enableTagContinue");
    }

    /** On a phone without Bluetooth the enable-tag wizard's scan screen opens and is left without a crash. */
    @Test
    public void enableTagScanWithoutBluetooth() throws Exception {
        try (AppRun run = tagUser()) {
            // Bluetooth is marked unsupported after sign-in. The scan screen must still show its
            // list, and Back must leave it within 1.5 seconds.
            org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            Screen.run(2000);
            DashboardTest.answer("Welcome! Your trips are recorded on their own; their scores appear here.", "OK");
            run.tap("enableTagContinue");
            nameAndRegister(run);
            assertNotNull(run.screen(), run.find("enableTagsList"));
            Screen.back(run.activity);
            Screen.run(1500);
            assertNull(run.screen(), run.find("enableTagsList"));
        }
    }

    @Test
    public void tagDiagnosticsListTheTagsSeen() throws Exception {
        // The first tag's hardware 2,1 and firmware 1,4,2 are expected as "v 2.1 : 1.4b2". Its
        // counts of 5 are expected as "6" connections, one more once connectInTurn has connected,
        // and its one storeTrip call as "1" trip. The second tag's firmware 1,2,0 is expected as
        // "1.2" with no "b" part, its counts of 9 as "10", and its two storeTrip calls as "2".
        BleTag first = new BleTag(KNOWN).hardware(2, 1).firmware(1, 4, 2, 0x3D3D).counts(5).storeTrip(new byte[64]);
        BleTag second = new BleTag(OTHERS).hardware(3, 0).firmware(1, 2, 0, 0x3D3D).counts(9).storeTrip(new byte[64]).storeTrip(new byte[64]);
        try (AppRun run = tagUser()) {
            // Taken before any connection, as the lower bound for both rows' times.
            long before = System.currentTimeMillis();
            connectInTurn(first, second);
            run.activity.showFragment(TagDiagnosticsFragment.TAG);
            Screen.run(2000);
            View row = row(run, KNOWN);
            assertEquals("v 2.1 : 1.4b2", text(row, R.id.tagVersion));
            assertEquals("6", text(row, R.id.tagConnections));
            assertEquals("1", text(row, R.id.tagTrips));
            assertEquals("100", text(row, R.id.tagBattery));
            // Parses the row's time with the default locale's SHORT date-time format, the format
            // the row is expected to use. SHORT drops seconds, so the times compared below are
            // only accurate to the minute.
            long known = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).parse(text(row, R.id.tagTime)).getTime();
            row = row(run, OTHERS);
            assertEquals("v 3.0 : 1.2", text(row, R.id.tagVersion));
            assertEquals("10", text(row, R.id.tagConnections));
            assertEquals("2", text(row, R.id.tagTrips));
            assertEquals("100", text(row, R.id.tagBattery));
            long others = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).parse(text(row, R.id.tagTime)).getTime();
            // each row's last connection: when the tag was connected in turn (by the app's clock, which runs on the host's time)
            assertTrue(before + " " + known + " " + others, Math.abs(known - before) < 900000L && known <= others && others - known < 900000L);
        } finally {
            first.powerOff();
            second.powerOff();
        }
    }
}
