/*
 * Inflates the layout resources: it launches the main activity so its theme applies, inflates each
 * layout found in the generated R except library-provided groups and the activity's own layout,
 * and then checks that four fixed view ids resolve in the running activity.
 */
package com.talvario.drivewell;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.talvario.drivewell.ui.abstractdrawerapp.IdIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout inflates in the app's themed activity, and the fixed ids find their views. */
    @Test
    public void everyLayoutInflatesAndFixedIdsHold() throws Exception {
        Host.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainDrawerActivity.class.getName());
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, launch).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        int count = 0;
        // The fields are read by reflection, so layouts added later are covered without any change
        // to the test; getInt(null) reads each static id.
        for (Field field : R.layout.class.getFields()) {
            if (field.getName().startsWith("abc_") || field.getName().startsWith("notification_")
                    || field.getName().startsWith("support_") || field.getName().startsWith("select_dialog")
                    || field.getName().startsWith("calligraphy") || field.getName().equals("activity_main")) {
                continue;
            }
            // Passing a fresh parent without attaching to it gives each layout its parent's layout
            // parameters and keeps every inflation separate.
            inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
            count++;
        }
        // The lower bound fails the test if the filter or R leaves fewer than 63 layouts inflated.
        assertEquals(true, count >= 63);
        assertNotNull(activity.findViewById(IdIds.toolbar));
        assertNotNull(activity.findViewById(IdIds.toolbar_title));
        assertNotNull(activity.findViewById(IdIds.drawer_layout));
        assertNotNull(activity.findViewById(IdIds.container));
    }
}
