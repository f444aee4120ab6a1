/*
 * Keeps per-tag status keyed by MAC address, a snapshot of the current tag, an in-memory queue of
 * impact alerts, and a queue of tag location requests that is persisted in preferences as JSON.
 * The build methods read the current-tag snapshot to fill panic alerts and location requests. The
 * send methods drain their queue from the head, one network task per item, and stop at the first
 * failure so unsent items remain for the next call. The object's own monitor guards the tag map
 * and the current summary, and each queue is guarded by its own monitor. Network calls run with no
 * lock held.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.ImpactAlert;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;
import com.talvario.drivewell.common.TagConnectionRequest;
import com.talvario.drivewell.common.TagLocationRequest;
import com.talvario.drivewell.common.TagStatus;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 hold tag status
 */
final public class TagStatusManager {
    final private static String LOG = "TagStatusManager";

    final Context context;
    final SyncedClock clock;
    final SharedPreferences prefs;
    TagStatusSummary currentSummary; // current tag, null if none
    final Map<String, TagStatus> tagStatuses = new HashMap<String, TagStatus>(); // key is macAddress
    /**
     * Ordered by insertion, with the earliest at the head. Only its own monitor guards it, and it
     * is not persisted.
     */
    final Deque<ImpactAlert> impactAlerts = new ArrayDeque<ImpactAlert>();

    /**
     * Never null once the constructor returns. It is assigned only there and is used as its own
     * lock.
     */
    Deque<TagLocationRequest> locationRequests; // persisted in prefs
    /**
     * 15*60*1000 = 900,000 ms, which is 15 minutes. Alerts older than this when sending starts are
     * discarded unsent.
     */
    public final long alertMaxAgeMs = 15*60*1000;
    private final FilterEngineIF filterEngine;
    /**
     * Injected instance used only to serialize impact alerts for the engine. The location queue
     * uses createGson instead.
     */
    private final com.google.gson.Gson gson;


    public TagStatusManager(Context context, SyncedClock clock, SharedPreferences prefs, FilterEngineIF filterEngine,
                     com.google.gson.Gson gson) {
        this.context = context;
        this.clock = clock;
        this.prefs = prefs;
        this.filterEngine = filterEngine;
        this.gson = gson;

        // Returns null when nothing is stored or the stored JSON failed to parse, so either case
        // starts an empty queue.
        locationRequests = loadLocationRequests();
        if (locationRequests == null) {
            locationRequests = new ArrayDeque<TagLocationRequest>();
        }
    }

    /**
     get the unique TagStatus instance corresponding to the supplied MAC address
     and mark it as recently connected;
     thread safe
     */
    TagStatus getTagStatus(byte[] macAddress) {
        // The byte address is converted to its string key outside the lock, so only the map access
        // is serialized.
        final String mac = TagStatus.parseMac(macAddress);

        synchronized(this) {
            // The first sighting of a MAC creates its entry, and later calls return that same
            // instance. Every call marks it recently connected.
            if (!tagStatuses.containsKey(mac)) {
                tagStatuses.put(mac, new TagStatus(mac));
            }
            TagStatus tagStatus = tagStatuses.get(mac);
            tagStatus.setRecentlyConnected(true);
            return tagStatus;
        }
    }

    /**
     thread safe
     */
    synchronized boolean hasCurrentTag() {
        return currentSummary != null;
    }

    /**
     thread safe
     */
    synchronized PanicAlert buildPanicAlert(long timestampMs) {
        // Integer division turns milliseconds into whole seconds, for example 12,345 ms into 12.
        long timestamp = timestampMs/1000;
        if (currentSummary == null) {
            // With no current tag, the alert carries a null MAC and zero counts.
            return new PanicAlert(timestamp, null, 0, 0);
        } else {
            return new PanicAlert(timestamp, currentSummary.tagMacAddress, currentSummary.connectionCount, currentSummary.tripCount);
        }
    }

    /**
     thread safe
     */
    synchronized TagLocationRequest buildLocationRequest(String drivingActivity, Location location) {
        // A trip counts as registered only when drivingActivity equals the current tag's MAC. If
        // it is null or differs, registered is false and the connection count is 0, but the given
        // drivingActivity is still sent as the trip MAC.
        boolean registered = drivingActivity != null && currentSummary != null && currentSummary.tagMacAddress.equals(drivingActivity);
        final String tripMacAddress = drivingActivity;
        final int connectionCount = registered ? currentSummary.connectionCount : 0;
        return new TagLocationRequest(tripMacAddress, connectionCount, registered, new LocationTuple(clock, location));
    }

