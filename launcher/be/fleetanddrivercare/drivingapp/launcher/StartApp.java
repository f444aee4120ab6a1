package be.fleetanddrivercare.drivingapp.launcher;

import android.app.Application;
import android.content.Intent;

import com.talvario.drivewell.MainDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric is the host. Starts the stand-in servers, starts MainDrawerActivity with
 * the launcher intent, lets the app's own timers run and prints what the screen shows. What a user
 * does next comes as steps in the system property "steps", separated by ';':
 * The stand-in server's input is stubs/server/standin-data.json unless -Dstandin.data names another;
 * its mail (the login PIN) goes to target/standin-outbox.txt. The app's log goes to target/app.log. Steps: tap:TEXT_OR_ID (TEXT_OR_ID@N: the Nth such view), type:ID=TEXT, pin:ID=EMAIL (types the PIN of the newest login mail to EMAIL, as a
 * user reads it from the outbox), allow / deny (the answer in the system's permission dialog), wait:SECONDS, back, show, outbox (the mail the stand-in server sent),
 * server (what the stand-in servers received since the last server step), the phone's and outside devices' steps in Phone,
 * menu:TITLE (a drawer item), action:TITLE (an item of the action mode that shows, else of the action bar), pick:TEXT (a spinner's item), notification:TEXT (taps a
 * notification), link:URI (a link tapped while the app runs), photo:FILE (the gallery's answer to the chooser: that picture; one that
 * does not exist is an entry that cannot be read).
 * -Dlink=URI starts the app from that link instead of the launcher. The app's own activity that it starts for a result (the crop
 * screen) is the screen, and the steps act on it, until it finishes.
 * After each step comes what the app handed to the system: activities started, notifications, content given to a WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set as a property so Phone below reads the same file as the default.
        if (System.getProperty("standin.data") == null) {
            System.setProperty("standin.data", "stubs/server/standin-data.json");
        }
        // The servers close when the run ends, even when a step throws.
        try (stubs.server.StandInServers servers = stubs.server.StandInServers.start()) {
            // the app's log (logcat) goes to a file
            org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(
                    new java.io.FileOutputStream(System.getProperty("app.log", "target/app.log")), true);
            Application app = Host.install();
            Phone phone = new Phone(servers, System.getProperty("standin.data"));
            // Host.link gives null when no activity of the app takes the link.
            Intent launch = System.getProperty("link") != null ? Host.link(System.getProperty("link"))
                    : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainDrawerActivity.class.getName());
            if (launch == null) {
                throw new IllegalArgumentException("no activity of the app takes the link " + System.getProperty("link"));
            }
            // setup() takes the activity through create, start and resume, so it shows before the
            // first description.
            ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class, launch).setup();
            android.app.Activity activity = controller.get();
            System.out.println("== started" + (System.getProperty("link") != null ? " from " + launch.getData() : "") + "\n" + Screen.describe(activity));
            // Lets the app's start-up timers fire before any step.
            Screen.run(3000);
            System.out.println("== after the app's timers\n" + Screen.describe(activity) + Screen.handedOver(activity));
            // A step's text cannot hold ';'; empty pieces, such as after a trailing ';', are
            // skipped.
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                // Everything after the first ':' is the argument, so a link URI keeps its own
                // colons.
                String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
                // Steps with no result of their own (wait, back, show) count as done.
                boolean done = true;
                if (step.startsWith("tap:")) {
                    done = Screen.tap(activity, arg);
                } else if (step.startsWith("type:")) {
                    // ID is before the first '=', the text after it, so the text may itself hold
                    // '='.
                    done = Screen.type(activity, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                } else if (step.startsWith("pin:")) {
                    // No mail yet gives a null PIN and the step is not done.
                    String pin = servers.outbox().lastPinFor(arg.substring(arg.indexOf('=') + 1));
                    done = pin != null && Screen.type(activity, arg.substring(0, arg.indexOf('=')), pin);
                } else if (step.equals("allow") || step.equals("deny")) {
                    done = Host.answerPermissionRequest(activity, step.equals("allow"));
                } else if (step.startsWith("wait:")) {
                    // Whole seconds: wait:2 runs the app for about 2 s.
                    Screen.run(Long.parseLong(arg) * 1000);
                } else if (step.equals("back")) {
                    Screen.back(activity);
                } else if (step.startsWith("menu:")) {
                    done = Screen.menu(activity, arg);
                } else if (step.startsWith("action:")) {
                    done = Screen.action(activity, arg);
                } else if (step.startsWith("pick:")) {
                    done = Screen.pick(activity, arg);
                } else if (step.startsWith("notification:")) {
                    done = Screen.tapNotification(arg);
                } else if (step.startsWith("link:")) {
                    Intent link = Host.link(arg);
                    done = link != null;
                    // The app's activity for the link replaces the controller the next steps act
                    // on.
                    controller = done ? Host.start(controller, link) : controller;
                } else if (step.startsWith("photo:")) {
                    java.nio.file.Path picture = java.nio.file.Paths.get(arg);
                    // A file that does not exist goes as null: an entry the app cannot read.
                    done = Host.pickPhoto(controller.get(), java.nio.file.Files.exists(picture) ? java.nio.file.Files.readAllBytes(picture) : null);
                } else if (step.equals("outbox")) {
                    System.out.println("== outbox\n" + servers.outbox().mails());
                    // These only print; they neither let the app run nor describe the screen.
                    continue;
                } else if (step.equals("server")) {
                    System.out.println("== server\n" + phone.received());
                    continue;
                } else if (Phone.handles(step)) {
                    done = phone.step(step, arg);
                } else if (!step.equals("show")) {
                    // An unknown step is reported as not done, but the screen is still described.
                    done = false;
                }
                // Before the screen is read, any drawer slide finishes and the app gets 1.5 s to
                // answer the step.
                Screen.slide(activity);
                Screen.run(1500);
                String missed = Screen.missed();
                StringBuilder started = new StringBuilder();
                // An activity the app started becomes the top screen, so later steps act on it.
                controller = Host.startedActivities(controller, started);
                activity = Host.top(controller);
                System.out.println("== " + step + (done ? "" : "  (nothing to do: " + (missed != null ? missed : "not on the screen") + ")")
                        + "\n" + Screen.describe(activity) + started + Screen.handedOver(activity));
            }
            // Only the last controller is taken down.
            controller.pause().stop().destroy();
            phone.close();
            Host.stop();
        }
    }
}
