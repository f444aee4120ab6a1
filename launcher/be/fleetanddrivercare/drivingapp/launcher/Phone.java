package be.fleetanddrivercare.drivingapp.launcher;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.DriveWellService;
import com.talvario.drivewell.api.RecordingLevel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.device.BleTag;
import stubs.server.StandInServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone, its system and the outside devices give the app in a run of the launcher: Bluetooth
 * on, the tags that the data file marks "in_range" (stubs/device BleTag, with the stored trip log the
 * data gives as "trip_log", base64, advertising as reported stolen when it marks them "stolen"), the
 * places the geocoder (HostGeocoder) knows and the contacts in the address book (AddressBook) that the
 * data file lists as "places" and "contacts", and the steps drive:FILE, tag:panic|impact|away|back=MAC,
 * push:KIND,SCREEN,TEXT[,KEY=VALUE...], battery:LEVEL, location:off|on and network:off|wifi|mobile; and what the stand-in servers received
 * since it was last asked (the step server).
 */
public final class Phone implements AutoCloseable {
    private final Application app;
    private final StandInServers servers;
    private final Map<String, BleTag> tags = new LinkedHashMap<>();
    /**
     * Per call name, how many of its posted bodies received has already shown.
     */
    private final Map<String, Integer> postedShown = new HashMap<>();
    /**
     * Counts already shown from each server log. received prints only newer entries.
     */
    private int requestsShown;
    private int uploadsShown;
    private int hitsShown;
    /**
     * Impact events are numbered from 1 for each Phone.
     */
    private int impacts;