    /**
     thread safe
     */
    synchronized void setCurrentTag(TagStatus tagStatus) {
        if (tagStatus == null) {
            this.currentSummary = null;
        } else {
            // The summary copies the MAC and counts at this moment. Later changes to the TagStatus
            // show only after setCurrentTag is called again.
            this.currentSummary = new TagStatusSummary(this, tagStatus);
        }
    }

    /**
     return false only if every request was sent successfully, else true
     */
    boolean sendRecentlyConnectedTags() {
        // The requests are collected under the lock and sent after it is released, so network time
        // never holds the manager's monitor.
        List<TagConnectionRequest> requests = new ArrayList<TagConnectionRequest>();

        // collect the recently connected tags atomically
        synchronized(this) {
            for (TagStatus ts : tagStatuses.values()) {
                if (ts.isRecentlyConnected()) {
                    TagConnectionRequest csr = new TagConnectionRequest(ts);
                    requests.add(csr);
                }
            }
        }

        // If no tag is recently connected, status stays null and the method returns true.
        NetworkResultStatus status = null;
        int sent = 0;
        int total = requests.size();

        for (TagConnectionRequest request : requests) {
            TagStatusTask task = new TagStatusTask(request, context, clock, prefs);
            status = task.execute();
            // Sending stops at the first failure, and the remaining requests are not attempted in
            // this call.
            if (status != NetworkResultStatus.SUCCESS) {
                break;
            }
            sent++;
            // otherwise keep sending
        }
        if (total > 0) {
            CLog.i(LOG, "registerRecentlyConnectedTags sent " + sent + "/" + total + (status == NetworkResultStatus.SUCCESS ? "" : " error=" + status));
        }
        return status != NetworkResultStatus.SUCCESS;
    }

    boolean sendImpactAlerts() {
        // For example, at now = 1,000,000 ms the limit is 100,000. An alert stamped 99,999 is
        // dropped and one stamped 100,000 is kept. Alert timestamps must use the same units as
        // clock.now().
        long old_limit = clock.now()-alertMaxAgeMs;

        synchronized(impactAlerts) {
            for (;;) {
                ImpactAlert alert = impactAlerts.peekFirst();
                if (alert == null) break;
                // Only the head is pruned. Because addImpactAlert appends, the head is the
                // earliest alert added.
                if (alert.getTimestamp() >= old_limit) {
                    break;
                }
                // drop it.
                CLog.w(LOG, "Dropping impact alert that is too old");
                impactAlerts.pollFirst();
            }
        }

        int sent = 0;
        int total;

        synchronized(impactAlerts) {
            // total is taken only for the log line. Alerts added while sending are sent too, so
            // sent can exceed total.
            total = impactAlerts.size();
        }
        // send from the top of the list.
        NetworkResultStatus status = null;

        for (;;) {
            ImpactAlert alert;

            synchronized(impactAlerts) {
                // The alert is peeked, not removed, so a failed send leaves it at the head for the
                // next call. The lock is released before the network call.
                alert = impactAlerts.peekFirst();
            }

            if (alert == null) break;

            ImpactAlertTask task = new ImpactAlertTask(alert, context, clock, prefs);
            status = task.execute();
            if (status != NetworkResultStatus.SUCCESS) {
                break;
            }
            sent++;
            synchronized(impactAlerts) {
                // The alert leaves the queue only after its send succeeded.
                ImpactAlert removedAlert = impactAlerts.pollFirst();
            }
        }

        if (total > 0) {
            CLog.i(LOG, "sendImpactAlerts sent " + sent + "/" + total + (status == NetworkResultStatus.SUCCESS ? "" : " error=" + status));
        }

        // An empty queue leaves status null, which also returns true.
        return status != NetworkResultStatus.SUCCESS;
    }

