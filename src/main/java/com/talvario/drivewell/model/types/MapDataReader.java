/*
 * Loads a drive's saved data from app-private storage and turns it into map trip objects, each
 * with a bounding box. getPendingDrive streams a file with one JSON location per line from the
 * pending directory and keeps the newest 250 valid locations. getScoredDrive parses a single gzip
 * JSON results document into events and waypoints. Both methods share the one Gson instance built
 * in the constructor with custom Date and TimeZone adapters. Both compute the box as the running
 * minimum and maximum of latitude and longitude.
 */
package com.talvario.drivewell.model.types;

import android.content.Context;

import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.common.CompressionType;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.service.CLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Reads drive data from disk and converts them to model objects to be consumed for drawing/ rendering the data on the screen.
 */
public class MapDataReader {
    private static final String TAG = "ViewDataReader";
    private static final boolean DEBUG = false;
    /**
     * Built once and reused by both readers, so every parse follows the same date, time-zone and
     * field-naming rules.
     */
    final Gson mGson;
    final Context mContext;

    public MapDataReader(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        // Maps camelCase Java field names to lower-case, underscore-separated JSON keys, on top of
        // the adapters registered above.
        mGson = gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        mContext = context;
    }

    /**
     * Helper function that allows creation of viewable not-yet-scored drive object. Returns null if no pending
     * file exists for the drive.
     */
    public MapUnscoredTrip getPendingDrive(String driveId) {
        // These stay zero if no line parses, so an empty file yields a box of all zeros and an
        // empty location list.
        float dbox_min_lat = 0.0F;
        float dbox_max_lat = 0.0F;
        float dbox_min_lon = 0.0F;
        float dbox_max_lon = 0.0F;

        // Context.getDir creates the private directory if it does not exist yet.
        File dir = mContext.getDir("pending", Context.MODE_PRIVATE);
        // Keep only the most recent locations so that rendering the pending drive isn't flooded with points
        ArrayDeque<SimpleLocation> goodLocations = new ArrayDeque<SimpleLocation>();

        try {
            boolean compressed=true;
            // The gzip copy is preferred and the plain file named by the bare drive ID is the
            // fallback; the compressed flag records which one was found.
            File f = new File(dir, driveId+".gz");
            if (!f.exists()) {
                f= new File(dir, driveId);
                compressed=false;
            }

            // Only a missing file gives null. Read or parse failures later still return a trip
            // built from whatever was read.
            if (!f.exists()) {
                CLog.w(TAG, "Could not find visuals file for drive " + driveId);
                return null;
            }

            FileInputStream fis = new FileInputStream(f);
            InputStream is;
            if (compressed)
                is = new GZIPInputStream(fis);
            else
                is = fis;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            // The bounding box is computed while parsing each location.

            boolean first_location_read = false;


            // Each line is parsed on its own, so a line that is not valid JSON is skipped without
            // stopping the rest.
            String pins_line = reader.readLine();
            while (pins_line != null) {
                SimpleLocation loc;
                try {
                    loc = mGson.fromJson(pins_line, SimpleLocation.class);

                    // Only locations that pass checkIntegrity enter the list. The box below is
                    // still widened by every parsed line, including rejected ones.
                    if (loc.checkIntegrity()) {
                        goodLocations.addLast(loc);

                        // Caps the deque at 250 entries. Adding the 251st valid location drops the
                        // oldest, so the list then holds valid locations 2 through 251.
                        if (goodLocations.size() > 250) {
                            goodLocations.removeFirst();
                        }
                    }

                    // The first parsed location seeds all four bounds; otherwise the zero start
                    // values would drag the box toward latitude 0, longitude 0.
                    if (!first_location_read) {
                        first_location_read = true;
                        dbox_min_lat = (float) loc.getLatitude();
                        dbox_max_lat = (float) loc.getLatitude();
                        dbox_min_lon = (float) loc.getLongitude();
                        dbox_max_lon = (float) loc.getLongitude();
                    }

                    // For example, locations (10, 20) then (12, 18) give a latitude range of 10 to
                    // 12 and a longitude range of 18 to 20.
                    if (loc.getLatitude() > dbox_max_lat)
                        dbox_max_lat = (float) loc.getLatitude();

                    if (loc.getLatitude() < dbox_min_lat)
                        dbox_min_lat = (float) loc.getLatitude();

                    if (loc.getLongitude() < dbox_min_lon)
                        dbox_min_lon = (float) loc.getLongitude();

                    if (loc.getLongitude() > dbox_max_lon)
                        dbox_max_lon = (float) loc.getLongitude();


                } catch (JsonSyntaxException jse) {
                    // skip lines that aren't valid JSON
                }
                pins_line = reader.readLine();
            }

            // Closing the reader also closes the gzip and file streams beneath it.
            reader.close();
        } catch (Exception e) {
            // Errors are logged but not rethrown; the trip is still built from the locations read
            // before the failure.
            CLog.e(TAG, e.toString(), e);
        }

        // BoundingBox takes min lat, min lon, max lat, max lon in that order. The deque is copied
        // into a list, oldest location first.
        return new MapUnscoredTrip(new BoundingBox(dbox_min_lat, dbox_min_lon, dbox_max_lat, dbox_max_lon), new ArrayList<SimpleLocation>(goodLocations));
    }

