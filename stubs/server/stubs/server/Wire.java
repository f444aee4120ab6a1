/*
 * Stand-in infrastructure (test-side): HTTP and JSON helpers shared by the stand-in servers
 * (request body, query, JSON answers, the app server's error body, the wire form of dates).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Wire {
    static final Gson GSON = new Gson();

    private Wire() {
    }

    /**
     * Dates the stand-in writes itself (registration, expiry, invites, token expiry...).
     * System property standin.dates: "seconds" (default, the app's form: unix seconds with the milliseconds as fraction), "iso" (e.g. 2026-01-02T03:04:05.678Z) or "millis".
     */
    static JsonElement date(long ms) {
        String style = System.getProperty("standin.dates", "seconds");
        if ("millis".equals(style)) return new com.google.gson.JsonPrimitive(ms);
        if ("seconds".equals(style)) return new com.google.gson.JsonPrimitive(java.math.BigDecimal.valueOf(ms, 3));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new com.google.gson.JsonPrimitive(f.format(new Date(ms)));
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** The body as a JSON object; an empty body is {}; anything else that is not an object gives null. */
    static JsonObject jsonBody(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Query parameters; the app sends them unescaped, decoding is tolerant. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignored) {
                // keep the raw value
            }
            out.put(k, v);
        }
        return out;
    }

    static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null || v.isEmpty() ? null : v;
    }

    /** Host without port, lower case. */
    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        int c = h.lastIndexOf(':');
        if (c > 0 && h.indexOf(']') < c) h = h.substring(0, c);
        return h.toLowerCase(Locale.ROOT);
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if ("HEAD".equals(ex.getRequestMethod()) || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Error codes of the app's AppServerErrorCode (int on the wire). */
    static final int ALREADY_REGISTERED = 1, TOO_MANY_REQUESTS = 2, ACCOUNT_NOT_FOUND = 3, AUTH_CODE_EXPIRED = 4,
            WRONG_AUTH_CODE = 5, UNIQUENESS_FAILURE = 7, BAD_REQUEST = 8, NOT_AUTHORIZED = 10, NOT_SUPPORTED = 11,
            INTERNAL_ERROR = 12, INVALID_REG_TOKEN = 19, ALREADY_ACTIVATED = 24, INVALID_ENROLLMENT = 25, WRONG_APP = 26,
            TRIAL_EXPIRED = 27, NOT_YOUR_TAG = 28, UNKNOWN_TAG = 29;

    /** Thrown by an endpoint to answer with the app server's error body. */
    static final class ApiError extends Exception {
        final int status;
        final int code;
        final String[] conflictFields;

        ApiError(int status, int code, String message, String... conflictFields) {
            super(message);
            this.status = status;
            this.code = code;
            this.conflictFields = conflictFields;
        }

        ApiError(int code, String message, String... conflictFields) {
            this(400, code, message, conflictFields);
        }

        JsonObject body() {
            JsonObject o = new JsonObject();
            o.addProperty("error_code", code);
            o.addProperty("error_message", getMessage());
            o.addProperty("error_details", getMessage());
            if (conflictFields != null && conflictFields.length > 0) {
                JsonObject info = new JsonObject();
                JsonArray arr = new JsonArray();
                for (String f : conflictFields) arr.add(f);
                info.add("conflict_fields", arr);
                o.add("error_info", info);
            }
            return o;
        }
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Reads a snake_case key, or its camelCase form (the service side's naming is not settled). */
    static JsonElement any(JsonObject o, String snake) {
        if (o == null) return null;
        if (o.has(snake) && !o.get(snake).isJsonNull()) return o.get(snake);
        StringBuilder camel = new StringBuilder();
        boolean up = false;
        for (char c : snake.toCharArray()) {
            if (c == '_') {
                up = true;
            } else {
                camel.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        JsonElement e = o.get(camel.toString());
        return e == null || e.isJsonNull() ? null : e;
    }

    static String anyStr(JsonObject o, String snake) {
        JsonElement e = any(o, snake);
        return e == null ? null : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }
}
