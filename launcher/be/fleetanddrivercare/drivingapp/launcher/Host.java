package be.fleetanddrivercare.drivingapp.launcher;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.talvario.drivewell.MainDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric leaves to its user: it grants the permissions that the
 * system grants at installation, answers a Wi-Fi scan-results query with a list as Android does, creates the app's services when the app binds or starts them and
 * hands their binder and start intents to them, and unbinds them as Android does; it shows the app's
 * own activity that the app started for a result (the crop screen) over MainDrawerActivity and hands
 * its result back, and answers the gallery's chooser with a picture.
 */
public final class Host {
    /**
     * One controller per service class name, kept for the whole run and cleared by install and
     * stop.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across runs. The first start gets 1.
     */
    private static int startId;

    private Host() {
    }

    public static Application install() {
        services.clear();
        // Keeps an activity from the last run from showing over this run's MainDrawerActivity.
        forResult = null;
        // Runs before any service is created below, so the telematics service subscribes to an
        // emptied bus.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Android calls no onServiceDisconnected on an unbind (only when the service's process dies);
        // Robolectric does by default, and the app's threads then meet its bound service as null
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        // Android answers a scan-results query with a list, empty before any scan; Robolectric with null
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
        // The telematics service is created here and its binder registered. A bindService for it
        // then connects to the same instance that service() returns, and onBind runs only this
        // once.
        ServiceController<? extends Service> telematics = service(com.talvario.drivewell.DriveWellService.class.getName());
        IBinder binder = telematics.get().onBind(new Intent(app, telematics.get().getClass()));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, telematics.get().getClass()), binder);
        return app;
    }

    /** The running instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // Only create(). Start intents reach it through deliverStartedServices.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Hands each intent that the app started a service with to that service. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts without a component, or for another package's service, are dropped.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * A new process of the app: Robolectric keeps the static fields of the app's classes from one
     * run to the next, and the app's event bus would still hold the last run's subscribers (and the
     * FileProvider the last run's folders, the push service a wake lock that the last run took).
     */
    private static void newProcess() {
        try {
            // Private fields read by name. If a library lacks one, install throws
            // IllegalStateException.
            java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            Object bus = com.talvario.drivewell.model.bus.BusProvider.getBus();
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                java.lang.reflect.Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(bus)).clear();
            }
            java.lang.reflect.Field held = com.talvario.drivewell.model.push.PushMessageIntentService.class.getDeclaredField("wakeLockHeld");
            held.setAccessible(true);
            held.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request answered last. Robolectric keeps returning it afterwards, and this identity
     * check keeps it from being answered twice.
     */
    private static Object answeredRequest;

    /**
     * The user's answer in the system's permission dialog: grants (or refuses) what the activity
     * asked for last and hands the result to it. Returns false when nothing is being asked.
     */
    public static boolean answerPermissionRequest(android.app.Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        // Every permission of the request gets the same answer.
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granted before the result is dispatched, so a permission check in the activity's
            // callback already sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // through the activity's own result path, as the system's dialog answers: it also ends the
        // pending request, without which Android drops the activity's next permission request
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        return true;
    }

    /**
     * Each picked picture gets a fresh address, and the count is never reset: the first is
     * .../images/media/1.
     */
    private static int pictures;

    /**
     * The gallery's answer to the activity that the app started last for a result (past the system's
     * permission dialogs and the app's own activities, which answer for themselves): the picked
     * picture, its bytes under a content address of the media store (null: an entry that cannot be
     * read), handed back through the activity's result path as the system does. Returns false when
     * nothing waits for that answer.
     */
    public static boolean pickPhoto(android.app.Activity activity, byte[] picture) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        org.robolectric.shadows.ShadowActivity.IntentForResult newest = null;
        // Drains every pending start. Only the newest one that is neither a permission dialog nor
        // the app's own activity is answered, and earlier ones are dropped.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            ComponentName component = started.intent.getComponent();
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())
                    && (component == null || !activity.getPackageName().equals(component.getPackageName()))) {
                newest = started;
            }
        }
        if (newest == null) {
            return false;
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + ++pictures);
        // With no stream registered, the app cannot read the address.
        if (picture != null) {
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(picture));
        }
        shadowOf(activity).receiveResult(newest.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        return true;
    }

    /** The intent of a tapped link, as the system resolves it: for the app's activity whose filter takes the link (null: none does). */
    public static Intent link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // A link that resolves to another package's activity counts as not taken.
        if (taker == null || !RuntimeEnvironment.getApplication().getPackageName().equals(taker.activityInfo.packageName)) {
            Screen.missed = "no activity of the app takes this link";
            return null;
        }
        // NEW_TASK, as a link opened from outside the app starts it.
        return view.setClassName(taker.activityInfo.packageName, taker.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The app's own activity other than MainDrawerActivity (the crop screen) that shows over it, and the intent it was started with for a result; null: none. */
    private static ActivityController<? extends android.app.Activity> forResult;
    private static Intent forResultIntent;

    /** The activity whose screen shows: the app's own activity started for a result while it shows, else MainDrawerActivity. */
    public static android.app.Activity top(ActivityController<MainDrawerActivity> main) {
        return forResult != null ? forResult.get() : main.get();
    }

    /**
     * Takes the activities that the app started since the last call: one for MainDrawerActivity goes to
     * it (start), another of the app's own (the crop screen, started for a result) shows over it (top)
     * until it finishes, when its result goes back to MainDrawerActivity; the others (the browser, mail,
     * the share sheet, the store page, the gallery's chooser) are described in out.
     */
    public static ActivityController<MainDrawerActivity> startedActivities(ActivityController<MainDrawerActivity> top, StringBuilder out) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                continue; // the system's permission dialog: answered by allow / deny
            }
            android.content.pm.ResolveInfo taker = app.getPackageManager().resolveActivity(intent, 0);
            // Only intents that resolve to MainDrawerActivity go to start.
            if (taker != null && MainDrawerActivity.class.getName().equals(taker.activityInfo.name)) {
                out.append("[to the app's activity] ").append(describe(intent)).append('\n');
                top = start(top, intent);
                Screen.run(1500);
            } else if (taker != null && app.getPackageName().equals(taker.activityInfo.packageName) && forResult == null) {
                out.append("[the app's activity, started for a result, shows] ").append(taker.activityInfo.name).append('\n');
                // as the system starts it: the one below is paused, the new one set up, then the one below stopped
                top.pause();
                try {
                    forResult = Robolectric.buildActivity(Class.forName(taker.activityInfo.name).asSubclass(android.app.Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                forResultIntent = intent;
                top.stop();
                Screen.run(1500);
            } else {
                out.append("[started] ").append(describe(intent)).append('\n');
            }
        }
        // Checked after the loop, so an activity that finished before or during this call is
        // handed back now.
        if (forResult != null && forResult.get().isFinishing()) {
            out.append("[the app's activity finished: its result goes back] ").append(forResult.get().getClass().getName()).append('\n');
            // as the system hands a result back: the finished one paused, the one below restarted, given the result and resumed
            forResult.pause();
            top.restart();
            // The result is read while the finished activity still exists; it is destroyed only
            // after this.
            shadowOf(top.get()).receiveResult(forResultIntent, shadowOf(forResult.get()).getResultCode(), shadowOf(forResult.get()).getResultIntent());
            top.resume();
            forResult.stop().destroy();
            forResult = null;
            Screen.run(1500);
        }
        return top;
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser is described together with the intent it wraps.
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
                    + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            out.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            out.append(" type ").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        // An intent without extras gives an empty key set.
        for (String key : extras != null ? extras.keySet() : new java.util.HashSet<String>()) {
            Object value = extras.get(key);
            out.append(' ').append(key.replace("android.intent.extra.", "")).append('=')
                    .append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        return out.toString();
    }

    /**
     * Hands an intent to MainDrawerActivity (launch mode singleTop) as the system does: a new intent
     * while it is on top, else (it has finished, or the intent clears its task) a new instance in its place.
     */
    public static ActivityController<MainDrawerActivity> start(ActivityController<MainDrawerActivity> top, Intent intent) {
        // singleTop: the running instance takes the intent unless it is finishing or the intent
        // clears the task.
        if (!top.get().isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            return top.newIntent(intent);
        }
        top.pause();
        // The new instance is set up before the old one is stopped and destroyed, as the system
        // orders it.
        ActivityController<MainDrawerActivity> next = Robolectric.buildActivity(MainDrawerActivity.class, intent).setup();
        top.stop().destroy();
        return next;
    }

    public static void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Services are destroyed first, so no new server request starts while the pools drain.
        awaitServerTasks();
    }

    /**
     * The end of a process also ends its server requests. Robolectric keeps AsyncTask's pools (and the
     * app's static event bus) for the next run, so a request still in flight or queued would be
     * answered by the next run's servers and delivered to that run (e.g. as a deauthorization):
     * they are let finish first, while this run's servers still answer.
     */
    private static void awaitServerTasks() {
        java.util.concurrent.ThreadPoolExecutor[] pools = {
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR,
                org.robolectric.util.ReflectionHelpers.getStaticField(android.os.AsyncTask.class, "sBackupExecutor")};
        // One 20 s deadline shared by both pools, not 20 s for each.
        long end = System.currentTimeMillis() + 20000;
        for (java.util.concurrent.ThreadPoolExecutor pool : pools) {
            while (pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                    && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Keeps the interrupt for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
