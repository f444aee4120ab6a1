/*
 * Checks the app's first screens from a cold start: a new user's splash and welcome screen with
 * its links and buttons, and a restart with a stored user that opens a screen named in the launch
 * intent. The static helpers are shared by other tests. launch builds the launcher intent, and
 * shown reads the fragment in the main container. afterSplash and reached move the host's clock on
 * in 500 ms steps, at most 20 of them, then return whatever is shown, so callers still assert the
 * type.
 */
package com.talvario.drivewell;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    static Intent launch(Application app) {
        // MAIN with LAUNCHER, aimed at MainDrawerActivity, is the intent a launcher tap sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainDrawerActivity.class.getName());
    }

    static Fragment shown(MainDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The screen after the splash's one second (on the app's clock, which the host runs). */
    static Fragment afterSplash(MainDrawerActivity activity) {
        // Stops as soon as the splash is gone; the one extra step after it lets the next screen
        // settle before it is read.
        for (int i = 0; i < 20 && shown(activity) instanceof SplashFragment; i++) {
            Screen.run(500);
        }
        Screen.run(500);
        return shown(activity);
    }

    /** The screen once the app has reached the given one (or after ten seconds of its clock). */
    static Fragment reached(MainDrawerActivity activity, Class<? extends Fragment> screen) {
        for (int i = 0; i < 20 && !screen.isInstance(shown(activity)); i++) {
            Screen.run(500);
        }
        return shown(activity);
    }

    @Test
    public void newUserSeesSplashThenWelcome() {
        Application app = Host.install();
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, launch(app)).setup().get();
        // Idling the main looper runs the work posted during setup, so the splash is in place when
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SplashFragment);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // the service is started and bound by the app's model
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Play services are missing here: the code's own error dialog
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("errordialog"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(afterSplash(activity) instanceof WelcomeFragment);
        // The drawer stays locked closed on the welcome screen as well, so it cannot be opened
        // before sign-in.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // Back closes the error dialog on top, so Screen.top reaches the welcome view with the
        // terms text.
        Screen.back(activity);
        TextView terms = (TextView) Screen.find(Screen.top(activity), "welcomeTosPrivacyPolicy");
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(2, links.length);
        // The second link is the privacy policy; its tap starts an activity whose data ends in
        // /privacy.
        links[1].onClick(terms);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/privacy"));
        assertTrue(Screen.tap(activity, "register"));
        Screen.run(500);
        assertTrue(shown(activity) instanceof RegisterFragment);
        // Back returns from the register screen to the welcome screen, where login is tapped next.
        Screen.back(activity);
        Screen.run(500);
        assertTrue(Screen.tap(activity, "login"));
        Screen.run(500);
        assertTrue(shown(activity) instanceof RequestPinFragment);
    }

    @Test
    public void restartWithStoredUserGoesToDashboardThenPushedScreen() throws Exception {
        AppRun run = AppRun.signedIn("erin@example.org", new JsonObject());
        ActivityController<MainDrawerActivity> again = null;
        try {
            // The first activity is fully torn down, so the second launch goes through its own
            // splash.
            run.controller.pause().stop().destroy();
            Intent push = launch(RuntimeEnvironment.getApplication())
                    .putExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", "SettingsFragment"); // as a SETTINGS push's tap opens it
            again = Robolectric.buildActivity(MainDrawerActivity.class, push).setup();
            MainDrawerActivity activity = again.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(activity) instanceof SplashFragment);
            // the pushed screen, over the dashboard: the settings
            assertTrue(reached(activity, SettingsFragment.class) + "\n" + Screen.describe(activity), shown(activity) instanceof SettingsFragment);
            for (String field : new String[]{"settingsWiFiOnly", "settingsUnits", "deregisterButton"}) {
                assertNotNull(Screen.describe(activity), Screen.find(activity.getWindow().getDecorView(), field));
            }
            activity.onBackPressed();
            assertTrue(reached(activity, DashboardFragment.class) instanceof DashboardFragment);
        } finally {
            // Cleanup runs even when an assertion fails: the second activity if it was built, then
            // the host's service, then the servers.
            if (again != null) {
                again.pause().stop().destroy();
            }
            Host.stop();
            run.servers.close();
        }
    }
}
