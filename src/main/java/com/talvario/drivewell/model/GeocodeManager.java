/*
 * Keeps a SQLite geocode table of coordinates and fills in locality, admin area and country for
 * each row using Android's Geocoder. getGeocodeResult and addLatLon match points by their
 * coordinates rounded to three decimals, and insert a row when none matches. updateGeocodes looks
 * up names for rows not yet geocoded, at most five attempts per row; onHeartbeat runs it on a new
 * thread for each Heartbeat event. While the static cleaned flag is false, updateGeocodes first
 * prunes old rows that no visible trip uses. A change of display language clears all stored names
 * so they are fetched again, and writes lock on the database object.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.GeocodeResult;
import com.talvario.drivewell.model.types.Heartbeat;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class GeocodeManager extends PreferenceCache
{
    /**
     * Static, so once any instance has run the cleanup, later updateGeocodes calls skip it. The
     * flag is set even when the cleanup caught and logged an exception.
     */
    static boolean cleaned;
    final SQLiteDatabase database;
    final Geocoder geocoder;
    
    static {
        GeocodeManager.cleaned = false;
    }
    
    GeocodeManager(final ModelHost a_modelHost, final SQLiteDatabase a_sqLiteDatabase) {
        super(a_modelHost);
        this.database = a_sqLiteDatabase;
        // A Geocoder built from only a context uses the default locale, so the returned names
        // follow the current language.
        this.geocoder = new Geocoder(a_modelHost.getContext());
    }
    
    /**
     * Returns the environment clock, which is compared against insert_ts in the one-week cutoff
     * and stored into it by addLatLon.
     */
    private long now() {
        return environment.getTime();
    }
    
    /**
     * Adds the start and end point of every row with hide=0 in table s to the set. Each point is
     * rounded the way addLatLon rounds the geocode lat/lon columns, so equal places give equal
     * LatLng keys; for example, a start of (45.12349, -75.6) becomes (45.123, -75.6).
     */
    private void loadLatLngs(final String s, final Set<LatLng> set) {
        Cursor query = null;
        try {
            query = this.database.query(s, new String[] { "start_lat", "start_lon", "end_lat", "end_lon" }, "hide=0", null, null, null, null, null);
            while (query.moveToNext()) {
                set.add(new LatLng(this.roundCoordinate(query.getDouble(0)), this.roundCoordinate(query.getDouble(1))));
                set.add(new LatLng(this.roundCoordinate(query.getDouble(2)), this.roundCoordinate(query.getDouble(3))));
            }
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }
    
    /**
     * Deletes geocode rows whose rounded point matches no visible trip endpoint and whose age
     * passes the cutoff. Newer unmatched rows are only counted as unused for the log. Ids are
     * collected during the scan and deleted afterwards, and any exception is logged rather than
     * thrown, so an error midway leaves earlier deletes in place.
     */
    private void cleanGeocodingTable() {
        Cursor cursor = null;
        try {
            final HashSet<LatLng> set = new HashSet<LatLng>();
            this.loadLatLngs("trips", set);
            // entries not used by any visible trip are removed once they are older than a week
            final long cutoff = this.now() - 604800000L;
            cursor = this.database.query("geocode", new String[] { "id", "lat", "lon", "insert_ts" }, null, null, null, null, null, null);
            final ArrayList<Long> list = new ArrayList<Long>();
            // Taken before the scan and logged as prev, so the log shows the row count before
            // deleting.
            final int count = cursor.getCount();
            int n = 0;
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final long insertTs = cursor.getLong(3);
                // The stored lat/lon are rounded again so values read back from SQLite produce the
                // same LatLng keys that loadLatLngs built.
                if (!set.contains(new LatLng(this.roundCoordinate(cursor.getDouble(1)), this.roundCoordinate(cursor.getDouble(2))))) {
                    if (insertTs < cutoff) {
                        list.add(id);
                    }
                    else {
                        ++n;
                    }
                }
            }
            // Deletes run after the read loop, one per id, under the same lock the other writers
            // hold.
            synchronized (this.database) {
                for (final Long n2 : list) {
                    this.database.delete("geocode", "id = ?", new String[] { "" + n2 });
                }
            }
            CLog.i("GeocodeManager", "cleanGeocodingTable deleted=" + list.size() + " prev=" + count + " unused=" + n);
        }
        catch (Exception ex) {
            CLog.e("GeocodeManager", "cleanGeocodingTable", ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * When storeStringIfChanged reports a new display language under the GEOCODED_LANGUAGE
     * preference, every row's names are cleared and its attempt count and is_geocoded are reset.
     * The next updateGeocodes pass then fetches them again. A null locale or display language only
     * logs a warning.
     */
    public final void onLocaleChanged(final Locale locale) {
        if (locale == null) {
            CLog.w("GeocodeManager", "No default locale");
        }
        else {
            final String displayLanguage = locale.getDisplayLanguage();
            if (displayLanguage == null) {
                CLog.w("GeocodeManager", "No display language");
            }
            else {
                if (this.storeStringIfChanged("com.talvario.drivewell.GEOCODED_LANGUAGE", displayLanguage, "GeocodeManager")) {
                    CLog.i("GeocodeManager", "User changed language to " + displayLanguage);
                    synchronized (this.database) {
                        final ContentValues values = new ContentValues();
                        values.putNull("locality");
                        values.putNull("admin_area");
                        values.putNull("country_code");
                        values.put("geocode_attempt_count", 0);
                        values.put("is_geocoded", 0);
                        // A null where clause makes this update touch every row in the table.
                        this.database.update("geocode", values, null, null);
                    }
                }
            }
        }
    }
    
    /**
     * Visits each row still pending and asks the Geocoder for up to ten addresses at the row's
     * full-precision point. It keeps the first non-null locality, admin area and country code
     * among them, then returns how many rows became fully geocoded and how many were visited.
     * Because the Geocoder call blocks, this must run off the main thread, as onHeartbeat does.
     */
    final GeocodeUpdateResult updateGeocodes() {
        if (!GeocodeManager.cleaned) {
            this.cleanGeocodingTable();
            GeocodeManager.cleaned = true;
        }
        int geocoded = 0;
        int processed = 0;
        Cursor query = null;
        try {
            // The attempt limit of five is enforced only here, by leaving rows at five or more out
            // of the pass.
            query = this.database.query("geocode", new String[] { "id", "lat_full", "lon_full", "geocode_attempt_count" }, "is_geocoded=0 and geocode_attempt_count<5", null, null, null, null, null);
            while (query.moveToNext()) {
                final long id = query.getLong(0);
                final double lat = query.getDouble(1);
                final double lon = query.getDouble(2);
                final long attemptCount = query.getLong(3);
                ++processed;
                final List<Address> fromLocation = this.geocoder.getFromLocation(lat, lon, 10);
                // A null or empty answer skips the row without raising geocode_attempt_count, so
                // the same point is tried again on every pass.
                if (fromLocation == null || fromLocation.isEmpty()) {
                    CLog.i("GeocodeManager", "geo lookup failed for lat=" + lat + " lon=" + lon);
                    continue;
                }
                String s = null;
                String s2 = null;
                String s3 = null;
                // Each field takes the first non-null value across the addresses. For example,
                // localities of null then Riverside keep Riverside, and a later address never
                // replaces a value already found.
                for (final Address address : fromLocation) {
                    if (s == null) {
                        s = address.getLocality();
                    }
                    if (s2 == null) {
                        s2 = address.getAdminArea();
                    }
                    String countryCode;
                    if (s3 == null) {
                        countryCode = address.getCountryCode();
                    }
                    else {
                        countryCode = s3;
                    }
                    s3 = countryCode;
                }
                final ContentValues values = new ContentValues();
                if (s != null) {
                    values.put("locality", s);
                }
                if (s2 != null) {
                    values.put("admin_area", s2);
                }
                if (s3 != null) {
                    String s4 = s3;
                    // The code CA is stored as the word Canada; every other country code is stored
                    // as returned.
                    if ("CA".equals(s3)) {
                        s4 = "Canada";
                    }
                    values.put("country_code", s4);
                }
                // Only a row with all three fields counts as geocoded. A partial row keeps what
                // was found and is retried until its fifth attempt, after which the query no
                // longer selects it.
                if (s != null && s2 != null && s3 != null) {
                    values.put("is_geocoded", 1);
                    ++geocoded;
                }
                // The count rises for every row that got a non-empty answer, complete or not.
                values.put("geocode_attempt_count", attemptCount + 1L);
                synchronized (this.database) {
                    this.database.update("geocode", values, "id = ?", new String[] { "" + id });
                }
            }
        }
        catch (IOException ex) {
            CLog.w("GeocodeManager", "update " + ex.getMessage());
        }
        catch (Exception ex2) {
            CLog.e("GeocodeManager", "update", ex2);
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        return new GeocodeUpdateResult(this, geocoded, processed);
    }
    
    /**
     * Each foreground heartbeat geocodes the pending rows off the main thread; when a place was
     * found, the trip list is reloaded so the new names show.
     */
    @Subscribe
    public final void onHeartbeat(final Heartbeat heartbeat) {
        // Each heartbeat starts its own thread, so passes can overlap. The writes inside
        // updateGeocodes lock on the database.
        new Thread(new Runnable() {
            public void run() {
                if (updateGeocodes().geocodedCount > 0) {
                    BusProvider.getBus().post(TripListChange.LOCAL);
                }
            }
        }).start();
    }

    /**
     * Rounds to three decimals, about 111 m of latitude, with Math.round. For example, 12.3456
     * becomes 12346 / 1000.0 = 12.346.
     */
    private double roundCoordinate(final double n) {
        return Math.round(1000.0 * n) / 1000.0;
    }
    
    /**
     * Matches on the rounded lat/lon columns, passing the rounded values as strings; only the
     * first row the cursor returns is used. The GeocodeResult carries the caller's unrounded
     * coordinates, not the stored ones.
     */
    private GeocodeLookupResult findGeocode(final double n, final double n2) {
        Cursor query = null;
        try {
            final String[] array = new String[2];
            array[0] = "" + this.roundCoordinate(n);
            array[1] = "" + this.roundCoordinate(n2);
            query = this.database.query("geocode", new String[] { "id", "locality", "admin_area", "country_code" }, "lat=? and lon=?", array, null, null, null, null);
            if (query.getCount() > 0) {
                query.moveToNext();
                final GeocodeResult result = new GeocodeResult(n, n2, query.getString(1), query.getString(2), query.getString(3));
                return new GeocodeLookupResult(this, true, query.getLong(0), result);
            }
            return new GeocodeLookupResult(this, false, -1L, null);
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }
    
    /**
     * Inserts a row for the point unless it is exactly (0, 0) or its rounded point already has a
     * row. Rounded lat/lon are stored for matching and full lat_full/lon_full for the Geocoder.
     * is_geocoded, the attempt count and the names are not set here, and any exception is logged
     * and swallowed.
     */
    final void addLatLon(final double lat, final double lon) {
        try {
            if ((lat != 0.0 || lon != 0.0) && !this.findGeocode(lat, lon).found) {
                final double roundedLat = this.roundCoordinate(lat);
                final double roundedLon = this.roundCoordinate(lon);
                final ContentValues values = new ContentValues();
                values.put("insert_ts", this.now());
                values.put("lat", roundedLat);
                values.put("lon", roundedLon);
                values.put("lat_full", lat);
                values.put("lon_full", lon);
                synchronized (this.database) {
                    this.database.insert("geocode", null, values);
                }
            }
        }
        catch (Exception ex) {
            CLog.e("GeocodeManager", "addLatLon", ex);
        }
    }
    
    /**
     * Returns null for (0, 0) or on an exception, and otherwise the lookup result. On a miss it
     * also calls addLatLon, which looks the point up again before inserting it, so names for that
     * point appear only after a later updateGeocodes pass.
     */
    final GeocodeLookupResult getGeocodeResult(final double n, final double n2) {
        GeocodeLookupResult addLatLon = null;
        if (n != 0.0 || n2 != 0.0) {
            try {
                final GeocodeLookupResult geocode = this.findGeocode(n, n2);
                if (!geocode.found) {
                    this.addLatLon(n, n2);
                }
                addLatLon = geocode;
            }
            catch (Exception ex) {
                CLog.e("GeocodeManager", "getGeocodeResult", ex);
            }
        }
        return addLatLon;
    }
}
