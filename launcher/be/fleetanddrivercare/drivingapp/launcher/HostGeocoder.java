package be.fleetanddrivercare.drivingapp.launcher;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's geocoding service as the host gives it: each place that the data file lists under
 * "places" (Phone) or a test names answers for the points within about a kilometre of it; other
 * points have no address. Named in robolectric.properties.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /**
     * Keys are compared by array identity, so placing the same point twice makes two entries.
     * Insertion order decides which come first.
     */
    private static final Map<double[], Address> places = new LinkedHashMap<>();

    /** A place and its address (locality, admin area, country code). */
    public static void place(double lat, double lon, String locality, String adminArea, String countryCode) {
        Address a = new Address(Locale.getDefault());
        a.setLocality(locality);
        a.setAdminArea(adminArea);
        a.setCountryCode(countryCode);
        places.put(new double[] {lat, lon}, a);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder present so that the app asks it.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Map.Entry<double[], Address> e : places.entrySet()) {
            // A 0.01° box each way, about 1.1 km north-south and less east-west away from the
            // equator. maxResults 0 gives an empty list.
            if (found.size() < maxResults && Math.abs(e.getKey()[0] - latitude) < 0.01 && Math.abs(e.getKey()[1] - longitude) < 0.01) {
                found.add(e.getValue());
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
