package com.talvario.drivewell;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void newUserSeesWelcome() {
        be.fleetanddrivercare.drivingapp.launcher.Host.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainDrawerActivity.class.getName());
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, launch).setup().get();
        Screen.run(3000);
        View root = activity.getWindow().getDecorView();
        assertNotNull(Screen.find(root, "register"));
        assertNotNull(Screen.find(root, "login"));
    }
}
