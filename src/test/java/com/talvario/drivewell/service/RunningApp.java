package com.talvario.drivewell.service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.talvario.drivewell.AppRun;
import com.talvario.drivewell.DriveWellService;
import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.DwServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Phone;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.StandInServers;

import static org.robolectric.Shadows.shadowOf;

/** The app started from its launcher intent with the telematics service it starts, for the service tests. */
final class RunningApp {
    final Application app;
    final MainDrawerActivity activity;
    private int activityResults;
    private static StandInServers servers;

    private RunningApp(Application app, MainDrawerActivity activity) {
        this.app = app;
        this.activity = activity;
    }

    /** Starts the stand-in servers, installs the app, launches MainDrawerActivity without letting time pass yet. */
    static RunningApp launch(String... grantedPermissions) {
        try {
            servers = AppRun.servers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(grantedPermissions);
        Host.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainDrawerActivity.class.getName());
        return new RunningApp(app, Robolectric.buildActivity(MainDrawerActivity.class, launch).setup().get());
    }

    /** Launches the app and lets it start and bind the service until SERVICE_READY. */
    static RunningApp start(String... grantedPermissions) {
        RunningApp running = launch(grantedPermissions);
        Screen.run(2500);
        return running;
    }

    /** Signs in through the app's own PIN login, to an account of the stand-in server with this user id. */
    RunningApp signIn(String userId) {
        JsonObject account = new JsonObject();
        account.addProperty("user_id", userId);
        account.addProperty("email", userId + "@example.org");
        servers.appServer().createAccount(account);
        cancelDialog();
        AppRun.logIn(activity, servers, userId + "@example.org");
        return this;
    }

    /** The end of the run: the service, then the stand-in servers. */
    static void stop() {
        Host.stop();
        if (servers != null) {
            servers.close();
            servers = null;
        }
    }

    /** Cancels the dialog on top, as the back key does (Play services is missing here, so the app shows its error dialog). */
    void cancelDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    StandInServers servers() {
        return servers;
    }

    DwServiceManager appSide() {
        return activity.getServiceLifecycle().getTelematicsManager();
    }

    DriveWellService service() {
        return (DriveWellService) Host.service(DriveWellService.class.getName()).get();
    }

    TelematicsManager manager() {
        return (TelematicsManager) service().getManager();
    }

    ServiceThread thread() {
        return manager().driveMonitor;
    }

    String qualified(String action) {
        return app.getPackageName() + "." + action;
    }

    /** The broadcasts of the given action (without the package prefix) sent so far. */
    List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (qualified(action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        Screen.run(1000);
    }

    /** A GPS fix at the given speed, as the location manager delivers it to the app's listeners. */
    void gpsFix(double lat, double lon, float speed) {
        Phone.fix(app, lat, lon, speed, System.currentTimeMillis());
        Screen.run(1000);
    }

    /** An activity-recognition result, one detection period (10 s) after the last, sent as Play services does to the PendingIntent the app made for it. */
    void activity(int type, int confidence) throws Exception {
        Phone.activity(app, type, confidence, System.currentTimeMillis() + 10000L * ++activityResults);
        Screen.run(300);
    }

    String foregroundText() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
