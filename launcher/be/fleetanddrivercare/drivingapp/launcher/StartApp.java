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
 * tap:TEXT_OR_ID, type:ID=TEXT, wait:SECONDS, back, show, outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        {
            Application app = Host.install();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainDrawerActivity.class.getName());
            ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class, launch).setup();
            MainDrawerActivity activity = controller.get();
            System.out.println("== started\n" + Screen.describe(activity));
            Screen.run(3000);
            System.out.println("== after the app's timers\n" + Screen.describe(activity));
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
                boolean done = true;
                if (step.startsWith("tap:")) {
                    done = Screen.tap(activity, arg);
                } else if (step.startsWith("type:")) {
                    done = Screen.type(activity, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                } else if (step.startsWith("wait:")) {
                    Screen.run(Long.parseLong(arg) * 1000);
                } else if (step.equals("back")) {
                    activity.onBackPressed();
                } else if (step.equals("outbox")) {
                    System.out.println("== outbox\n" + "");
                    continue;
                } else if (!step.equals("show")) {
                    done = false;
                }
                Screen.run(1500);
                System.out.println("== " + step + (done ? "" : "  (nothing to do: not on the screen)") + "\n" + Screen.describe(activity));
            }
            controller.pause().stop().destroy();
            Host.stop();
        }
    }
}
