package com.talvario.drivewell;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.StandInServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One run of the app as the launcher starts it, on fresh stand-in servers; tests drive it as a user would. */
public final class AppRun implements AutoCloseable {
    final StandInServers servers;
    final ActivityController<MainDrawerActivity> controller;
    final MainDrawerActivity activity;

    private AppRun(StandInServers servers, String... grantedPermissions) {
        this.servers = servers;
        // Permissions are granted before the activity is built, so its first checks already see
        // them; start() passes none, so that run is a user who has granted nothing.
        shadowOf(Host.install()).grantPermissions(grantedPermissions);
        // An explicit MAIN/LAUNCHER intent, so the activity takes the same path as a start from
        // the launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainDrawerActivity.class.getName());
        // setup() takes the activity through create, start and resume before the startup wait
        // below.
        controller = Robolectric.buildActivity(MainDrawerActivity.class, launch).setup();
        activity = controller.get();
        Screen.run(2000);
        // Play services' own "missing" dialog, which the app raises here
        Screen.back(activity);
        Screen.run(200);
    }

    /** Stand-in servers holding the sample inputs of stubs/server/standin-data.json. */
    public static StandInServers servers() throws Exception {
        StandInServers.Options options = new StandInServers.Options();
        options.dataFile = java.nio.file.Paths.get("stubs/server/standin-data.json");
        return StandInServers.start(options);
    }

    /** The app at its Welcome screen, signed out. */
    static AppRun start() throws Exception {
        return new AppRun(servers());
    }

    /**
     * The app signed in, through its own PIN login, as an account the stand-in server holds, by a
     * user who has granted the location permission.
     */
    static AppRun signedIn(String email, JsonObject account) throws Exception {
        return signedIn(email, account, (server, userId) -> { });
    }

    void tap(String textOrId) {
        // A failed tap reports the whole screen, so the message shows what was there instead.
        assertTrue("on the screen: " + textOrId + "\n" + screen(), Screen.tap(activity, textOrId));
        Screen.run(1500);
    }

    void type(String id, String text) {
        assertTrue("on the screen: " + id + "\n" + screen(), Screen.type(activity, id, text));
        Screen.run(300);
    }

    View find(String textOrId) {
        return Screen.find(Screen.top(activity), textOrId);
    }

    String screen() {
        return Screen.describe(activity);
    }

    @Override
    public void close() {
        // The activity is torn down before the host and the servers it talks to are stopped.
        controller.pause().stop().destroy();
        Host.stop();
        servers.close();
    }

    /**
     * As signedIn, with inputs put into the stand-in app server (which holds the new account) before the
     * app signs in and pulls them.
     */
    static AppRun signedIn(String email, JsonObject account, java.util.function.BiConsumer<stubs.server.AppServerStandIn, String> inputs) throws Exception {
        StandInServers servers = servers();
        // Sets the email on the caller's own object before the server creates the account from it.
        account.addProperty("email", email);
        // createAccount returns the user id handed to inputs; inputs land before the app exists,
        // so its first pull after sign-in already finds them.
        inputs.accept(servers.appServer(), servers.appServer().createAccount(account));
        AppRun run = new AppRun(servers, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn(run.activity, servers, email);
        Screen.run(1500);
        return run;
    }

    /**
     * The app's own PIN login from its Welcome screen: the email, then the PIN that the stand-in
     * server mails, each step awaited, until the app has left the PIN screen signed in.
     */
    public static void logIn(MainDrawerActivity activity, StandInServers servers, String email) {
        assertTrue(Screen.describe(activity), Screen.tap(activity, "login"));
        until(activity, "the email field", () -> Screen.type(activity, "loginEmailEditText", email));
        assertTrue(Screen.describe(activity), Screen.tap(activity, "loginRequestPinText"));
        // The PIN mail may not be in the outbox yet: the null check keeps the poll going, and the
        // PIN is read anew on each try.
        until(activity, "the PIN mail and field", () -> servers.outbox().lastPinFor(email) != null
                && Screen.type(activity, "loginPinEditText", servers.outbox().lastPinFor(email)));
        assertTrue(Screen.describe(activity), Screen.tap(activity, "loginAuthPinText"));
        // Signed in once the PIN field is gone from the top view.
        until(activity, "the signed-in screen", () -> Screen.find(Screen.top(activity), "loginPinEditText") == null);
    }

    private static void until(MainDrawerActivity activity, String what, java.util.function.BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // i counts failed checks: after 150 waits of Screen.run(100), the next failed check
            // fails the test with the screen dump.
            assertTrue("waited for " + what + "\n" + Screen.describe(activity), i < 150);
            Screen.run(100);
        }
    }
}
