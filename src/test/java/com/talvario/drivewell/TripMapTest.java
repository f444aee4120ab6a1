/*
 * Signs in with two server drives and opens the newest one from the trip list. Its map must draw
 * the results file as coloured polylines with start, end and braking markers, zoom to the route
 * and show the score breakdown. The test then steps to the older trip and back with the navigation
 * arrows. It shares a screenshot through a chooser that wraps an ACTION_SEND with a FileProvider
 * URI. Finally it commits the map fragment with an index the list cannot hold. DashboardTest
 * supplies the account, drives, results and the until/shows polling used between steps.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static com.talvario.drivewell.DashboardTest.account;
import static com.talvario.drivewell.DashboardTest.places;
import static com.talvario.drivewell.DashboardTest.shows;
import static com.talvario.drivewell.DashboardTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A trip's map from its results file, the neighbouring trips, a bad index, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class TripMapTest {

    @Test
    public void mapDrawsTheResultsAndShares() throws Exception {
        places();
        try (AppRun run = AppRun.signedIn("gus@example.org", account(10), (server, uid) -> {
            DashboardTest.twoDrives(server, uid);
            // the newest trip's results also hold a phone-moved event, which gets no marker
            JsonObject result = DashboardTest.result();
            result.getAsJsonArray("events").add(JsonParser.parseString(
                    "{event_type:1,ts:1765181500000,lat:50.86,lon:4.48,value:3,severe:false,minor:false,speed_kmh:70}"));
            try {
                // putDriveResult throws IOException, which the setup lambda cannot declare, so it
                // is rethrown unchecked.
                server.putDriveResult(uid, "drive-b", result);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        })) {
            until(run, "dashboard", () -> shows(run, "DashboardFragment"));
            run.activity.showFragment("TripListFragment");
            // Both server trips must be in the adapter before clicking, so position 0 is the
            // newest trip.
            until(run, "trip list", () -> shows(run, "TripListFragment") && run.activity.getTripAdapter().getCount() == 2);
            Screen.run(1000);
            ListView trips = (ListView) run.activity.findViewById(R.id.tripList);
            // Clicking row 0 opens MapTripFragment for that position.
            trips.performItemClick(trips.getChildAt(0), 0, 0);
            until(run, "trip map", () -> shows(run, "MapTripFragment"));

            // the newest trip from its results file: plain, speeding and estimated stretches, a hard brake
            MapView map = run.activity.getMapView();
            // At least three polylines are needed, one for each stretch kind checked below;
            // colours go into a set, so how many lines share a colour does not matter.
            until(run, "route drawn", () -> map.getPolylines().size() >= 3);
            Set<Integer> colours = new HashSet<>();
            for (PolylineOptions p : map.getPolylines()) colours.add(p.getColor());
            android.content.res.Resources res = run.activity.getResources();
            assertTrue(colours.contains(res.getColor(R.color.map_speeding)));
            assertTrue(colours.contains(res.getColor(R.color.map_inferred)));
            assertTrue(colours.contains(res.getColor(R.color.map_waypoints)));
            Set<String> titles = new HashSet<>();
            // Marker titles are compared with the app's own strings, so the check follows whatever
            // text those resources hold.
            for (Marker m : map.getMarkers()) titles.add(m.getTitle());
            assertTrue(titles.toString(), titles.contains(run.activity.getString(R.string.mapTripStart)));
            assertTrue(titles.toString(), titles.contains(run.activity.getString(R.string.mapTripEnd)));
            assertTrue(titles.toString(), titles.contains(run.activity.getString(R.string.mapTripLegendBraking)));
            // A non-null visible bounds shows the camera was fitted to the route.
            assertNotNull("zoomed to the route", map.getVisibleCoordinateBounds());
            assertEquals(View.VISIBLE, run.activity.findViewById(R.id.mapScoreBreakdown).getVisibility());

            // the next (older) trip, and back
            run.activity.findViewById(R.id.mapNavigationRight).performClick();
            // The same MapView is reused, so the polyline count is checked again once the older
            // trip is drawn.
            until(run, "older trip drawn", () -> map.getPolylines().size() >= 3);
            MapTripFragment shown = (MapTripFragment) run.activity.getSupportFragmentManager().findFragmentByTag("MapTripFragment");
            // The right arrow moves the index from 0 to 1; the left arrow's return to 0 is
            // asserted with no wait, so the index changes on the click itself.
            assertEquals(1, shown.tripIndex);
            run.activity.findViewById(R.id.mapNavigationLeft).performClick();
            assertEquals(0, shown.tripIndex);

            // share: the screenshot through the FileProvider, in a chooser
            shadowOf(run.activity).clickMenuItem(R.id.menu_share);
            // The share menu item starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying
            // the PNG.
            Intent chooser = shadowOf(run.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream URI must come from the app's FileProvider authority rather than a raw
            // file path.
            assertEquals("be.fleetanddrivercare.drivingapp.fileprovider", png.getAuthority());
            // Exactly one non-empty file must be in cache/images: the screenshot written for the
            // share.
            File[] shots = new File(run.activity.getCacheDir(), "images").listFiles();
            assertTrue(shots != null && shots.length == 1 && shots[0].length() > 0);

            // a trip index the list does not hold goes back to the dashboard
            run.activity.commitFragment("MapTripFragment", MapTripFragment.setTitleFromResource(7));
            until(run, "dashboard after a bad index", () -> shows(run, "DashboardFragment"));
        }
    }
}