    /**
     * Helper function that allows creation a scored (completely finished) drive. Returns null if the results file
     * cannot be read or parsed.
     */
    public MapScoredTrip getScoredDrive(String driveId) {
        ArrayList<MapEvent> mapEvents = new ArrayList<MapEvent>();
        ArrayList<MapWaypoint> mapWaypoints = new ArrayList<MapWaypoint>();
        String s;

        File dir = mContext.getDir("results", Context.MODE_PRIVATE);
        try {
            // Asks for gzip decoding of the whole results file as one string. An IOException here
            // returns null, with no partial trip.
            s = FileUtils.readFileToString(TAG, dir, driveId, CompressionType.GZIP);
            // Logs -1 as the size when no string came back.
            CLog.i(TAG,"readFile "+driveId+" size="+(null!=s?s.length():-1));
        } catch (IOException ioe) {
            CLog.w(TAG, "cannot read scored drive " + driveId + " file");
            return null;
        }

        // Any exception while parsing or mapping is logged below and the method returns null, so a
        // half-built scored trip is never returned.
        try {
            JsonMapData json = mGson.fromJson(s, JsonMapData.class);

            for (JsonEvent jevent : json.events) {
                // Events without a timestamp are dropped.
                if (jevent.ts == null) {
                    continue;
                }

                MapEvent event;
                // File codes 1 to 4 map to PHONE_MOVED, HARD_BRAKE, HARD_TURN and HARD_ACCEL.
                // These codes differ from MapEventType.getValue; for example, code 1 is
                // PHONE_MOVED, whose value is 3.
                switch (jevent.event_type) {
                    case 1:
                        event = new MapEvent(jevent.ts, jevent.lat, jevent.lon, jevent.value, jevent.speed_kmh, jevent.severe, jevent.minor, MapEventType.PHONE_MOVED);
                        mapEvents.add(event);
                        break;

                    case 2:
                        event = new MapEvent(jevent.ts, jevent.lat, jevent.lon, jevent.value, jevent.speed_kmh, jevent.severe, jevent.minor, MapEventType.HARD_BRAKE);
                        mapEvents.add(event);
                        break;

                    case 3:
                        event = new MapEvent(jevent.ts, jevent.lat, jevent.lon, jevent.value, jevent.speed_kmh, jevent.severe, jevent.minor, MapEventType.HARD_TURN);
                        mapEvents.add(event);
                        break;

                    case 4:
                        event = new MapEvent(jevent.ts, jevent.lat, jevent.lon, jevent.value, jevent.speed_kmh, jevent.severe, jevent.minor, MapEventType.HARD_ACCEL);
                        mapEvents.add(event);
                        break;

                    default:
                        // An unknown code is logged and that event is skipped, without failing the
                        // whole parse.
                        CLog.i(TAG, "unrecognized Event type returned = " + jevent.event_type);
                }
            }

            // The box is built from waypoints only; event positions never widen it.
            float dbox_min_lat = 0.0F;
            float dbox_max_lat = 0.0F;
            float dbox_min_lon = 0.0F;
            float dbox_max_lon = 0.0F;

            // The bounding box is computed while walking the waypoints.
            boolean first_location_read = false;
            for (JsonWaypoint jwaypoint : json.waypoints) {
                // Waypoints without a timestamp are neither listed nor counted in the box.
                if (jwaypoint.ts == null) {
                    continue;
                }

                MapWaypoint waypoint = new MapWaypoint(jwaypoint.lat, jwaypoint.lon, jwaypoint.ts, jwaypoint.avg_moving_speed_kmh, jwaypoint.max_speed_kmh, jwaypoint.speed_limit_kmh, jwaypoint.phone_motion, jwaypoint.display_code, jwaypoint.prepended);
                mapWaypoints.add(waypoint);



                // As in the pending reader, the first kept waypoint seeds all four bounds so the
                // zero start values do not leak into the box.
                if (!first_location_read) {
                    first_location_read = true;
                    dbox_min_lat = jwaypoint.lat;
                    dbox_max_lat = jwaypoint.lat;
                    dbox_min_lon = jwaypoint.lon;
                    dbox_max_lon = jwaypoint.lon;
                }



                if (jwaypoint.lat > dbox_max_lat)
                    dbox_max_lat = jwaypoint.lat;

                if (jwaypoint.lat < dbox_min_lat)
                    dbox_min_lat = jwaypoint.lat;

                if (jwaypoint.lon < dbox_min_lon)
                    dbox_min_lon = jwaypoint.lon;

                if (jwaypoint.lon > dbox_max_lon)
                    dbox_max_lon = jwaypoint.lon;

            }
            // Events and waypoints keep the order they had in the file.
            MapScoredTrip mst = new MapScoredTrip(new BoundingBox(dbox_min_lat, dbox_min_lon, dbox_max_lat, dbox_max_lon), mapEvents, mapWaypoints);
            return mst;

        } catch (Exception e) {
            CLog.e(TAG, "cannot parse drive "+driveId+" results", e);
        }

        return null;
    }
}
