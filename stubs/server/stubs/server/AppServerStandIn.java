/*
 * Stand-in for the app server (server_base_url, https://mobile[-<backend>].drive-service.example)
 * and its /mobile/v3/ API as the app's tasks call it (model/*Task, service/*Task,
 * ConfigurationFetcher, VTrackUploader), plus the hosts beside it that the app posts to: the log
 * host (remote_logging_base_url, /VTrack/log), the upload proxy (mobile-proxy.uploads.example/upload)
 * and the store page that UpdateChecker reads (play.google.com/store/apps/details).
 *
 * It keeps what is posted (accounts, PINs, profiles and photos, devices and their settings, friends
 * and invitations, vehicles and tag links, drive labels, tag connections and locations, alerts,
 * support mails, uploaded datasets and logs) and answers each call from what it keeps. Drives,
 * results, badge texts, tips, materials, config and the store version are data that a run or a
 * test hands in (load(...) from a JSON file, or the put/set methods); the score, trip metrics,
 * badge progress and the state/city/friends leaderboard are computed from the accounts' drives.
 * Mail the real server would send (login PIN, invitations) goes to the Outbox. JSON keys are
 * snake_case, as the app's Gson (LOWER_CASE_WITH_UNDERSCORES) reads and writes them. Errors use the app's error body
 * {error_code, error_message, error_details, error_info:{conflict_fields}} with HTTP 400.
 *
 * The trial: a registration without a client reg token (enrollment code TRIAL) makes a TRIAL_USER
 * whose expiration_date is the registration time plus the trial length, or the expiry of the trial
 * account the device had before; a TRIAL_USER always has an expiry, and once it has passed neither
 * login step nor a registration signs the device in with a fresh trial. The app cannot change
 * customer_mode or the dates; only setCustomerMode / setExpiration (a test's own calls) can.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import stubs.server.Wire.ApiError;

public final class AppServerStandIn {
    static final String API = "/mobile/v3/";
    private static final long DAY_MS = 24L * 3600 * 1000;

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Outbox outbox;
    private final S3StandIn s3;
    private final String backend;
    private final String awsToken;

    // settings (a run or test may change them)
    private long trialMs = 30 * DAY_MS;
    private long pinValidMs = 15 * 60 * 1000L;
    private int maxWrongPins = 5;
    private long awsTokenValidMs = 3600 * 1000L;
    private boolean competitionMode = false;
    private String requiredApiKey;
    private final Set<String> unavailableCalls = new LinkedHashSet<>();
    private String supportAddress = "support@drive-service.example";

    // kept state
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> preregistrations = new LinkedHashMap<>();
    private final Map<String, JsonObject> regTokens = new LinkedHashMap<>();
    private final Set<String> usedRegTokens = new LinkedHashSet<>();
    private final Map<String, JsonObject> enrollmentCodes = new LinkedHashMap<>();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final List<Invite> invites = new ArrayList<>();
    private final JsonArray tips = new JsonArray();
    private final JsonObject materials = new JsonObject();
    private Path images;
    private final JsonObject targetViewContents = new JsonObject();
    private final JsonObject config = new JsonObject();
    private final Map<String, String> storeVersions = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> posted = new LinkedHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private int processingSequence;
    private int labelSequence;
    private int messageSequence;
    private int materialsSequence;
    private int nextFriendNumber = 1;
    private int nextInviteId = 1;

    /** One account of the app server. */
    public static final class Account {
        public final String userId;
        final JsonObject profile = new JsonObject();
        final int friendNumber;
        long registrationMs;
        Long effectiveMs;
        Long expirationMs;
        String pin;
        long pinExpiresMs;
        int wrongPins;
        byte[] photo;
        int photoVersion;
        JsonObject initialLocation;
        final Map<String, JsonObject> drives = new LinkedHashMap<>();
        final Map<String, JsonObject> labels = new LinkedHashMap<>();
        final Map<String, JsonObject> badges = new LinkedHashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
        final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
        final Set<String> friends = new LinkedHashSet<>();
        JsonObject userSummary = new JsonObject();

        Account(String userId, int friendNumber) {
            this.userId = userId;
            this.friendNumber = friendNumber;
        }

        String email() {
            return Wire.str(profile, "email");
        }
    }

    static final class Device {
        final String deviceId;
        String userId;
        boolean authorized;
        long authorizedMs;
        long lastRequestMs;
        long lastUploadMs;
        String trialUserId;
        JsonObject settings = new JsonObject();

        Device(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    static final class Tag {
        final String mac;
        JsonObject info = new JsonObject();
        String linkedUserId;
        final JsonArray missingLogChunks = new JsonArray();

        Tag(String mac) {
            this.mac = mac;
        }
    }

    static final class Invite {
        final int id;
        final String secret;
        final String fromUserId;
        final String toName;
        final String toEmail;
        final String toMobile;
        final long dateMs;
        String state = "PENDING";

        Invite(int id, String secret, String fromUserId, String toName, String toEmail, String toMobile, long dateMs) {
            this.id = id;
            this.secret = secret;
            this.fromUserId = fromUserId;
            this.toName = toName;
            this.toEmail = toEmail;
            this.toMobile = toMobile;
            this.dateMs = dateMs;
        }
    }

    /** A file posted to the VTrack submit path, the log host or the upload proxy. */
    public static final class Upload {
        public final String kind;
        public final String name;
        public final String userId;
        public final byte[] data;

        Upload(String kind, String name, String userId, byte[] data) {
            this.kind = kind;
            this.name = name;
            this.userId = userId;
            this.data = data;
        }
    }

    AppServerStandIn(Outbox outbox, S3StandIn s3, String backend, String awsToken) {
        this.outbox = outbox;
        this.s3 = s3;
        this.backend = backend;
        this.awsToken = awsToken;
        JsonObject trial = new JsonObject();
        trial.addProperty("customer_mode", "TRIAL_USER");
        trial.addProperty("handle_suffix", "TRIAL");
        enrollmentCodes.put("TRIAL", trial);
    }

    String uploadsBucket(String awsToken) {
        return "cmt-" + awsToken + "-mobile-uploads";
    }

    String resultsBucket() {
        return "cmt-" + backend + "-mobile-results";
    }

    // ------------------------------------------------------------------ inputs and test calls

    public void setTrialDays(int days) {
        synchronized (lock) {
            trialMs = days * DAY_MS;
        }
    }

    public void setPinValidMillis(long ms) {
        synchronized (lock) {
            pinValidMs = ms;
        }
    }

    public void setAwsTokenValidMillis(long ms) {
        synchronized (lock) {
            awsTokenValidMs = ms;
        }
    }

    public void setCompetitionMode(boolean on) {
        synchronized (lock) {
            competitionMode = on;
        }
    }

    /** When set, every call must carry this X-Cmt-Api-Key (otherwise any non-empty key is taken). */
    public void setRequiredApiKey(String key) {
        synchronized (lock) {
            requiredApiKey = key;
        }
    }

    /** While set, the call (e.g. "get_drive_list") answers 503, as a server in maintenance does. */
    public void setUnavailable(String call, boolean unavailable) {
        synchronized (lock) {
            if (unavailable) unavailableCalls.add(call); else unavailableCalls.remove(call);
        }
    }

    /** A test's own call: the account's customer mode (TRIAL_USER or CLIENT_USER). */
    public void setCustomerMode(String userId, String mode) {
        synchronized (lock) {
            Account acc = account(userId);
            acc.profile.addProperty("customer_mode", mode);
            if (acc.expirationMs == null && "TRIAL_USER".equals(mode)) acc.expirationMs = acc.registrationMs + trialMs;
        }
    }

    /** A test's own call: the account's expiration date. */
    public void setExpiration(String userId, long expirationMs) {
        synchronized (lock) {
            account(userId).expirationMs = expirationMs;
        }
    }

    /** Creates an account as if registered earlier; fields are profile keys (snake_case), plus optional
     *  user_id, customer_mode (default TRIAL_USER), registration_date / expiration_date (ms or ISO). */
    public String createAccount(JsonObject fields) {
        synchronized (lock) {
            String userId = Wire.str(fields, "user_id");
            Account acc = newAccount(userId);
            for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
                String k = e.getKey();
                if (k.equals("user_id") || k.endsWith("_date")) continue;
                acc.profile.add(k, e.getValue());
            }
            if (!acc.profile.has("customer_mode")) acc.profile.addProperty("customer_mode", "TRIAL_USER");
            if (!acc.profile.has("handle_suffix")) acc.profile.addProperty("handle_suffix", "TRIAL");
            Long reg = parseDate(fields.get("registration_date"));
            acc.registrationMs = reg != null ? reg : System.currentTimeMillis();
            Long eff = parseDate(fields.get("effective_date"));
            acc.effectiveMs = eff != null ? eff : acc.registrationMs;
            acc.expirationMs = parseDate(fields.get("expiration_date"));
            if (acc.expirationMs == null && "TRIAL_USER".equals(Wire.str(acc.profile, "customer_mode"))) {
                acc.expirationMs = acc.registrationMs + trialMs;
            }
            return acc.userId;
        }
    }

    /** A client registration token: fields are profile keys handed to the account (customer_mode
     *  default CLIENT_USER, handle_suffix, policy_number, group_id...), plus optional valid_days. */
    public void putRegToken(String token, JsonObject fields) {
        synchronized (lock) {
            regTokens.put(token, fields.deepCopy());
        }
    }

    /** A drive of the user (ProcessedTripSummary keys); gets the next processing_sequence. Upsert by drive_id. */
    public int putDrive(String userId, JsonObject drive) {
        synchronized (lock) {
            Account acc = account(userId);
            JsonObject d = normalizeDates(drive.deepCopy());
            String id = Wire.str(d, "drive_id");
            if (id == null) throw new IllegalArgumentException("drive without drive_id");
            d.addProperty("processing_sequence", ++processingSequence);
            acc.drives.put(id, d);
            return processingSequence;
        }
    }

    /** The result file of a drive (MapDataReader's JsonMapData keys), stored gzip'd in the results bucket
     *  as <user_id>/<drive_id>.gz. Returns the object's ETag. */
    public String putDriveResult(String userId, String driveId, JsonObject mapData) throws IOException {
        JsonObject r = normalizeDates(mapData.deepCopy());
        synchronized (lock) {
            Account acc = account(userId);
            JsonObject d = acc.drives.get(driveId);
            if (!r.has("processing_sequence") && d != null) r.add("processing_sequence", d.get("processing_sequence"));
        }
        if (!r.has("waypoints")) r.add("waypoints", new JsonArray());
        if (!r.has("events")) r.add("events", new JsonArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(Wire.GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
        }
        return s3.putObject(resultsBucket(), userId + "/" + driveId + ".gz", bytes.toByteArray(), "application/gzip");
    }

    /** A badge the user can earn (Badge keys: handle, text, claim_date). Upsert by handle. A handle that
     *  names a number of trips (FIRST_TRIP, TEN_TRIPS...) gets its progress and date from the drives. */
    public void putBadge(String userId, JsonObject badge) {
        synchronized (lock) {
            JsonObject b = normalizeDates(badge.deepCopy());
            account(userId).badges.put(Wire.str(b, "handle"), b);
        }
    }

    /** Fields of the user's summary that no drive decides (tickets, get_quote_text, dashboard_note...);
     *  score, max_score, last_trip_rating, latest_badge and trip_metrics come from the drives. */
    public void putUserSummary(String userId, JsonObject summary) {
        synchronized (lock) {
            account(userId).userSummary = summary.deepCopy();
        }
    }

    /** Drops every tip (an empty get_tips). */
    public void clearTips() {
        synchronized (lock) {
            while (tips.size() > 0) tips.remove(0);
        }
    }

    public void putTip(String text, String type) {
        synchronized (lock) {
            JsonObject t = new JsonObject();
            t.addProperty("tip_text", text);
            t.addProperty("tip_type", type);
            tips.add(t);
        }
    }

    /** A marketing material (keys text, url, html, text_array) under its key (e.g. TERMS_TRIAL, TERMS_TRIAL.en). */
    public void putMaterial(String key, JsonObject material) {
        synchronized (lock) {
            materials.add(key, material.deepCopy());
            materialsSequence++;
        }
    }

    public void putTargetViewContent(String key, String value) {
        synchronized (lock) {
            targetViewContents.addProperty(key, value);
        }
    }

    /** A get_config key (a DriveWellConfiguration pref key) and its value. */
    public void putConfig(String key, String value) {
        synchronized (lock) {
            config.addProperty(key, value);
        }
    }

    /** A tag the server knows (keys make, model, vehicle_type, icon_id, desired_firmware_version,
     *  desired_firmware_image, desired_firmware_crc). */
    public void putTag(String mac, JsonObject info) {
        synchronized (lock) {
            Tag t = tags.computeIfAbsent(mac.toLowerCase(Locale.ROOT), Tag::new);
            t.info = info.deepCopy();
        }
    }

    /** Asks the app (through register_tag_connection) for a piece of the tag's log. */
    public void requestLogChunk(String mac, int startOffset, int length) {
        synchronized (lock) {
            Tag t = tags.computeIfAbsent(mac.toLowerCase(Locale.ROOT), Tag::new);
            JsonObject c = new JsonObject();
            c.addProperty("start_offset", startOffset);
            c.addProperty("length", length);
            t.missingLogChunks.add(c);
        }
    }

    /** A cheer or taunt from one user to another (message_type CHEER or TAUNT). */
    public void sendSocialMessage(String fromUserId, String toUserId, String type) {
        synchronized (lock) {
            Account from = account(fromUserId);
            JsonObject m = new JsonObject();
            m.addProperty("friend_id", from.friendNumber);
            m.add("message_date", Wire.date(System.currentTimeMillis()));
            m.addProperty("message_type", type);
            m.addProperty("_seq", ++messageSequence);
            account(toUserId).messages.add(m);
        }
    }

    /** A pending invitation from one account to an email address, as invite_friends makes it; returns its id. */
    public int inviteFriend(String fromUserId, String toEmail) {
        synchronized (lock) {
            Invite inv = new Invite(nextInviteId++, S3StandIn.randomHex(8), fromUserId, null, toEmail, null,
                    System.currentTimeMillis());
            invites.add(inv);
            return inv.id;
        }
    }

    /** The user ids of the account's friends. */
    public List<String> friends(String userId) {
        synchronized (lock) {
            return new ArrayList<>(account(userId).friends);
        }
    }

    /** PENDING, ACCEPTED or IGNORED. */
    public String inviteState(int inviteId) {
        synchronized (lock) {
            for (Invite i : invites) if (i.id == inviteId) return i.state;
            return null;
        }
    }

    /** An invitation from one user to an email, as that user's app sends it (invite_friends). */
    public void invite(String fromUserId, String toName, String toEmail) {
        synchronized (lock) {
            JsonObject to = new JsonObject();
            to.addProperty("name", toName);
            to.addProperty("email", toEmail);
            JsonArray arr = new JsonArray();
            arr.add(to);
            JsonObject body = new JsonObject();
            body.add("to", arr);
            try {
                inviteFriends(account(fromUserId), body);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** Makes two accounts friends (both ways). */
    public void makeFriends(String userIdA, String userIdB) {
        synchronized (lock) {
            account(userIdA).friends.add(userIdB);
            account(userIdB).friends.add(userIdA);
        }
    }

    /** The version the store page shows for a package. */
    public void setStoreVersion(String packageName, String version) {
        synchronized (lock) {
            storeVersions.put(packageName, version);
        }
    }

    // ------------------------------------------------------------------ reading back

    public String userIdForEmail(String email) {
        synchronized (lock) {
            Account a = byEmail(email);
            return a == null ? null : a.userId;
        }
    }

    public List<String> userIds() {
        synchronized (lock) {
            return new ArrayList<>(accounts.keySet());
        }
    }

    /** The profile as get_profile answers it. */
    public JsonObject profile(String userId) {
        synchronized (lock) {
            return profileJson(account(userId));
        }
    }

    /** The initial location the app sent by update_profile, or null. */
    public JsonObject initialLocation(String userId) {
        synchronized (lock) {
            JsonObject l = account(userId).initialLocation;
            return l == null ? null : l.deepCopy();
        }
    }

    /** Everything posted to one kind of call, in order (e.g. "email_support", "post_tag_location",
     *  "impact_alert", "panic_button_alert", "stolen_vehicle_alert", "register_tag_connection",
     *  "update_device_settings", "get_config"). Each entry holds the body plus _user_id, _device_id, _ts. */
    public List<JsonObject> posted(String call) {
        synchronized (lock) {
            List<JsonObject> l = posted.get(call);
            return l == null ? new ArrayList<>() : new ArrayList<>(l);
        }
    }

    /** Files posted to VTrack submit ("vtrack"), the log host ("log") and the upload proxy ("proxy"). */
    public List<Upload> uploads() {
        synchronized (lock) {
            return new ArrayList<>(uploads);
        }
    }

    /** The drive labels set by the app for a user (drive_id -> label). */
    public Map<String, JsonObject> labels(String userId) {
        synchronized (lock) {
            return new LinkedHashMap<>(account(userId).labels);
        }
    }

    public Map<String, JsonObject> vehicles(String userId) {
        synchronized (lock) {
            return new LinkedHashMap<>(account(userId).vehicles);
        }
    }

    /** Links the tag to the account as add_vehicle does (keys tag_mac_address, nickname, registration). */
    public void putVehicle(String userId, JsonObject body) {
        synchronized (lock) {
            try {
                upsertVehicle(account(userId), body, false);
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    public byte[] photo(String userId) {
        synchronized (lock) {
            return account(userId).photo;
        }
    }

    /** The account owner signs the device out elsewhere (e.g. on the web): its next call gets NOT_AUTHORIZED. */
    public void revokeDevice(String deviceId) {
        synchronized (lock) {
            Device d = devices.get(deviceId);
            if (d != null) d.authorized = false;
        }
    }

    /** Whether a device is authorized for its account. */
    public boolean isDeviceAuthorized(String deviceId) {
        synchronized (lock) {
            Device d = devices.get(deviceId);
            return d != null && d.authorized;
        }
    }

    // ------------------------------------------------------------------ data file

    /**
     * Loads inputs from a JSON document:
     * {"settings":{"trial_days":30,"competition_mode":false,"api_key":"..."},
     *  "accounts":[{"email":..., profile keys (province, city...), "customer_mode":..., "expiration_date":...,
     *     "drives":[{"drive":{ProcessedTripSummary}, "result":{JsonMapData}}], "badges":[...],
     *     "user_summary":{...}, "friends":["email"],
     *     "messages":[{"from":"email","type":"CHEER"}]}],
     *  "reg_tokens":{"TOKEN":{...}}, "tags":{"aa:bb:..":{...}},
     *  "tips":[{"tip_text":..,"tip_type":..}], "materials":{"KEY":{...}}, "target_view_contents":{...},
     *  "config":{...}, "store_versions":{"package":"1.2.3"}}
     * Numbers in date fields are epoch milliseconds.
     */
    public void load(JsonObject data) throws IOException {
        JsonObject settings = data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
        if (settings.has("trial_days")) setTrialDays(settings.get("trial_days").getAsInt());
        if (settings.has("competition_mode")) setCompetitionMode(settings.get("competition_mode").getAsBoolean());
        if (settings.has("api_key")) setRequiredApiKey(settings.get("api_key").getAsString());
        if (settings.has("pin_valid_minutes")) setPinValidMillis(settings.get("pin_valid_minutes").getAsLong() * 60000L);
        if (data.has("reg_tokens")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("reg_tokens").entrySet()) {
                putRegToken(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        if (data.has("tags")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("tags").entrySet()) {
                putTag(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        if (data.has("tips")) {
            for (JsonElement t : data.getAsJsonArray("tips")) {
                putTip(Wire.str(t.getAsJsonObject(), "tip_text"), Wire.str(t.getAsJsonObject(), "tip_type"));
            }
        }
        if (data.has("materials")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("materials").entrySet()) {
                putMaterial(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        if (data.has("target_view_contents")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("target_view_contents").entrySet()) {
                putTargetViewContent(e.getKey(), e.getValue().getAsString());
            }
        }
        if (data.has("config")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("config").entrySet()) {
                putConfig(e.getKey(), e.getValue().getAsString());
            }
        }
        if (data.has("store_versions")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("store_versions").entrySet()) {
                setStoreVersion(e.getKey(), e.getValue().getAsString());
            }
        }
        if (!data.has("accounts")) return;
        List<JsonObject> accs = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("accounts")) accs.add(e.getAsJsonObject());
        Set<String> nested = new LinkedHashSet<>(java.util.Arrays.asList("drives", "badges", "user_summary",
                "friends", "messages"));
        for (JsonObject a : accs) {
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, JsonElement> e : a.entrySet()) {
                if (!nested.contains(e.getKey())) fields.add(e.getKey(), e.getValue());
            }
            createAccount(fields);
        }
        for (JsonObject a : accs) {
            String uid = a.has("user_id") ? Wire.str(a, "user_id") : userIdForEmail(Wire.str(a, "email"));
            if (a.has("drives")) {
                for (JsonElement e : a.getAsJsonArray("drives")) {
                    JsonObject d = e.getAsJsonObject();
                    JsonObject drive = d.has("drive") ? d.getAsJsonObject("drive") : d;
                    putDrive(uid, drive);
                    if (d.has("result")) putDriveResult(uid, Wire.str(drive, "drive_id"), d.getAsJsonObject("result"));
                }
            }
            if (a.has("badges")) for (JsonElement e : a.getAsJsonArray("badges")) putBadge(uid, e.getAsJsonObject());
            if (a.has("user_summary")) putUserSummary(uid, a.getAsJsonObject("user_summary"));
            if (a.has("friends")) for (JsonElement e : a.getAsJsonArray("friends")) makeFriends(uid, userIdForEmail(e.getAsString()));
            if (a.has("messages")) {
                for (JsonElement e : a.getAsJsonArray("messages")) {
                    JsonObject m = e.getAsJsonObject();
                    sendSocialMessage(userIdForEmail(Wire.str(m, "from")), uid, Wire.str(m, "type"));
                }
            }
        }
    }

    public void load(Path file) throws IOException {
        images = file.resolveSibling("images");
        load(JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    // ------------------------------------------------------------------ HTTP: app server

    /** Handles one request on the app-server host. */
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        String method = ex.getRequestMethod();
        byte[] raw = Wire.readBody(ex);
        try {
            if (path.startsWith(API + "photo/") && method.equals("GET")) {
                photoGet(ex, path.substring((API + "photo/").length()));
                return;
            }
            if (path.startsWith("/images/") && method.equals("GET")) {
                imageGet(ex, path.substring("/images/".length()));
                return;
            }
            if (path.startsWith("/VTrack/log")) {
                logUpload(ex, raw);
                return;
            }
            if (path.startsWith("/VTrack/")) {
                vtrackSubmit(ex, raw);
                return;
            }
            if (!path.startsWith(API)) {
                Wire.text(ex, 404, "not found");
                return;
            }
            String call = path.substring(API.length());
            JsonObject body = Wire.jsonBody(raw);
            if (body == null) throw new ApiError(Wire.BAD_REQUEST, "body is not a JSON object");
            checkApiKey(ex);
            JsonElement answer;
            synchronized (lock) {
                if (unavailableCalls.contains(call)) throw new ApiError(503, Wire.INTERNAL_ERROR, "unavailable");
                answer = dispatch(ex, method, call, body);
            }
            if (call.equals("get_config")) {
                ex.getResponseHeaders().set("X-Cmt-Timestamp", Long.toString(System.currentTimeMillis()));
            }
            Wire.json(ex, 200, answer);
        } catch (ApiError e) {
            Wire.json(ex, e.status, e.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            Wire.json(ex, 500, new ApiError(500, Wire.INTERNAL_ERROR, String.valueOf(e)).body());
        }
    }

    private void checkApiKey(HttpExchange ex) throws ApiError {
        String key = Wire.header(ex, "X-Cmt-Api-Key");
        String required;
        synchronized (lock) {
            required = requiredApiKey;
        }
        if (key == null || (required != null && !required.equals(key))) {
            throw new ApiError(401, Wire.WRONG_APP, "unknown api key");
        }
    }

    private JsonElement dispatch(HttpExchange ex, String method, String call, JsonObject body) throws ApiError {
        Map<String, String> q = Wire.query(ex);
        boolean post = method.equals("POST");
        switch (call) {
            case "login_step1": if (post) return loginStep1(body); break;
            case "login_step2": if (post) return loginStep2(ex, body); break;
            case "preregister": if (post) return preregister(body); break;
            case "register": if (post) return register(ex, body); break;
            case "get_config": return getConfig(ex, q);
            case "get_marketing_materials": return marketingMaterials();
            case "get_tips": return tips();
            default: break;
        }
        Account acc = authorized(ex);
        Device dev = devices.get(Wire.header(ex, "X-Cmt-Deviceid"));
        dev.lastRequestMs = System.currentTimeMillis();
        switch (call) {
            case "get_profile": return profileJson(acc);
            case "update_profile": if (post) return updateProfile(ex, acc, body); break;
            case "get_user_summary": return userSummary(acc);
            case "get_badges": return badges(acc);
            case "update_device_settings": if (post) return deviceSettings(ex, acc, dev, body); break;
            case "deauthorize_device": if (post) return deauthorize(acc, body); break;
            case "get_aws_tokens": return awsTokens(acc);
            case "get_drive_list": return driveList(acc, intParam(q, "processing_sequence"));
            case "get_drive_labels": return driveLabels(acc, intParam(q, "label_sequence"));
            case "set_drive_labels": if (post) return setDriveLabels(acc, body); break;
            case "get_friend_leaderboard": return friendLeaderboard(acc);
            case "get_evq_leaderboard": return evqLeaderboard(acc);
            case "get_friend_requests_received": return requestsReceived(acc);
            case "accept_friend_invites": if (post) return acceptInvites(acc, body); break;
            case "ignore_friend_invites": if (post) return ignoreInvites(acc, body); break;
            case "invite_friends": if (post) return inviteFriends(acc, body); break;
            case "get_unread_messages": return unreadMessages(acc, intParam(q, "message_sequence"));
            case "get_vehicles": return vehiclesJson(acc);
            case "add_vehicle": if (post) return upsertVehicle(acc, body, false); break;
            case "update_vehicle": if (post) return upsertVehicle(acc, body, true); break;
            case "get_tags_link_state": if (post) return tagsLinkState(body); break;
            case "get_target_view_contents": return targetViewContents.deepCopy();
            case "email_support": if (post) return emailSupport(ex, acc, body); break;
            case "register_tag_connection": if (post) return tagConnection(ex, acc, body); break;
            case "post_tag_location": if (post) return tagLocation(ex, acc, body); break;
            case "impact_alert":
            case "panic_button_alert":
            case "stolen_vehicle_alert":
                if (post) {
                    record(call, ex, body);
                    return new JsonObject();
                }
                break;
            default:
                throw new ApiError(404, Wire.NOT_SUPPORTED, "unknown call " + call);
        }
        throw new ApiError(405, Wire.BAD_REQUEST, method + " not allowed on " + call);
    }

    /** The account of X-Cmt-Userid, when the calling device (X-Cmt-Deviceid) is authorized for it. */
    private Account authorized(HttpExchange ex) throws ApiError {
        String userId = Wire.header(ex, "X-Cmt-Userid");
        String deviceId = Wire.header(ex, "X-Cmt-Deviceid");
        Account acc = userId == null ? null : accounts.get(userId);
        Device dev = deviceId == null ? null : devices.get(deviceId);
        if (acc == null || dev == null || !dev.authorized || !userId.equals(dev.userId)) {
            throw new ApiError(Wire.NOT_AUTHORIZED, "device not authorized for this user");
        }
        return acc;
    }

    private void authorizeDevice(HttpExchange ex, Account acc) throws ApiError {
        String deviceId = Wire.header(ex, "X-Cmt-Deviceid");
        if (deviceId == null) throw new ApiError(Wire.BAD_REQUEST, "missing X-Cmt-Deviceid");
        Device dev = devices.computeIfAbsent(deviceId, Device::new);
        dev.userId = acc.userId;
        if ("TRIAL_USER".equals(Wire.str(acc.profile, "customer_mode"))) dev.trialUserId = acc.userId;
        dev.authorized = true;
        dev.authorizedMs = System.currentTimeMillis();
        dev.lastRequestMs = dev.authorizedMs;
    }

    // ---- login and registration

    private Account lookup(JsonObject body) throws ApiError {
        String email = Wire.str(body, "email");
        String zaId = Wire.str(body, "za_id");
        String accountId = Wire.str(body, "account_id");
        for (Account a : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(a.email())) return a;
            if (zaId != null && zaId.equals(Wire.str(a.profile, "za_id"))) return a;
            if (accountId != null && accountId.equals(Wire.str(a.profile, "account_id"))) return a;
        }
        if (email == null && zaId == null && accountId == null) {
            throw new ApiError(Wire.BAD_REQUEST, "email, za_id or account_id required");
        }
        throw new ApiError(Wire.ACCOUNT_NOT_FOUND, "no account for this identity");
    }

    private JsonObject loginStep1(JsonObject body) throws ApiError {
        Account acc = lookup(body);
        if (trialExpired(acc)) throw new ApiError(Wire.TRIAL_EXPIRED, "the trial has ended");
        String to = acc.email();
        if (to == null) throw new ApiError(Wire.ACCOUNT_NOT_FOUND, "the account has no email address");
        acc.pin = String.format("%04d", random.nextInt(10000));
        acc.pinExpiresMs = System.currentTimeMillis() + pinValidMs;
        acc.wrongPins = 0;
        outbox.send(to, "Your login PIN", "Your login PIN: " + acc.pin + "\nIt is valid for "
                + (pinValidMs / 60000) + " minutes.");
        return new JsonObject();
    }

    private JsonObject loginStep2(HttpExchange ex, JsonObject body) throws ApiError {
        Account acc = lookup(body);
        if (trialExpired(acc)) throw new ApiError(Wire.TRIAL_EXPIRED, "the trial has ended");
        String code = Wire.str(body, "auth_code");
        if (acc.pin == null) throw new ApiError(Wire.WRONG_AUTH_CODE, "no PIN was requested");
        if (acc.wrongPins >= maxWrongPins) throw new ApiError(Wire.TOO_MANY_REQUESTS, "too many wrong PINs; request a new one");
        if (System.currentTimeMillis() > acc.pinExpiresMs) throw new ApiError(Wire.AUTH_CODE_EXPIRED, "the PIN has expired");
        if (!acc.pin.equals(code)) {
            acc.wrongPins++;
            throw new ApiError(Wire.WRONG_AUTH_CODE, "wrong PIN");
        }
        acc.pin = null;
        authorizeDevice(ex, acc);
        return loginRegisterResponse(acc, false);
    }

    private JsonObject loginRegisterResponse(Account acc, boolean isNew) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", acc.userId);
        o.addProperty("is_new_user", isNew);
        o.add("profile", profileJson(acc));
        return o;
    }

    private void checkUnique(String email, String username, Account self) throws ApiError {
        for (Account a : accounts.values()) {
            if (a == self) continue;
            if (email != null && email.equalsIgnoreCase(a.email())) {
                throw new ApiError(Wire.ALREADY_REGISTERED, "email already registered", "email");
            }
            if (username != null && username.equalsIgnoreCase(Wire.str(a.profile, "username"))) {
                throw new ApiError(Wire.UNIQUENESS_FAILURE, "username already taken", "username");
            }
        }
    }

    /** The fields a registration gets from its reg token or enrollment code. */
    private JsonObject enrollment(String regToken, String enrollmentCode) throws ApiError {
        if (regToken != null && !regToken.isEmpty()) {
            JsonObject t = regTokens.get(regToken);
            if (t == null) throw new ApiError(Wire.INVALID_REG_TOKEN, "unknown registration token");
            if (usedRegTokens.contains(regToken)) throw new ApiError(Wire.ALREADY_ACTIVATED, "registration token already used");
            JsonObject f = t.deepCopy();
            if (!f.has("customer_mode")) f.addProperty("customer_mode", "CLIENT_USER");
            return f;
        }
        String code = enrollmentCode == null ? "TRIAL" : enrollmentCode;
        JsonObject f = enrollmentCodes.get(code);
        if (f == null) throw new ApiError(Wire.INVALID_ENROLLMENT, "unknown enrollment code");
        return f.deepCopy();
    }

    private JsonObject preregister(JsonObject body) throws ApiError {
        String email = Wire.str(body, "email");
        if (email == null) throw new ApiError(Wire.BAD_REQUEST, "email required");
        checkUnique(email, Wire.str(body, "username"), null);
        JsonObject f = enrollment(Wire.str(body, "reg_token"), Wire.str(body, "enrollment_code"));
        preregistrations.put(email.toLowerCase(Locale.ROOT), body.deepCopy());
        JsonObject o = new JsonObject();
        o.addProperty("handle_suffix", f.has("handle_suffix") ? Wire.str(f, "handle_suffix") : "TRIAL");
        o.addProperty("competition_mode", competitionMode);
        if (Wire.str(body, "reg_token") != null) {
            JsonObject p = new JsonObject();
            for (Map.Entry<String, JsonElement> e : f.entrySet()) {
                if (!e.getKey().equals("valid_days") && !e.getKey().equals("customer_mode")) p.add(e.getKey(), e.getValue());
            }
            p.addProperty("email", email);
            o.add("profile", p);
        }
        return o;
    }

    private static final String[] APP_PROFILE_KEYS = {"first_name", "last_name", "username", "mobile", "province",
        "has_facebook", "primary_vehicle_registration", "primary_vehicle_make", "primary_vehicle_fuel",
        "primary_vehicle_transmission", "primary_vehicle_engine_capacity", "name_primary", "name_secondary",
        "group_id", "policy_number", "account_id", "email", "za_id", "gender", "mobile_country_code"};

    private static void copyAppFields(JsonObject from, JsonObject to) {
        for (String k : APP_PROFILE_KEYS) {
            JsonElement v = Wire.any(from, k);
            if (v != null) to.add(k, v);
        }
    }

    private JsonObject register(HttpExchange ex, JsonObject body) throws ApiError {
        String email = Wire.anyStr(body, "email");
        String regToken = Wire.anyStr(body, "reg_token");
        if (email == null && (regToken == null || regToken.isEmpty())) {
            // the service's anonymous self-registration: the device keeps the account it already has
            Device dev = devices.get(Wire.header(ex, "X-Cmt-Deviceid"));
            if (dev != null && dev.authorized && accounts.containsKey(dev.userId)) {
                return loginRegisterResponse(accounts.get(dev.userId), false);
            }
        }
        checkUnique(email, Wire.anyStr(body, "username"), null);
        JsonObject prereg = email == null ? null : preregistrations.get(email.toLowerCase(Locale.ROOT));
        JsonObject f = enrollment(regToken, prereg == null ? null : Wire.str(prereg, "enrollment_code"));
        Account acc = newAccount(null);
        long now = System.currentTimeMillis();
        acc.registrationMs = now;
        acc.effectiveMs = now;
        for (Map.Entry<String, JsonElement> e : f.entrySet()) {
            if (!e.getKey().equals("valid_days")) acc.profile.add(e.getKey(), e.getValue());
        }
        copyAppFields(body, acc.profile);
        if (regToken != null && !regToken.isEmpty()) {
            acc.profile.addProperty("reg_token", regToken);
            usedRegTokens.add(regToken);
        }
        if (!acc.profile.has("handle_suffix")) acc.profile.addProperty("handle_suffix", "TRIAL");
        if (f.has("valid_days")) {
            acc.expirationMs = now + f.get("valid_days").getAsLong() * DAY_MS;
        } else if ("TRIAL_USER".equals(Wire.str(acc.profile, "customer_mode"))) {
            // one trial a device: a device that had a trial account keeps that account's expiry
            Device dev = devices.get(Wire.header(ex, "X-Cmt-Deviceid"));
            Account earlier = dev == null || dev.trialUserId == null ? null : accounts.get(dev.trialUserId);
            acc.expirationMs = earlier != null && earlier.expirationMs != null ? earlier.expirationMs : now + trialMs;
        }
        if (email != null) preregistrations.remove(email.toLowerCase(Locale.ROOT));
        authorizeDevice(ex, acc);
        return loginRegisterResponse(acc, true);
    }

    private Account newAccount(String userId) {
        String id = userId != null ? userId : S3StandIn.randomHex(12);
        Account acc = new Account(id, nextFriendNumber++);
        accounts.put(id, acc);
        return acc;
    }

    private boolean trialExpired(Account acc) {
        return "TRIAL_USER".equals(Wire.str(acc.profile, "customer_mode")) && acc.expirationMs != null
                && acc.expirationMs < System.currentTimeMillis();
    }

    // ---- profile

    private JsonObject profileJson(Account acc) {
        JsonObject p = acc.profile.deepCopy();
        p.remove("mobile_country_code");
        p.add("registration_date", Wire.date(acc.registrationMs));
        if (acc.effectiveMs != null) p.add("effective_date", Wire.date(acc.effectiveMs));
        if (acc.expirationMs != null) p.add("expiration_date", Wire.date(acc.expirationMs));
        return p;
    }

    private JsonObject updateProfile(HttpExchange ex, Account acc, JsonObject body) throws ApiError {
        if (body.has("photo") || body.entrySet().isEmpty()) {
            String photo = Wire.str(body, "photo");
            if (photo == null) {
                acc.photo = null;
                acc.profile.remove("photo_url");
            } else {
                try {
                    acc.photo = Base64.getMimeDecoder().decode(photo);
                } catch (IllegalArgumentException e) {
                    throw new ApiError(Wire.BAD_REQUEST, "photo is not base64");
                }
                acc.photoVersion++;
                acc.profile.addProperty("photo_url", "https://" + Wire.host(ex) + API + "photo/" + acc.userId
                        + "/" + acc.photoVersion + ".png");
            }
            return profileJson(acc);
        }
        if (body.has("initial_location")) {
            acc.initialLocation = body.getAsJsonObject("initial_location").deepCopy();
            return profileJson(acc);
        }
        checkUnique(Wire.str(body, "email"), Wire.str(body, "username"), acc);
        copyAppFields(body, acc.profile);
        return profileJson(acc);
    }

    private void photoGet(HttpExchange ex, String rest) throws IOException {
        String userId = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        byte[] photo;
        synchronized (lock) {
            Account acc = accounts.get(userId);
            photo = acc == null ? null : acc.photo;
        }
        if (photo == null) {
            Wire.text(ex, 404, "no photo");
        } else {
            Wire.send(ex, 200, "image/png", photo);
        }
    }

    /** The images a data file names (badge icons), from the folder "images" beside that file. */
    private void imageGet(HttpExchange ex, String name) throws IOException {
        Path file = images == null || name.contains("/") ? null : images.resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            Wire.text(ex, 404, "no image");
        } else {
            Wire.send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }

    // ---- dashboard data

    /** Mean score of the user's visible COMPLETE drives, or -1. */
    private static double score(Account acc) {
        double sum = 0;
        int n = 0;
        for (JsonObject d : completeDrives(acc)) {
            if (d.has("score")) {
                sum += d.get("score").getAsDouble();
                n++;
            }
        }
        return n == 0 ? -1 : sum / n;
    }

    private static List<JsonObject> completeDrives(Account acc) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : acc.drives.values()) {
            String state = Wire.str(d, "trip_state");
            boolean hidden = d.has("hide") && d.get("hide").getAsBoolean();
            if (!hidden && (state == null || "COMPLETE".equals(state))) out.add(d);
        }
        out.sort(Comparator.comparingLong(AppServerStandIn::startMs));
        return out;
    }

    private static long startMs(JsonObject drive) {
        JsonElement start = drive.get("start");
        Long ms = start != null && start.isJsonObject() ? parseDate(start.getAsJsonObject().get("ts")) : null;
        return ms == null ? 0 : ms;
    }

    private static final List<String> COUNT_WORDS = java.util.Arrays.asList("FIRST", "TWO", "THREE", "FOUR", "FIVE",
            "SIX", "SEVEN", "EIGHT", "NINE", "TEN");

    /** The number of trips a badge's handle names (FIRST_TRIP 1, TEN_TRIPS 10, 25_TRIPS 25...), or 0. */
    private static int tripsNamed(String handle) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z0-9]+)_TRIPS?").matcher(handle == null ? "" : handle);
        if (!m.matches()) return 0;
        String w = m.group(1);
        if (w.matches("\\d+")) return Integer.parseInt(w);
        if (w.equals("TWENTY")) return 20;
        if (w.equals("FIFTY")) return 50;
        if (w.equals("HUNDRED")) return 100;
        return COUNT_WORDS.indexOf(w) + 1;
    }

    /** The user's badges; one that names a number of trips is earned (progress 100, date the end of that
     *  trip) once the user has that many complete drives. */
    private static List<JsonObject> badgeList(Account acc) {
        List<JsonObject> complete = completeDrives(acc);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject given : acc.badges.values()) {
            JsonObject b = given.deepCopy();
            b.remove("progress");
            b.remove("date");
            int trips = tripsNamed(Wire.str(b, "handle"));
            if (trips > 0) {
                b.addProperty("progress", Math.min(100, complete.size() * 100 / trips));
                JsonElement end = complete.size() < trips ? null : complete.get(trips - 1).get("end");
                if (end != null && end.isJsonObject() && end.getAsJsonObject().has("ts")) b.add("date", end.getAsJsonObject().get("ts"));
            }
            out.add(b);
        }
        return out;
    }

    private static double rating(JsonObject drive, String key) {
        JsonElement r = drive.get(key);
        return r == null || r.isJsonNull() ? -1 : r.getAsDouble();
    }

    /** The trip metrics of the drives (oldest first): mean star ratings (a negative rating is none),
     *  the drives rated above the app's low-rating threshold (2 stars), and the runs of drives with a
     *  full (5-star) phone-motion rating. */
    private static JsonObject tripMetrics(List<JsonObject> complete) {
        JsonObject m = new JsonObject();
        m.addProperty("total_trips", complete.size());
        m.addProperty("user_score_trips", complete.size());
        double km = 0;
        for (JsonObject d : complete) if (d.has("distance_mapmatched_km")) km += d.get("distance_mapmatched_km").getAsDouble();
        m.addProperty("user_score_km", km);
        for (String k : new String[] {"accel", "brake", "turn", "speeding", "phone_motion", "night", "roads", "smoothness"}) {
            double sum = 0;
            int n = 0;
            for (JsonObject d : complete) {
                double r = rating(d, "star_rating_" + k);
                if (r >= 0) {
                    sum += r;
                    n++;
                }
            }
            m.addProperty("user_score_" + k, n == 0 ? -1 : sum / n);
        }
        for (String k : new String[] {"", "_accel", "_brake", "_turn", "_speeding"}) {
            int good = 0;
            for (JsonObject d : complete) if (rating(d, "star_rating" + k) > 2) good++;
            m.addProperty("good" + k + "_trips", good);
        }
        int run = 0;
        int best = 0;
        for (JsonObject d : complete) {
            double r = rating(d, "star_rating_phone_motion");
            if (r == 5) best = Math.max(best, ++run);
            else if (r >= 0) run = 0;
        }
        m.addProperty("no_distraction_current_streak", run);
        m.addProperty("no_distraction_best_streak", best);
        return m;
    }

    private JsonObject userSummary(Account acc) {
        JsonObject s = acc.userSummary.deepCopy();
        List<JsonObject> complete = completeDrives(acc);
        s.addProperty("score", score(acc));
        s.addProperty("max_score", 100);
        s.addProperty("customer_mode", Wire.str(acc.profile, "customer_mode"));
        s.addProperty("competition_mode", competitionMode);
        s.remove("last_trip_rating");
        if (!complete.isEmpty()) {
            JsonObject last = complete.get(complete.size() - 1);
            if (last.has("star_rating")) s.addProperty("last_trip_rating", Math.round(last.get("star_rating").getAsDouble()));
        }
        // the badge earned last: the one that names the most trips among those earned
        s.remove("latest_badge");
        int most = 0;
        for (JsonObject b : badgeList(acc)) {
            int trips = tripsNamed(Wire.str(b, "handle"));
            if (b.has("date") && trips > most) {
                most = trips;
                s.add("latest_badge", b);
            }
        }
        s.add("trip_metrics", tripMetrics(complete));
        return s;
    }

    private JsonObject tips() {
        JsonObject o = new JsonObject();
        o.add("tips", tips.deepCopy());
        return o;
    }

    private JsonObject badges(Account acc) {
        JsonArray arr = new JsonArray();
        for (JsonObject b : badgeList(acc)) arr.add(b);
        JsonObject o = new JsonObject();
        o.add("badges", arr);
        return o;
    }

    private JsonObject marketingMaterials() {
        JsonObject o = new JsonObject();
        o.addProperty("sequence", materialsSequence);
        o.add("materials", materials.deepCopy());
        return o;
    }

    private JsonObject getConfig(HttpExchange ex, Map<String, String> q) {
        JsonObject rec = new JsonObject();
        for (Map.Entry<String, String> e : q.entrySet()) rec.addProperty(e.getKey(), e.getValue());
        record("get_config", ex, rec);
        return config.deepCopy();
    }

    // ---- devices

    private JsonArray devicesJson(Account acc) {
        String bucket = uploadsBucket(awsToken);
        JsonArray arr = new JsonArray();
        for (Device d : devices.values()) {
            if (!acc.userId.equals(d.userId) || !d.authorized) continue;
            JsonObject o = new JsonObject();
            o.addProperty("device_id", d.deviceId);
            String nick = Wire.str(d.settings, "device_nickname");
            if (nick != null) o.addProperty("device_nickname", nick);
            o.add("authorized_date", Wire.date(d.authorizedMs));
            o.add("last_request_date", Wire.date(d.lastRequestMs));
            long lastUpload = Math.max(d.lastUploadMs, s3.lastModified(bucket, acc.userId + "/" + d.deviceId + "/"));
            if (lastUpload > 0) o.add("last_upload_date", Wire.date(lastUpload));
            String token = Wire.str(d.settings, "push_token");
            o.addProperty("has_push_token", token != null && !token.isEmpty());
            arr.add(o);
        }
        return arr;
    }

    private JsonObject deviceSettings(HttpExchange ex, Account acc, Device dev, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) dev.settings.add(e.getKey(), e.getValue());
        record("update_device_settings", ex, body);
        JsonObject o = new JsonObject();
        o.add("devices", devicesJson(acc));
        return o;
    }

    private JsonObject deauthorize(Account acc, JsonObject body) throws ApiError {
        String id = Wire.str(body, "device_id");
        Device d = id == null ? null : devices.get(id);
        if (d == null || !acc.userId.equals(d.userId)) throw new ApiError(Wire.BAD_REQUEST, "not a device of this account");
        d.authorized = false;
        JsonObject o = new JsonObject();
        o.add("devices", devicesJson(acc));
        return o;
    }

    private JsonObject awsTokens(Account acc) {
        S3StandIn.Credentials c = s3.issue(acc.userId, awsTokenValidMs);
        JsonObject o = new JsonObject();
        o.addProperty("access_key", c.accessKey);
        o.addProperty("secret_key", c.secretKey);
        o.addProperty("session_token", c.sessionToken);
        o.add("expiration", Wire.date(c.expirationMs));
        return o;
    }

    /** A VTrack or proxy upload from a device succeeded. */
    void noteUpload(String deviceId) {
        synchronized (lock) {
            Device d = deviceId == null ? null : devices.get(deviceId);
            if (d != null) d.lastUploadMs = System.currentTimeMillis();
        }
    }

    // ---- drives and labels

    private static int intParam(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JsonObject driveList(Account acc, int since) {
        List<JsonObject> changed = new ArrayList<>();
        int max = 0;
        for (JsonObject d : acc.drives.values()) {
            int seq = d.get("processing_sequence").getAsInt();
            max = Math.max(max, seq);
            if (seq > since) changed.add(d);
        }
        changed.sort(Comparator.comparingInt(d -> d.get("processing_sequence").getAsInt()));
        JsonArray arr = new JsonArray();
        for (JsonObject d : changed) {
            JsonObject out = d.deepCopy();
            String mac = Wire.str(out, "tag_mac_address");
            if (mac != null && !out.has("vehicle") && acc.vehicles.containsKey(mac.toLowerCase(Locale.ROOT))) {
                out.add("vehicle", acc.vehicles.get(mac.toLowerCase(Locale.ROOT)).deepCopy());
            }
            arr.add(out);
        }
        JsonObject o = new JsonObject();
        o.addProperty("processing_sequence", Math.max(max, 0));
        o.add("drives", arr);
        return o;
    }

    private JsonObject labelsSince(Account acc, int since) {
        JsonArray arr = new JsonArray();
        for (JsonObject l : acc.labels.values()) {
            if (l.get("_seq").getAsInt() > since) {
                JsonObject out = l.deepCopy();
                out.remove("_seq");
                arr.add(out);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("label_sequence", labelSequence);
        o.add("drive_labels", arr);
        return o;
    }

    private JsonObject driveLabels(Account acc, int since) {
        return labelsSince(acc, since);
    }

    private JsonObject setDriveLabels(Account acc, JsonObject body) throws ApiError {
        if (!body.has("drive_labels") || !body.get("drive_labels").isJsonArray()) {
            throw new ApiError(Wire.BAD_REQUEST, "drive_labels required");
        }
        int before = labelSequence;
        for (JsonElement e : body.getAsJsonArray("drive_labels")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            String id = Wire.str(l, "drive_id");
            if (id == null) throw new ApiError(Wire.BAD_REQUEST, "label without drive_id");
            l.addProperty("_seq", ++labelSequence);
            acc.labels.put(id, l);
        }
        return labelsSince(acc, before);
    }

    // ---- friends

    private String displayName(Account a) {
        String first = Wire.str(a.profile, "first_name");
        String last = Wire.str(a.profile, "last_name");
        if (first != null || last != null) return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        String user = Wire.str(a.profile, "username");
        return user != null ? user : a.email();
    }

    private JsonObject friendEntry(Account a, int friendId) {
        JsonObject f = new JsonObject();
        f.addProperty("friend_id", friendId);
        f.addProperty("name", displayName(a));
        if (a.email() != null) {
            f.addProperty("email", a.email());
            f.addProperty("ehash", md5Hex(a.email().trim().toLowerCase(Locale.ROOT)));
        }
        f.addProperty("score", score(a));
        if (a.profile.has("gender")) f.add("gender", a.profile.get("gender"));
        if (a.profile.has("photo_url")) f.add("photo_url", a.profile.get("photo_url"));
        JsonArray badges = new JsonArray();
        List<JsonObject> list = badgeList(a);
        for (int i = Math.max(0, list.size() - 4); i < list.size(); i++) badges.add(list.get(i));
        f.add("badges", badges);
        return f;
    }

    private JsonObject friendLeaderboard(Account acc) {
        List<JsonObject> rows = new ArrayList<>();
        rows.add(friendEntry(acc, 0));
        for (String id : acc.friends) {
            Account f = accounts.get(id);
            if (f != null) rows.add(friendEntry(f, f.friendNumber));
        }
        rows.sort((x, y) -> Double.compare(y.get("score").getAsDouble(), x.get("score").getAsDouble()));
        JsonArray arr = new JsonArray();
        int rank = 0;
        double last = Double.NaN;
        for (int i = 0; i < rows.size(); i++) {
            double s = rows.get(i).get("score").getAsDouble();
            if (s != last) rank = i + 1;
            last = s;
            rows.get(i).addProperty("rank", rank);
            arr.add(rows.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("friends", arr);
        o.add("category_rankings", new JsonArray());
        return o;
    }

    /** The categories LeaderboardTabsFragment's tabs take, in order: the accounts of the user's province
     *  (profile key province), of the user's city (key city), and the user with the friends; without a
     *  province or city, that category holds the user alone. */
    private JsonObject evqLeaderboard(Account acc) {
        String province = Wire.str(acc.profile, "province");
        String city = Wire.str(acc.profile, "city");
        List<Account> inProvince = new ArrayList<>();
        List<Account> inCity = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a == acc || (province != null && province.equals(Wire.str(a.profile, "province")))) inProvince.add(a);
            if (a == acc || (city != null && city.equals(Wire.str(a.profile, "city")))) inCity.add(a);
        }
        List<Account> friends = new ArrayList<>();
        friends.add(acc);
        for (String id : acc.friends) if (accounts.containsKey(id)) friends.add(accounts.get(id));
        JsonArray categories = new JsonArray();
        categories.add(category(acc, province, inProvince, false, false));
        categories.add(category(acc, city, inCity, false, false));
        categories.add(category(acc, "Friends", friends, true, friends.size() == 1));
        JsonObject o = new JsonObject();
        o.add("categories", categories);
        return o;
    }

    /** One category: its scored members by score (equal scores share a rank), the user's own rank
     *  (none without a score), and the province of each row when the state column shows. */
    private JsonObject category(Account acc, String title, List<Account> members, boolean stateColumn, boolean inviteFriends) {
        List<Account> ranked = new ArrayList<>();
        for (Account a : members) if (score(a) >= 0) ranked.add(a);
        ranked.sort((x, y) -> Double.compare(score(y), score(x)));
        JsonArray top = new JsonArray();
        JsonObject own = new JsonObject();
        own.addProperty("name", displayName(acc));
        int rank = 0;
        for (int i = 0; i < ranked.size(); i++) {
            Account a = ranked.get(i);
            if (i == 0 || score(a) != score(ranked.get(i - 1))) rank = i + 1;
            JsonObject u = new JsonObject();
            u.addProperty("rank", String.valueOf(rank));
            u.addProperty("name", displayName(a));
            u.addProperty("score", String.format(Locale.US, "%.1f", score(a)));
            if (stateColumn && a.profile.has("province")) u.add("state", a.profile.get("province"));
            if (a == acc) {
                own = u.deepCopy();
                u.addProperty("is_you", true);
            }
            top.add(u);
        }
        JsonObject c = new JsonObject();
        c.add("top_users", top);
        c.add("user_rank", own);
        c.addProperty("nav_label", title);
        c.addProperty("title", title);
        c.addProperty("description", "");
        c.addProperty("display_state_column", stateColumn);
        c.addProperty("display_invite_friends", inviteFriends);
        return c;
    }

    private boolean addressedTo(Invite i, Account acc) {
        if (i.toEmail != null && i.toEmail.equalsIgnoreCase(acc.email())) return true;
        String mobile = Wire.str(acc.profile, "mobile");
        return i.toMobile != null && mobile != null && i.toMobile.replaceAll("[^0-9+]", "").equals(mobile.replaceAll("[^0-9+]", ""));
    }

    private JsonObject requestsReceived(Account acc) {
        JsonArray arr = new JsonArray();
        for (Invite i : invites) {
            if (!"PENDING".equals(i.state) || !addressedTo(i, acc)) continue;
            Account from = accounts.get(i.fromUserId);
            JsonObject r = new JsonObject();
            r.addProperty("from_email", from.email());
            r.addProperty("from_name", displayName(from));
            r.add("invite_date", Wire.date(i.dateMs));
            r.addProperty("invite_id", i.id);
            arr.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("requests_received", arr);
        return o;
    }

    private Invite findInvite(Account acc, JsonObject inv) throws ApiError {
        JsonElement id = inv.get("invite_id");
        String secret = Wire.str(inv, "invite_secret");
        for (Invite i : invites) {
            if (!"PENDING".equals(i.state)) continue;
            if (id != null && !id.isJsonNull() && i.id == id.getAsInt() && addressedTo(i, acc)) return i;
            if (secret != null && secret.equals(i.secret)) return i;
            if (secret != null && addressedTo(i, acc)) {
                Account from = accounts.get(i.fromUserId);
                if (secret.equalsIgnoreCase(from.email())) return i;
            }
        }
        throw new ApiError(Wire.BAD_REQUEST, "no such invitation");
    }

    private JsonObject acceptInvites(Account acc, JsonObject body) throws ApiError {
        for (JsonElement e : invitesOf(body)) {
            Invite i = findInvite(acc, e.getAsJsonObject());
            i.state = "ACCEPTED";
            if (!i.fromUserId.equals(acc.userId)) {
                acc.friends.add(i.fromUserId);
                accounts.get(i.fromUserId).friends.add(acc.userId);
            }
        }
        return requestsReceived(acc);
    }

    private JsonObject ignoreInvites(Account acc, JsonObject body) throws ApiError {
        for (JsonElement e : invitesOf(body)) findInvite(acc, e.getAsJsonObject()).state = "IGNORED";
        return requestsReceived(acc);
    }

    private static JsonArray invitesOf(JsonObject body) throws ApiError {
        if (!body.has("invites") || !body.get("invites").isJsonArray()) throw new ApiError(Wire.BAD_REQUEST, "invites required");
        return body.getAsJsonArray("invites");
    }

    private JsonObject inviteFriends(Account acc, JsonObject body) throws ApiError {
        if (!body.has("to") || !body.get("to").isJsonArray()) throw new ApiError(Wire.BAD_REQUEST, "to required");
        JsonArray sent = new JsonArray();
        JsonArray texts = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("to")) {
            JsonObject to = e.getAsJsonObject();
            String name = Wire.str(to, "name");
            String email = Wire.str(to, "email");
            String mobile = Wire.str(to, "mobile");
            if (email == null && mobile == null) throw new ApiError(Wire.BAD_REQUEST, "invitee needs email or mobile");
            Invite inv = new Invite(nextInviteId++, S3StandIn.randomHex(8), acc.userId, name, email, mobile,
                    System.currentTimeMillis());
            invites.add(inv);
            String text = displayName(acc) + " invites you to compare driving scores. Invitation code: " + inv.secret;
            if (email != null) outbox.send(email, "Invitation from " + displayName(acc), text);
            boolean registered = false;
            for (Account a : accounts.values()) if (addressedTo(inv, a)) registered = true;
            JsonObject s = new JsonObject();
            if (name != null) s.addProperty("to_name", name);
            if (email != null) s.addProperty("to_email", email);
            if (mobile != null) s.addProperty("to_mobile", mobile);
            s.add("invite_date", Wire.date(inv.dateMs));
            s.addProperty("invite_id", inv.id);
            s.addProperty("is_registered", registered);
            sent.add(s);
            if (mobile != null) {
                JsonObject t = new JsonObject();
                t.addProperty("mobile", mobile);
                t.addProperty("text", text);
                texts.add(t);
            }
        }
        JsonObject o = new JsonObject();
        o.add("requests_sent", sent);
        o.add("mobile_texts", texts);
        o.add("facebook_texts", new JsonArray());
        return o;
    }

    private JsonObject unreadMessages(Account acc, int since) {
        JsonArray arr = new JsonArray();
        for (JsonObject m : acc.messages) {
            if (m.get("_seq").getAsInt() > since) {
                JsonObject out = m.deepCopy();
                out.remove("_seq");
                arr.add(out);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("message_sequence", messageSequence);
        o.add("messages", arr);
        return o;
    }

    // ---- vehicles and tags

    private JsonObject vehiclesJson(Account acc) {
        JsonArray arr = new JsonArray();
        for (JsonObject v : acc.vehicles.values()) arr.add(v.deepCopy());
        JsonObject o = new JsonObject();
        o.add("vehicles", arr);
        return o;
    }

    private JsonObject upsertVehicle(Account acc, JsonObject body, boolean update) throws ApiError {
        String mac = Wire.str(body, "tag_mac_address");
        if (mac == null) throw new ApiError(Wire.BAD_REQUEST, "tag_mac_address required");
        mac = mac.toLowerCase(Locale.ROOT);
        Tag tag = tags.get(mac);
        if (tag == null) throw new ApiError(Wire.UNKNOWN_TAG, "unknown tag");
        if (tag.linkedUserId != null && !tag.linkedUserId.equals(acc.userId)) {
            // a tag another account has already linked (activated) to its vehicle cannot be added here
            if (!update) throw new ApiError(Wire.ALREADY_ACTIVATED, "tag already linked to another account's vehicle");
            throw new ApiError(Wire.NOT_YOUR_TAG, "tag belongs to another account");
        }
        JsonObject v = acc.vehicles.get(mac);
        if (update && v == null) throw new ApiError(Wire.NOT_YOUR_TAG, "tag is not linked to this account");
        if (v == null) {
            v = new JsonObject();
            v.addProperty("tag_mac_address", mac);
            for (String k : new String[] {"make", "model"}) if (tag.info.has(k)) v.add(k, tag.info.get(k));
            v.addProperty("vehicle_type", tag.info.has("vehicle_type") ? Wire.str(tag.info, "vehicle_type") : "CAR");
            v.addProperty("icon_id", tag.info.has("icon_id") ? tag.info.get("icon_id").getAsInt() : 0);
            acc.vehicles.put(mac, v);
            tag.linkedUserId = acc.userId;
        }
        if (body.has("nickname") && !body.get("nickname").isJsonNull()) v.add("nickname", body.get("nickname"));
        if (body.has("registration") && !body.get("registration").isJsonNull()) v.add("registration", body.get("registration"));
        return new JsonObject();
    }

    private JsonObject tagsLinkState(JsonObject body) throws ApiError {
        if (!body.has("tags") || !body.get("tags").isJsonArray() || body.getAsJsonArray("tags").size() == 0) {
            throw new ApiError(Wire.BAD_REQUEST, "tags required");
        }
        JsonArray arr = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("tags")) {
            String mac = e.getAsString().toLowerCase(Locale.ROOT);
            Tag t = tags.get(mac);
            JsonObject s = new JsonObject();
            s.addProperty("tag_mac_address", mac);
            s.addProperty("is_linked", t != null && t.linkedUserId != null);
            arr.add(s);
        }
        JsonObject o = new JsonObject();
        o.add("tags", arr);
        return o;
    }

    private JsonObject tagConnection(HttpExchange ex, Account acc, JsonObject body) throws ApiError {
        String mac = Wire.anyStr(body, "tag_mac_address");
        if (mac == null) throw new ApiError(Wire.BAD_REQUEST, "tag_mac_address required");
        record("register_tag_connection", ex, body);
        Tag tag = tags.computeIfAbsent(mac.toLowerCase(Locale.ROOT), Tag::new);
        JsonObject o = new JsonObject();
        JsonElement desired = tag.info.get("desired_firmware_version");
        JsonElement current = Wire.any(body, "current_firmware_version");
        if (desired != null && !desired.equals(current)) {
            o.add("desired_firmware_version", desired);
            if (tag.info.has("desired_firmware_image")) o.add("desired_firmware_image", tag.info.get("desired_firmware_image"));
            if (tag.info.has("desired_firmware_crc")) o.add("desired_firmware_crc", tag.info.get("desired_firmware_crc"));
        }
        o.add("missing_log_chunks", tag.missingLogChunks.deepCopy());
        return o;
    }

    private JsonObject tagLocation(HttpExchange ex, Account acc, JsonObject body) throws ApiError {
        if (Wire.anyStr(body, "tag_mac_address") == null) throw new ApiError(Wire.BAD_REQUEST, "tag_mac_address required");
        record("post_tag_location", ex, body);
        return new JsonObject();
    }

    private JsonObject emailSupport(HttpExchange ex, Account acc, JsonObject body) throws ApiError {
        String message = Wire.str(body, "message");
        if (message == null || message.trim().isEmpty()) throw new ApiError(Wire.BAD_REQUEST, "message required");
        record("email_support", ex, body);
        String from = Wire.str(body, "email") != null ? Wire.str(body, "email") : acc.email();
        outbox.send(supportAddress, "Support request from " + displayName(acc), "From: " + from + "\nUser: "
                + acc.userId + "\n\n" + message);
        return new JsonObject();
    }

    private void record(String call, HttpExchange ex, JsonObject body) {
        JsonObject r = body.deepCopy();
        r.addProperty("_user_id", Wire.header(ex, "X-Cmt-Userid"));
        r.addProperty("_device_id", Wire.header(ex, "X-Cmt-Deviceid"));
        r.addProperty("_ts", System.currentTimeMillis());
        posted.computeIfAbsent(call, k -> new ArrayList<>()).add(r);
    }

    // ------------------------------------------------------------------ HTTP: files

    private void vtrackSubmit(HttpExchange ex, byte[] raw) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            Wire.text(ex, 405, "POST only");
            return;
        }
        if (Wire.header(ex, "X-Cmt-Api-Key") == null || !apiKeyOk(ex)) {
            Wire.text(ex, 401, "bad api key");
            return;
        }
        String driveId = Wire.query(ex).get("driveid");
        if (driveId == null) {
            Wire.text(ex, 400, "driveid required");
            return;
        }
        synchronized (lock) {
            for (Upload u : uploads) {
                if (u.kind.equals("vtrack") && u.name.equals(driveId)) {
                    Wire.text(ex, 409, "already uploaded");
                    return;
                }
            }
            uploads.add(new Upload("vtrack", driveId, Wire.header(ex, "X-Cmt-Userid"), raw));
        }
        noteUpload(Wire.header(ex, "X-Cmt-Deviceid"));
        Wire.text(ex, 200, "ok");
    }

    private boolean apiKeyOk(HttpExchange ex) {
        synchronized (lock) {
            return requiredApiKey == null || requiredApiKey.equals(Wire.header(ex, "X-Cmt-Api-Key"));
        }
    }

    /** The log host: POST /VTrack/log?prefix=clog&timestamp=<ms>. */
    void logUpload(HttpExchange ex, byte[] raw) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            Wire.text(ex, 405, "POST only");
            return;
        }
        if (Wire.header(ex, "X-Cmt-Api-Key") == null || !apiKeyOk(ex)) {
            Wire.text(ex, 401, "bad api key");
            return;
        }
        Map<String, String> q = Wire.query(ex);
        synchronized (lock) {
            uploads.add(new Upload("log", q.get("prefix") + "." + q.get("timestamp"), Wire.header(ex, "X-Cmt-Userid"), raw));
        }
        Wire.text(ex, 200, "ok");
    }

    /** The upload proxy: POST /upload?filename=<ts>.bz2&token=<aws_token>; stores into the uploads bucket. */
    void proxyUpload(HttpExchange ex) throws IOException {
        byte[] raw = Wire.readBody(ex);
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/upload")) {
            Wire.text(ex, 404, "not found");
            return;
        }
        if (Wire.header(ex, "X-Cmt-Api-Key") == null || !apiKeyOk(ex)) {
            Wire.text(ex, 401, "bad api key");
            return;
        }
        Map<String, String> q = Wire.query(ex);
        String filename = q.get("filename");
        String token = q.get("token");
        String userId = Wire.header(ex, "X-Cmt-Userid");
        String deviceId = Wire.header(ex, "X-Cmt-Deviceid");
        if (filename == null || token == null || userId == null || deviceId == null || filename.contains("/")) {
            Wire.text(ex, 400, "filename, token, user and device required");
            return;
        }
        String key = userId + "/" + deviceId + "/" + filename;
        if (s3.exists(uploadsBucket(token), key)) {
            Wire.text(ex, 409, "already uploaded");
            return;
        }
        s3.putObject(uploadsBucket(token), key, raw, "application/octet-stream");
        synchronized (lock) {
            uploads.add(new Upload("proxy", key, userId, raw));
        }
        noteUpload(deviceId);
        Wire.text(ex, 200, "ok");
    }

    /** The store page: GET /store/apps/details?id=<package>&hl=..; shows the version set for the package. */
    void storePage(HttpExchange ex) throws IOException {
        Wire.readBody(ex);
        String pkg = Wire.query(ex).get("id");
        String version;
        synchronized (lock) {
            version = pkg == null ? null : storeVersions.get(pkg);
        }
        if (!ex.getRequestURI().getPath().equals("/store/apps/details") || version == null) {
            Wire.send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html><head><title>" + pkg + "</title></head><body>"
                + "<div class=\"details\"><div itemprop=\"name\">" + pkg + "</div>"
                + "<div itemprop=\"softwareVersion\"> " + version + " </div></div></body></html>";
        Wire.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    private Account account(String userId) {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null) throw new IllegalArgumentException("no account " + userId);
        return a;
    }

    private Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (email.equalsIgnoreCase(a.email())) return a;
        return null;
    }

    private static final Set<String> DATE_KEYS = new LinkedHashSet<>(java.util.Arrays.asList(
            "ts", "start_ts", "end_ts", "date", "message_date", "invite_date", "registration_date",
            "effective_date", "expiration_date"));

    /** Numbers under date keys (epoch ms, read as parseDate reads them) are written in the
     *  stand-in's date form; recursive. */
    static JsonObject normalizeDates(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (DATE_KEYS.contains(e.getKey()) && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                e.setValue(Wire.date(parseDate(v)));
            } else if (v.isJsonObject()) {
                normalizeDates(v.getAsJsonObject());
            } else if (v.isJsonArray()) {
                for (JsonElement x : v.getAsJsonArray()) if (x.isJsonObject()) normalizeDates(x.getAsJsonObject());
            }
        }
        return o;
    }

    /** Epoch ms from a number (a negative one counts back from now) or an ISO-8601 string. */
    static Long parseDate(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsLong() < 0 ? System.currentTimeMillis() + p.getAsLong() : p.getAsLong();
        String s = p.getAsString();
        for (String f : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"}) {
            SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date d = df.parse(s, new ParsePosition(0));
            if (d != null) return d.getTime();
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    static String md5Hex(String s) {
        byte[] d = S3StandIn.md5(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }
}
