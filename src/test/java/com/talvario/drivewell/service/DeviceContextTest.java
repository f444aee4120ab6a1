/*
 * Checks two service duties with EngineInput, which records event names per list and is cleared
 * before each test. The first test sends device broadcasts and toggles power save and the GPS
 * provider. It then reads the names logged to the "ui" and "fraud" lists. The second test posts
 * every warning type through the sensorMonitor notification manager, checks each one's
 * notification id and tap action through GpsTest helpers, and cancels it again.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import com.talvario.drivewell.api.ServiceNotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service logs the device's context as UI and fraud tuples into the dataset.
 * The service's warnings are shown and cancelled by ServiceNotificationBuilder, each with its tap target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineInput.class, instrumentedPackages = "com.talvario.FilterEngine")
public class DeviceContextTest {
    @Before
    public void setUp() {
        EngineInput.clear();
    }

    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void screenShutdownPowerSaveProvidersAndUserActionsAreLoggedAsUiAndFraudTuples() {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-50");
        // Sign-in alone must already have logged APP_LAUNCHED to the fraud list.
        assertTrue(EngineInput.events("fraud").contains("APP_LAUNCHED"));

        app.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The three broadcasts must appear in the ui list in the order sent, with nothing else
        // logged there.
        assertEquals(Arrays.asList("SCREEN_OFF", "SCREEN_ON", "SHUTDOWN"), EngineInput.events("ui"));

        // Clearing here makes the fraud list start with the power-save entry, which the subList
        // check relies on.
        EngineInput.clear();
        shadowOf((PowerManager) app.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        app.broadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        app.broadcast(new Intent(app.qualified("action.LOG_USER_ACTION")).putExtra("extra.LOG_USER_ACTION", "QUOTE_REQUESTED"));
        // An unrecognised user action is not logged: QUOTE_REQUESTED must be the second fraud
        // entry, directly after POWER_SAVE_MODE_ON.
        app.broadcast(new Intent(app.qualified("action.LOG_USER_ACTION")).putExtra("extra.LOG_USER_ACTION", "SOMETHING_ELSE"));
        LocationManager lm = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is switched off and on with a second between, so each change is seen.
        // GPS_OFF must come after the first two entries, and some GPS_ON must follow it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Screen.run(1000);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Screen.run(1000);
        List<String> fraud = EngineInput.events("fraud");
        assertEquals(Arrays.asList("POWER_SAVE_MODE_ON", "QUOTE_REQUESTED"), fraud.subList(0, 2));
        assertTrue(fraud.toString(), fraud.indexOf("GPS_OFF") > 1 && fraud.lastIndexOf("GPS_ON") > fraud.indexOf("GPS_OFF"));
    }

    @Test
    public void eachWarningTypeIsShownWithItsTapTargetAndCancelled() {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DriveWellNotificationManager warnings = app.manager().sensorMonitor;
        String market = Intent.ACTION_VIEW;
        String main = app.qualified("action.START_MAIN_ACTIVITY");
        // Each case holds a warning type, the notification id it is posted under, and the expected
        // result of GpsTest.tapAction, where null is expected for the cases that give null.
        Object[][] cases = {
                {ServiceNotificationType.GPS_FAILURE, 19036, null},
                {ServiceNotificationType.BTLE_DISABLED, 19035, BluetoothAdapter.ACTION_REQUEST_ENABLE},
                {ServiceNotificationType.GOOGLE_PLAY_SERVICE, 19032, market},
                {ServiceNotificationType.INACTIVE_BTLE_TAG_FOUND, 19033, null},
                {ServiceNotificationType.BTLE_TAG_IMPACT_ALERT, 19034, null},
                {ServiceNotificationType.PANIC_BUTTON, 19037, main},
                {ServiceNotificationType.STANDBY_MODE, 19040, main},
        };
        for (Object[] c : cases) {
            ServiceNotificationType type = (ServiceNotificationType) c[0];
            int id = (Integer) c[1];
            // PANIC_BUTTON and STANDBY_MODE go through the int variant, with 150 for standby and 0
            // for panic. All other types are sent with a null extra.
            if (type == ServiceNotificationType.PANIC_BUTTON || type == ServiceNotificationType.STANDBY_MODE) {
                warnings.sendWarningNotificationWithInt(type, type == ServiceNotificationType.STANDBY_MODE ? 150 : 0);
            } else {
                warnings.sendWarningNotification(type, null);
            }
            Screen.run(300);
            assertEquals(type.toString(), c[2], GpsTest.tapAction(app, id));
            // Sending the same type without an extra must remove its notification within 300 ms.
            warnings.sendWarningNotificationWithoutExtra(type);
            Screen.run(300);
            assertNull(type.toString(), GpsTest.notification(app, id));
        }

        // Play services suspended (detail 1) has its own title; the standby text counts whole hours
        warnings.sendWarningNotificationWithInt(ServiceNotificationType.GOOGLE_PLAY_SERVICE, 1);
        // A detail of 150 must appear as "2" in the standby text.
        warnings.sendWarningNotificationWithInt(ServiceNotificationType.STANDBY_MODE, 150);
        Screen.run(300);
        assertEquals(app.app.getString(R.string.google_play_services_title_suspended), title(app, 19032));
        assertEquals(String.format(app.app.getString(R.string.service_notification_standby_for_x_hours), "2"),
                shadowOf(GpsTest.notification(app, 19040)).getContentText().toString());

        // without fine location: no NETLOC warning, and the permission warning's tap (GpsTest) asks for it
        shadowOf(app.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        warnings.sendWarningNotification(ServiceNotificationType.NETLOC, null);
        warnings.sendWarningNotification(ServiceNotificationType.GPS_PERMISSION, null);
        Screen.run(300);
        assertNull(GpsTest.notification(app, 19030));
        Notification permission = GpsTest.notification(app, 19038);
        Intent tap = shadowOf(permission.contentIntent).getSavedIntent();
        assertTrue(tap.hasExtra("extra.REQUEST_GPS_PERMISSION"));
    }

    private static String title(RunningApp app, int id) {
        // Throws NullPointerException when nothing is posted under id, so callers use it only
        // where the warning must exist.
        return shadowOf(GpsTest.notification(app, id)).getContentTitle().toString();
    }
}
