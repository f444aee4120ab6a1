package be.fleetanddrivercare.drivingapp.launcher;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Android's LocationManager as an app that targets SDK 28 sees it: the GpsStatus listener calls
 * work (Robolectric's own refuses them on every SDK above 30, whatever the app targets).
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
    /**
     * Per location manager instance. Listeners are only kept here and never called.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Add and remove may come from different threads of the app.
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.add(listener);
        }
        // True: the listener is registered, as Android answers.
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            gpsStatusListeners.remove(listener);
        }
    }
}