    public Phone(StandInServers servers, String dataFile) throws Exception {
        this.servers = servers;
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is on before the tags power on below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the system grants an app that targets SDK 28 Bluetooth scan and connect with BLUETOOTH and BLUETOOTH_ADMIN
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        if (data.has("tags")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tags").entrySet()) {
                JsonObject info = e.getValue().getAsJsonObject();
                // Tags not marked in range are never created, so a tag step naming them returns
                // false.
                if (info.has("in_range") && info.get("in_range").getAsBoolean()) {
                    BleTag tag = new BleTag(e.getKey());
                    if (info.has("trip_log")) {
                        tag.storeTrip(Base64.decode(info.get("trip_log").getAsString(), Base64.DEFAULT));
                    }
                    if (info.has("stolen") && info.get("stolen").getAsBoolean()) {
                        tag.reportedStolen();
                    }
                    // The tag step upper-cases the MAC it looks up, so it finds only keys held in
                    // upper case.
                    tags.put(tag.mac, tag.powerOn());
                }
            }
        }
        // the places the geocoder knows and the contacts in the address book
        if (data.has("places")) {
            for (JsonElement e : data.getAsJsonArray("places")) {
                JsonObject p = e.getAsJsonObject();
                HostGeocoder.place(p.get("lat").getAsDouble(), p.get("lon").getAsDouble(), p.get("locality").getAsString(),
                        p.get("admin_area").getAsString(), p.get("country_code").getAsString());
            }
        }
        // Always registered, even with no contacts, so the last run's rows are cleared and queries
        // get an empty cursor.
        AddressBook.register(data.has("contacts") ? data.getAsJsonArray("contacts") : new com.google.gson.JsonArray());
    }

    public static boolean handles(String step) {
        return step.matches("(drive|tag|push|battery|location|network):.*");
    }

    /** Runs one of this class's steps; false when it has nothing to act on. */
    public boolean step(String step, String arg) throws Exception {
        if (step.startsWith("drive:")) {
            return drive(arg);
        } else if (step.startsWith("tag:")) {
            // Without '=', the whole argument is taken as the MAC and the act is empty, which
            // returns false.
            BleTag tag = tags.get(arg.substring(arg.indexOf('=') + 1).toUpperCase());
            String act = arg.substring(0, Math.max(0, arg.indexOf('=')));
            if (tag == null) {
                return false;
            } else if (act.equals("away")) {
                tag.goOutOfRange();
            } else if (act.equals("back")) {
                tag.comeBackInRange();
            } else if (act.equals("panic")) {
                // the panic start broadcast the service listens for, as PanicAlertTest gives it (no code of the app's turns a tag packet into it)
                app.sendBroadcast(new Intent(app.getPackageName() + ".action.ACTION_START_PANIC"));
            } else if (act.equals("impact")) {
                // the filter engine's impact event, as ImpactAlertTest gives it (FilterEngineStub reads no tag packets)
                Object manager = ((DriveWellService) Host.service(DriveWellService.class.getName()).get()).getManager();
                // The app's event handler, built around the running service's manager so the
                // impact reaches that service.
                Object events = ReflectionHelpers.callConstructor(Class.forName("com.talvario.drivewell.service.EngineEventHandler"),
                        ReflectionHelpers.ClassParameter.from(com.talvario.drivewell.service.TelematicsManager.class, manager));
                ((com.talvario.FilterEngine.EngineEventListener) events).onImpactEvent("{\"tag_impact_id\": " + ++impacts
                        + ", \"tag_time_delta\": 12, \"planar_magnitude\": 3.5, \"duration_ms\": 120, \"log_offset\": 0}");
            } else {
                return false;
            }
        } else if (step.startsWith("push:")) {
            // At most three parts, so commas in the text survive: "alert,home,Hi, you,id=7" gives
            // "alert", "home" and "Hi, you,id=7", which then splits into "Hi, you" and "id=7". An
            // empty SCREEN or TEXT becomes null.
            String[] parts = arg.split(",", 3);
            // TEXT ends where the data fields begin: the first ",KEY=" after it
            String[] rest = (parts.length > 2 ? parts[2] : "").split(",(?=\\w+=)");
            push(app, parts[0], parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null, !rest[0].isEmpty() ? rest[0] : null,
                    java.util.Arrays.copyOfRange(rest, 1, rest.length));
        } else if (step.startsWith("battery:")) {
            // Sticky, so receivers registered later still get the level. A scale of 100 makes
            // LEVEL a percentage, and plugged 0 means on battery.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(arg))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        } else if (step.startsWith("location:")) {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // Any argument other than "on" turns location off.
            shadowOf(lm).setLocationEnabled(arg.equals("on"));
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, arg.equals("on"));
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, arg.equals("on"));
        } else if (step.startsWith("network:")) {
            return network(app, arg);
        }
        return true;
    }

    /**
     * The phone's active network: none ("off"), or a connected Wi-Fi ("wifi") or mobile ("mobile", not
     * roaming) one, then the system's connectivity broadcast (with no connectivity when off); false for
     * another kind.
     */
    public static boolean network(Application app, String kind) {
        if (!kind.matches("off|wifi|mobile")) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0, available, connected.
        shadowOf(cm).setActiveNetworkInfo(kind.equals("off") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, kind.equals("off")));
        return true;
    }

    /**
     * Plays a track (lines "seconds,lat,lon,speed") as GPS fixes, with an activity result every 10 s:
     * in vehicle while it moves, still once it has stopped; after the track, still results until the
     * app ends the trip (at most 5 minutes).
     */
    private boolean drive(String file) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(file));
        long last = -1;
        long nextActivity = 0;
        boolean moving = false;
        for (String line : lines) {
            String[] v = line.split(",");
            // Header lines and lines with fewer than four fields, or a non-numeric time, are
            // skipped.
            if (v.length < 4 || !v[0].trim().matches("\\d+(\\.\\d+)?")) {
                continue;
            }
            // Seconds to milliseconds: "12.5" gives 12500.
            long t = (long) (Double.parseDouble(v[0].trim()) * 1000);
            // Time passes only between fixes, not before the first.
            if (last >= 0) {
                passTime(t - last);
            }
            last = t;
            float speed = Float.parseFloat(v[3].trim());
            // Above 1 m/s counts as moving.
            moving = speed > 1;
            fix(app, Double.parseDouble(v[1].trim()), Double.parseDouble(v[2].trim()), speed, ShadowSystem.currentTimeMillis());
            // One activity result per 10 s of track time: fixes at 0, 4, 8 and 12 s give results
            // at 0 and 12.
            if (t >= nextActivity) {
                activity(app, moving ? DetectedActivity.IN_VEHICLE : DetectedActivity.STILL, 100, ShadowSystem.currentTimeMillis());
                nextActivity = t + 10000;
            }
        }
        // At most 30 rounds of 10 s, which is 5 minutes. It runs at least once when the last fix
        // was moving, then goes on only while recording is HIGH.
        for (int i = 0; i < 30 && (moving || recordingLevel() == RecordingLevel.HIGH); i++) {
            moving = false;
            passTime(10000);
            activity(app, DetectedActivity.STILL, 100, ShadowSystem.currentTimeMillis());
        }
        // False when the file had no usable line.
        return last >= 0;
    }

    /**
     * Lets the phone's clock run on by the given time at the pace of Screen.run (about five times the
     * real pace), the app's threads and a connected tag's own timing keeping up with it.
     */
    private static void passTime(long millis) throws InterruptedException {
        // Steps of 100 ms with a shorter last one: 250 ms passes as 100, 100 and 50. Each step
        // sleeps 20 ms of real time, so the clock runs about five times the real pace.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            Host.deliverStartedServices();
            Thread.sleep(20);
        }
    }

    /** The recording level the service last announced. */
    private RecordingLevel recordingLevel() {
        // LOW when the service has announced nothing. Otherwise the last announcement wins.
        RecordingLevel level = RecordingLevel.LOW;
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if ((app.getPackageName() + ".action.RECORDING_STATE_CHANGE").equals(intent.getAction())) {
                level = intent.getParcelableExtra("extra.RECORDING_STATE_CHANGE_DATA");
            }
        }
        return level;
    }

    /** A GPS fix, as the location manager delivers it to the app's listeners. */
    public static void fix(Application app, double lat, double lon, float speed, long timeMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(timeMs);
        // Taken from the shadowed clock, so it matches the time the app reads.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** An activity-recognition result, sent as Play services does to the PendingIntent the app made for it (none before the app asks). */
    public static void activity(Application app, int type, int confidence, long timeMs) throws PendingIntent.CanceledException {
        // FLAG_NO_CREATE gives null until the app has made this PendingIntent, and then nothing is
        // sent. The request code and action must match the app's.
        PendingIntent pending = PendingIntent.getBroadcast(app, 0,
                new Intent(app.getPackageName() + ".action.USER_ACTIVITY_DATA"), PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence), timeMs, SystemClock.elapsedRealtime());
            pending.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
        }
    }

    /**
     * A GCM data message as the system delivers it: the RECEIVE broadcast to the app's package, with
     * further data fields ("KEY=VALUE") as strings, as GCM gives every data field.
     */
    public static void push(Application app, String collapseKey, String targetView, String text, String... fields) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName());
        intent.putExtra("collapse_key", collapseKey);
        if (targetView != null) intent.putExtra("target_view", targetView);
        if (text != null) intent.putExtra("custom_text", text);
        for (String field : fields) {
            // Split at the first '=', so values may contain '='. A field without '=' throws.
            intent.putExtra(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        app.sendOrderedBroadcast(intent, null);
    }

    /** The requests the stand-in servers answered since the last call, with the bodies they keep, the files and the analytics hits. */
    public String received() {
        StringBuilder out = new StringBuilder();
        List<String> requests = servers.requestLog();
        // Group 1 is the call name after /mobile/v3/.
        Pattern call = Pattern.compile("\\w+ [^/]+/mobile/v3/(\\w+).*");
        for (String request : requests.subList(requestsShown, requests.size())) {
            out.append("  ").append(request).append('\n');
            Matcher m = call.matcher(request);
            // Only answered calls are paired with a body, in order, per call name.
            if (m.matches() && request.endsWith("-> 200")) {
                List<JsonObject> posted = servers.appServer().posted(m.group(1));
                int shown = postedShown.getOrDefault(m.group(1), 0);
                if (posted.size() > shown) {
                    String body = posted.get(shown).toString();
                    // Bodies longer than 400 characters are cut.
                    out.append("    ").append(body.length() > 400 ? body.substring(0, 400) + "..." : body).append('\n');
                    postedShown.put(m.group(1), shown + 1);
                }
            }
        }
        requestsShown = requests.size();
        List<stubs.server.AppServerStandIn.Upload> uploads = servers.appServer().uploads();
        for (stubs.server.AppServerStandIn.Upload upload : uploads.subList(uploadsShown, uploads.size())) {
            out.append("  file (").append(upload.kind).append(") ").append(upload.name).append(", ").append(upload.data.length).append(" bytes\n");
        }
        uploadsShown = uploads.size();
        List<Map<String, String>> hits = servers.analytics().hits();
        for (Map<String, String> hit : hits.subList(hitsShown, hits.size())) {
            out.append("  analytics hit");
            // A fixed key order, so the output is the same for equal hits.
            for (String key : new String[]{"t", "cd", "ec", "ea", "el", "ev", "exd"}) {
                if (hit.containsKey(key)) out.append(' ').append(key).append('=').append(hit.get(key));
            }
            out.append('\n');
        }
        hitsShown = hits.size();
        return out.toString();
    }

    @Override
    public void close() {
        for (BleTag tag : tags.values()) {
            tag.powerOff();
        }
    }
}