    /**
     thread safe
     @return false only if every request was sent successfully, else true
     */
    boolean sendTagLocations() {
        int sent = 0;
        int total;
        NetworkResultStatus status = null;

        synchronized(locationRequests) {
            total = locationRequests.size();
        }

        for (;;) {
            TagLocationRequest request;

            synchronized(locationRequests) {
                // As with impact alerts, the request stays queued during the send and is removed
                // only after it succeeds.
                request = locationRequests.peekFirst();
            }

            if (request == null) break;

            TagLocationTask requestLocationTask = new TagLocationTask(request, context, clock, prefs);
            status = requestLocationTask.execute();

            if (status != NetworkResultStatus.SUCCESS) {
                break;
            }

            sent++;
            synchronized(locationRequests) {
                TagLocationRequest removedRequest = locationRequests.pollFirst();
            }
        }

        if (total > 0) {
            CLog.i(LOG, "sendTagLocations sent " + sent + "/" + total + (status == NetworkResultStatus.SUCCESS ? "" : " error=" + status));
            if (sent > 0) {
                // Persist only when something was removed; saving reads locationRequests while
                // holding the queue's own monitor.
                synchronized(locationRequests) {
                    saveLocationRequests();
                }
            }
        }
        // Returns true both on a failed send and when the queue was empty, because status is then
        // still null.
        return status != NetworkResultStatus.SUCCESS;
    }

    void addImpactAlert(ImpactAlert preAlert, Deque<LocationTuple> locations, boolean fastImpact) {
        // Builds a new alert from preAlert with the fastImpact flag, then attaches the locations.
        // The context is passed along to setLocations.
        final ImpactAlert alertWithLocations = new ImpactAlert(preAlert, fastImpact);

        alertWithLocations.setLocations(locations, context);
        final String json_alert = gson.toJson(alertWithLocations);

        // The engine receives the JSON under the list key "impact" before the alert is queued for
        // the server.
        filterEngine.pushJSONListEntry("impact", json_alert);

        CLog.i(LOG, "addImpactAlert");
        synchronized (impactAlerts) {
            impactAlerts.addLast(alertWithLocations);
        }
    }

    /**
     thread safe
     */
    public void addLocationRequest(TagLocationRequest request) {
        // Adding and saving share one lock, so the stored JSON always matches the queue at that
        // point.
        synchronized(locationRequests) {
            locationRequests.addLast(request);
            saveLocationRequests();
        }
        CLog.i(LOG, "addLocationRequest request=" + request + " size=" + locationRequests.size());
    }

    /**
     * The caller must hold the locationRequests monitor, since this reads the queue. Both callers
     * do.
     */
    private void saveLocationRequests() {
        final SharedPreferences.Editor editor = prefs.edit();
        if (locationRequests.size() == 0) {
            // An empty queue removes the key instead of storing an empty list, so the next load
            // returns null and starts a fresh deque.
            editor.remove("com.talvario.drivewell.service.POST_TAG_LOCATION_JSON");
        } else {
            // The TypeToken supplies the full generic type, so Gson writes each element as a
            // TagLocationRequest.
            final String json = createGson().toJson(locationRequests, new TagLocationRequestSerializeType(this).getType());
            editor.putString("com.talvario.drivewell.service.POST_TAG_LOCATION_JSON", json);
        }
        editor.apply();
    }

    private Deque<TagLocationRequest> loadLocationRequests() {
        Deque<TagLocationRequest> deque = null;
        String json = prefs.getString("com.talvario.drivewell.service.POST_TAG_LOCATION_JSON", null);
        if (json != null) {
            final com.google.gson.Gson gson = createGson();
            try {
                deque = gson.fromJson(json, new TagLocationRequestDeserializeType(this).getType());
            } catch (JsonSyntaxException jse) {
                CLog.e(LOG, "loadLocationRequests: Could not parse");
                // restart
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("com.talvario.drivewell.service.POST_TAG_LOCATION_JSON");
                editor.apply();
            }
        }
        return deque;
    }

    private com.google.gson.Gson createGson() {
        com.google.gson.GsonBuilder b = new com.google.gson.GsonBuilder();
        // A serializer and a deserializer are registered separately for Date and for TimeZone, so
        // they control both writing and reading the stored queue.
        b.registerTypeAdapter(Date.class, new DateDeserializer());
        b.registerTypeAdapter(Date.class, new DateSerializer());
        b.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        b.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        // Field names are written in lower case with underscores, so a field named connectionCount
        // is stored as connection_count. Stored JSON depends on this setting.
        b.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        return b.create();
    }
}
