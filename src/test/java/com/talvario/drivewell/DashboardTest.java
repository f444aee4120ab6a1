/*
 * Covers the dashboard for signed-in accounts whose drives, results, summary, badges, friends and
 * vehicles are seeded on the AppServerStandIn. The static helpers are shared with other tests.
 * drive, result and account build lenient JSON for the server, and twoDrives and places seed
 * drives and geocoder answers whose coordinates match. until polls simulated time and fails with
 * the screen and the dialog states. shows compares the fragment in IdIds.container by its tag, and
 * opens goes to a screen from a quadrant and back again, which also makes the dashboard refresh.
 * Dialogs may appear at any poll, so the tests answer or close them inside their polling
 * conditions.
 */
package com.talvario.drivewell;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.ui.abstractdrawerapp.IdIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import be.fleetanddrivercare.drivingapp.launcher.HostGeocoder;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of a signed-in user whose trips, results and summary the server holds. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * One hour in milliseconds; drive and account express their times in it.
     */
    static final long HOUR = 3600_000L;

    /** A completed drive as the server lists it, ending hoursAgo before now. */
    static JsonObject drive(String id, long hoursAgo, double stars) {
        // The drive ends hoursAgo hours before now and starts half an hour before that. For
        // hoursAgo 1, the start is 1.5 hours ago.
        long end = System.currentTimeMillis() - hoursAgo * HOUR;
        // JsonParser accepts the unquoted keys and single quotes. The start and end coordinates
        // match those in places(), so the geocoder can name both ends. The category ratings (accel
        // 4.5, brake 3.9, turn 4.4, speeding 4.0, phone 5.0) are the same for every drive built
        // here.
        return JsonParser.parseString("{drive_id:'" + id + "',trip_state:'COMPLETE',hide:false,"
                + "start:{ts:" + (end - HOUR / 2) + ",lat:50.8466,lon:4.3528},end:{ts:" + end + ",lat:50.8798,lon:4.7005},"
                + "distance_mapmatched_km:28.4,utc_offset:'Europe/Brussels',star_rating:" + stars + ",star_rating_accel:4.5,"
                + "star_rating_brake:3.9,star_rating_turn:4.4,star_rating_speeding:4.0,star_rating_phone_motion:5.0,"
                + "night:false,primary_driver:true,tag_only:false,classification_label:'DRIVER',score:84.0,stop_reason:'AUTOMATIC'}")
                .getAsJsonObject();
    }

    /** A result file: a normal, a speeding and an estimated (prepended) stretch, and a hard brake. */
    static JsonObject result() {
        // The waypoints are normal, speeding (a maximum of 138 against a limit of 120) and
        // prepended, followed by one minor event, all between the same two places as drive.
        return JsonParser.parseString("{waypoints:["
                + "{lat:50.8466,lon:4.3528,ts:1765180800000,avg_moving_speed_kmh:32,max_speed_kmh:48,speed_limit_kmh:50,phone_motion:0,display_code:[0,0],prepended:false},"
                + "{lat:50.863,lon:4.52,ts:1765181700000,avg_moving_speed_kmh:95,max_speed_kmh:138,speed_limit_kmh:120,phone_motion:0,display_code:[1,0],prepended:false},"
                + "{lat:50.87,lon:4.6,ts:1765182000000,avg_moving_speed_kmh:90,max_speed_kmh:100,speed_limit_kmh:120,phone_motion:0,display_code:[-1,0],prepended:true},"
                + "{lat:50.8798,lon:4.7005,ts:1765182600000,avg_moving_speed_kmh:41,max_speed_kmh:55,speed_limit_kmh:50,phone_motion:0,display_code:[0,0],prepended:false}],"
                + "events:[{event_type:2,ts:1765181000000,lat:50.852,lon:4.41,value:0.38,severe:false,minor:true,speed_kmh:52}]}").getAsJsonObject();
    }

    /** A trial account of the province Antwerpen registered daysAgo days ago. */
    static JsonObject account(int daysAgo) {
        JsonObject a = new JsonObject();
        a.addProperty("first_name", "Dan");
        a.addProperty("province", "Antwerpen");
        // The registration date is in epoch milliseconds, daysAgo whole days before now.
        a.addProperty("registration_date", System.currentTimeMillis() - daysAgo * 24 * HOUR);
        return a;
    }

    /** Two drives with their results on the server. */
    static void twoDrives(AppServerStandIn server, String uid) {
        // drive-a ends 30 hours ago with 3.1 stars; drive-b ends 1 hour ago with 4.6 stars, so
        // drive-b is the last trip.
        server.putDrive(uid, drive("drive-a", 30, 3.1));
        server.putDrive(uid, drive("drive-b", 1, 4.6));
        // putDriveResult throws IOException, which is wrapped as unchecked so this helper can run
        // inside the sign-in lambdas.
        try {
            server.putDriveResult(uid, "drive-a", result());
            server.putDriveResult(uid, "drive-b", result());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The places the host's geocoder knows: the drives' start and end. */
    static void places() {
        // The start geocodes to "Brussels" and the end to "Vlaams-Brabant", which the last-trip
        // title joins as "Brussels To Vlaams-Brabant".
        HostGeocoder.place(50.8466, 4.3528, "Brussel", "Brussels", "BE");
        HostGeocoder.place(50.8798, 4.7005, "Leuven", "Vlaams-Brabant", "BE");
    }

    /** Taps a button of the shown dialog that holds the text (several may be open at once). */
    static boolean answer(String text, String button) {
        // getShownDialogs also lists dialogs that were closed, so only a showing one that holds
        // the text is answered.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            View root = d.getWindow().getDecorView();
            if (d.isShowing() && Screen.find(root, text) != null) {
                Screen.find(root, button).performClick();
                Screen.run(1000);
                return true;
            }
        }
        // False when no open dialog holds the text, so a caller inside until can simply try again
        // on the next poll.
        return false;
    }

    static void until(AppRun run, String what, BooleanSupplier done) {
        // Stops as soon as done holds, or after 60 steps of 500 ms, which is 30 s of simulated
        // time.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Screen.run(500);
        }
        // On failure the message carries the screen dump and every dialog's class and whether it
        // is still showing.
        StringBuilder dialogs = new StringBuilder();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            dialogs.append(d.getClass().getSimpleName()).append(d.isShowing() ? " showing\n" : " closed\n");
        }
        assertTrue(what + "\n" + run.screen() + dialogs, done.getAsBoolean());
    }

    static boolean shows(AppRun run, String tag) {
        // Looks at the fragment currently in the container; a null fragment counts as not shown.
        android.support.v4.app.Fragment f = run.activity.getSupportFragmentManager().findFragmentById(IdIds.container);
        return f != null && tag.equals(f.getTag());
    }

    static String text(AppRun run, String id) {
        View v = run.find(id);
        // Gives null both for a missing view and for one that is not a TextView.
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : null;
    }

    /** Opens a screen from a dashboard quadrant, then goes back to the dashboard. */
    static void opens(AppRun run, String quadrant, String screen) {
        // The tap and the back step are each confirmed before moving on, so a slow transition
        // cannot leave the next step on the wrong screen.
        run.tap(quadrant);
        until(run, quadrant + " opens " + screen, () -> shows(run, screen));
        Screen.back(run.activity);
        until(run, "back on the dashboard from " + screen, () -> shows(run, "DashboardFragment"));
    }

    @Test
    public void dashboardShowsWhatTheServerHolds() throws Exception {
        places();
        // The account was registered 28 days ago.
        try (AppRun run = AppRun.signedIn("dan@example.org", account(28), (server, uid) -> {
            twoDrives(server, uid);
            LeaderboardTest.driver(server, "Eve", "Antwerpen", null, 90.0);
            server.putUserSummary(uid, JsonParser.parseString("{dashboard_note:{contents:'<b>Drive safe this weekend</b>'}}").getAsJsonObject());
            server.putBadge(uid, JsonParser.parseString("{handle:'FIRST_TRIP',text:'First trip'}").getAsJsonObject());
            // A second account is created and sends an invitation to this user, which reaches the
            // app as a friend request.
            server.invite(server.createAccount(JsonParser.parseString("{email:'bob2@example.org',first_name:'Bob'}").getAsJsonObject()),
                    "Dan", "dan@example.org");
        })) {
            AppServerStandIn server = run.servers.appServer();
            String uid = server.userIdForEmail("dan@example.org");

            // the new badge pops up (BadgesAndTipsTest) over the friend request
            until(run, "badge popup", () -> run.find("close_button") != null);
            run.tap("close_button");
            // the one-time dashboard intro and the friend request, on the first dashboard that refreshes
            boolean[] accepted = {false};
            // Each poll answers whichever of the two dialogs is open. The |= latches the
            // acceptance, so later polls stay true once that dialog is gone.
            BooleanSupplier popups = () -> {
                answer("Welcome! Your trips are recorded on their own; their scores appear here.", "OK");
                accepted[0] |= answer("Bob wants to be your friend.", "Accept");
                return accepted[0];
            };
            // A first try before leaving; the trip to Badges and back refreshes the dashboard,
            // which may raise the request only then.
            popups.getAsBoolean();
            opens(run, "achievementTitle", "BadgesFragment");
            until(run, "friend request accepted", popups);
            // The acceptance must also reach the server, which then lists exactly one friend.
            until(run, "accepted on the server", () -> server.friends(uid).size() == 1);

            // last trip: geocoded place, stars, day and time of the newest drive
            until(run, "last trip geocoded", () -> "Brussels To Vlaams-Brabant".equals(text(run, "recentTripTitle")));
            // the newest drive started 1.5 h ago: today, or yesterday just after midnight
            assertTrue(text(run, "dateTextView"), text(run, "dateTextView").matches("Today|Yesterday"));
            RatingBar stars = (RatingBar) run.find("ratingBarHigh");
            // The newest drive has 4.6 stars, and the 0.5 tolerance allows for the bar's step
            // size.
            assertEquals(4.5f, stars.getRating(), 0.5f);
            // Two drives on the server give a streak of 2.
            assertEquals("2", text(run, "streakTop"));
            assertEquals("First trip", text(run, "achievementTitle"));

            // the quadrants open their screens
            opens(run, "leaderboardTitle", "LeaderboardFragment");
            opens(run, "streakTop", "TipsViewPagerFragment");
            // back from a screen the dashboard refreshed: ranks and note
            until(run, "state/city/friends ranks", () -> "2".equals(text(run, "dashLeaderboardQuadrantRank")));
            // The note's WebView is found by resource id on the activity, not by text.
            WebView note = (WebView) run.activity.findViewById(be.fleetanddrivercare.drivingapp.R.id.dashNotification);
            until(run, "dashboard note", () -> note.getVisibility() == View.VISIBLE);
            assertTrue(shadowOf(note).getLastLoadDataWithBaseURL().data.contains("Drive safe this weekend"));

            // the score opens the trip metrics: the drives' mean brake, accel, turn, speeding and phone ratings
            run.tap("dashScoreLayout");
            until(run, "metrics dialog", () -> run.find("dashTripMetricsValues") != null);
            // Both drives have the same category ratings, so their mean is brake 3.9, accel 4.5,
            // turn 4.4, speeding 4.0 and phone 5.0. The expected digits are these values with the
            // fraction dropped: 3, 4, 4, 4, 5.
            assertEquals("3\n4\n4\n4\n5", text(run, "dashTripMetricsValues"));
            Screen.back(run.activity);
            Screen.run(500);

            // Wi-Fi switched off: the banner shows and opens the Wi-Fi settings
            Context app = RuntimeEnvironment.getApplication();
            ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
            // Turning Wi-Fi off through the manager does not reach the app on its own here, so the
            // state-change broadcast is sent explicitly.
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
            until(run, "Wi-Fi banner", () -> run.find("dashWiFiWarningTextView") != null);
            run.tap("dashWiFiWarningTextView");
            assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(run.activity).getNextStartedActivity().getAction());

            // the last trip opens its map
            run.tap("recentTripTitle");
            until(run, "last trip map", () -> shows(run, "MapTripFragment"));
        }
    }

    /**
     * Dismisses every dialog still showing, then runs 300 ms so the dismissals take effect before
     * the next check.
     */
    static void closeDialogs() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        Screen.run(300);
    }

    /** The banners the dashboard raises: GPS off, a low unplugged battery, and standby set in Settings. */
    @Test
    public void bannersForGpsBatteryAndStandby() throws Exception {
        try (AppRun run = AppRun.signedIn("ida@example.org", account(10))) {
            until(run, "dashboard", () -> shows(run, "DashboardFragment"));
            closeDialogs();
            Context app = RuntimeEnvironment.getApplication();
            // The GPS provider is turned off through the shadow, and PROVIDERS_CHANGED tells the
            // dashboard to check again.
            shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
            app.sendBroadcast(new Intent(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
            until(run, "GPS banner", () -> run.find("dashGpsWarningTextView") != null);
            run.tap("dashGpsWarningTextView");
            assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run.activity).getNextStartedActivity().getAction());

            // Level 5 on a scale of 100 is 5%, and EXTRA_PLUGGED 0 means unplugged. The battery
            // broadcast is sticky so that its last value remains readable after it is sent, and
            // POWER_DISCONNECTED is the event that prompts the check.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 5)
                    .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            until(run, "low battery banner", () -> run.find("dashLowBatteryTextView") != null);

            // standby for an hour, set in Settings: the banner leads back there
            run.activity.showFragment("SettingsFragment");
            Screen.run(1000);
            ((android.widget.Spinner) run.find("settingsSuspend")).setSelection(2);
            // The 2 s give the spinner's selection time to take effect before leaving Settings.
            Screen.run(2000);
            Screen.back(run.activity);
            // the dashboard's one-time intro pops up on the first dashboard that refreshes
            until(run, "standby banner", () -> { closeDialogs(); return shows(run, "DashboardFragment") && run.find("dashSuspendTextView") != null; });
            run.tap("dashSuspendTextView");
            until(run, "settings from the banner", () -> shows(run, "SettingsFragment"));
        }
    }

    /** Offline, a dashboard built anew shows the summary, ranks and last trip it cached. */
    @Test
    public void offlineDashboardShowsCachedEvents() throws Exception {
        places();
        try (AppRun run = AppRun.signedIn("jo@example.org", account(10), (server, uid) -> {
            twoDrives(server, uid);
            LeaderboardTest.driver(server, "Eve", "Antwerpen", null, 90.0);
        })) {
            until(run, "dashboard", () -> shows(run, "DashboardFragment"));
            closeDialogs();
            // the first dashboard settles its one-time screen; back from a screen it refreshes
            opens(run, "streakTop", "TipsViewPagerFragment");
            closeDialogs();
            until(run, "dashboard filled", () -> "2".equals(text(run, "streakTop")) && "2".equals(text(run, "dashLeaderboardQuadrantRank"))
                    && "Brussels To Vlaams-Brabant".equals(text(run, "recentTripTitle")));
            closeDialogs();
            // The view is kept so the test can later prove that the offline dashboard was built
            // anew rather than reused.
            View before = run.find("streakTop");
            // With the servers closed, only what the app cached can fill the dashboard.
            run.servers.close();
            opens(run, "streakTop", "TipsViewPagerFragment");
            closeDialogs();
            until(run, "cached dashboard", () -> "2".equals(text(run, "streakTop")) && "2".equals(text(run, "dashLeaderboardQuadrantRank"))
                    && "Brussels To Vlaams-Brabant".equals(text(run, "recentTripTitle")));
            assertTrue("views built anew", before != run.find("streakTop"));
        }
    }

    /** A tag user without vehicles: the Bluetooth-off and linking banners; once a vehicle is linked, its name on the tag's trips. */
    @Test
    public void tagUserBannersAndVehicleOnTrips() throws Exception {
        places();
        // The Bluetooth permissions are granted and the adapter is turned off, so the dashboard
        // has reason to raise the Bluetooth-off banner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JsonObject account = account(10);
        account.addProperty("tag_user", true);
        account.addProperty("customer_mode", "CLIENT_USER");
        try (AppRun run = AppRun.signedIn("kim@example.org", account, (server, uid) -> {
            JsonObject d = drive("drive-v", 2, 4.2);
            // The drive's tag MAC is VehiclesTest.KNOWN, the same MAC given to the vehicle added
            // later, so the trip row can show that vehicle's nickname.
            d.addProperty("tag_mac_address", VehiclesTest.KNOWN);
            server.putDrive(uid, d);
        })) {
            AppServerStandIn server = run.servers.appServer();
            // A tag user first sees the tag wizard; skipping it leads to the dashboard.
            until(run, "tag wizard", () -> run.find("enableTagSkip") != null);
            run.tap("enableTagSkip");
            until(run, "Bluetooth banner", () -> { closeDialogs(); return shows(run, "DashboardFragment") && run.find("dashBluetoothWarningTextView") != null; });
            run.tap("dashBluetoothWarningTextView");
            // The banner asks the system to turn Bluetooth on.
            assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(run.activity).getNextStartedActivity().getAction());
            // the user comes back later (vehicles are asked again after 20 s): none linked, so the
            // linking banner opens the tag wizard by itself for a starting tag user
            Screen.run(20000);
            // After 20 simulated seconds, a full stop and start cycle makes the app ask for
            // vehicles again.
            run.controller.pause().stop().start().resume();
            until(run, "linking opens the tag wizard", () -> shows(run, EnableTagStartFragment.TAG));

            // the tag linked meanwhile from another phone of this account (its add_vehicle)
            JsonObject v = new JsonObject();
            v.addProperty("tag_mac_address", VehiclesTest.KNOWN);
            v.addProperty("nickname", "Golf");
            // The vehicle is written straight to the server, as if it had been added from another
            // phone, without the app's own add_vehicle.
            server.putVehicle(server.userIdForEmail("kim@example.org"), v);
            run.activity.showFragment(VehiclesFragment.TAG);
            until(run, "vehicle listed", () -> { closeDialogs(); return run.find("Golf") != null; });
            run.activity.showFragment("TripListFragment");
            // The row is found by drive id, and its vehicle-name view must read the linked
            // vehicle's nickname.
            until(run, "vehicle on the trip row", () -> shows(run, "TripListFragment") && TripsTest.row(run, "drive-v") != null
                    && "Golf".equals(TripsTest.text(TripsTest.row(run, "drive-v"), be.fleetanddrivercare.drivingapp.R.id.driveVehicleName)));
        }
    }
}
