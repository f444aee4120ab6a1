/*
 * Stand-in for Google Analytics' collection host (ssl.google-analytics.com), where the app's tracker
 * (the served Play services analytics) posts its hits: /batch with one hit a line, gzip'd when the
 * tracker compresses it, or /collect with one hit. Each hit is a measurement-protocol parameter
 * string (t=screenview&cd=..., t=event&ec=..&ea=..); it keeps each one, decoded, in order, and
 * answers 200 as the host does.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class AnalyticsStandIn {
    public static final String HOST = "ssl.google-analytics.com";

    private final List<Map<String, String>> hits = new ArrayList<>();

    void collect(HttpExchange ex) throws IOException {
        byte[] body = Wire.readBody(ex);
        if ("gzip".equalsIgnoreCase(Wire.header(ex, "Content-Encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                body = out.toByteArray();
            }
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.trim().isEmpty() && ex.getRequestURI().getRawQuery() != null) {
            text = ex.getRequestURI().getRawQuery();
        }
        synchronized (hits) {
            for (String line : text.split("\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Map<String, String> hit = new LinkedHashMap<>();
                for (String pair : line.trim().split("&")) {
                    int eq = pair.indexOf('=');
                    hit.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                hits.add(hit);
            }
        }
        // The real host answers /collect with a one-pixel GIF image; this sends an empty
        // text/plain body.
        Wire.send(ex, 200, "text/plain", new byte[0]);
    }

    /** The hits received so far, in order: each a map of the measurement-protocol parameters (t, cd, ec, ea, el...). */
    public List<Map<String, String>> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }
}
