/*
 * Stand-in for every remote host the app talks to, behind one HTTPS listener on the loopback address,
 * port 443 (the names reach it through a hosts file, -Djdk.net.hosts.file). TlsFront ends TLS and
 * passes S3 names (by SNI) to s3proxy as they are; everything else goes to a plain JDK HttpServer
 * on an ephemeral loopback port that dispatches on the Host header to
 *   - the app server (mobile[-<backend>].drive-service.example, and the defaults api.service.example
 *     and server.example): AppServerStandIn;
 *   - the log host (log.service.example, mobile-log.drive-service.example): AppServerStandIn.logUpload;
 *   - the upload proxy (mobile-proxy.uploads.example): AppServerStandIn.proxyUpload;
 *   - the store page (play.google.com): AppServerStandIn.storePage;
 *   - Google Analytics' collection host (ssl.google-analytics.com): AnalyticsStandIn;
 *   - S3 (s3.amazonaws.com, <bucket>.s3.amazonaws.com, s3-<region>.amazonaws.com): S3StandIn (s3proxy).
 * The entry point for the launcher and the tests: start(...), close(), and accessors for the
 * outbox (mail), the app server's inputs and kept data, and the S3 store.
 *
 * System properties: test.tls.keystore / test.tls.password (required), standin.backend (default dev),
 * standin.aws_token (default = backend), standin.port (default 443), standin.outbox (mail file,
 * default target/standin-outbox.txt; empty: memory only),
 * standin.data (JSON input file, see AppServerStandIn.load), standin.s3dir (file store; default memory),
 * standin.dates (iso|millis|seconds).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServers implements AutoCloseable {
    public static final String PROXY_HOST = "mobile-proxy.uploads.example";
    public static final String STORE_HOST = "play.google.com";
    public static final String APP_DOMAIN = "drive-service.example";

    /** Settings of one start. */
    public static final class Options {
        public String backend = System.getProperty("standin.backend", "dev");
        public String awsToken = System.getProperty("standin.aws_token");
        public int port = Integer.getInteger("standin.port", 443);
        public Path outboxFile = path(System.getProperty("standin.outbox", "target/standin-outbox.txt"));
        public Path dataFile = path(System.getProperty("standin.data"));
        public Path s3Dir = path(System.getProperty("standin.s3dir"));

        private static Path path(String s) {
            return s == null || s.isEmpty() ? null : Paths.get(s);
        }
    }

    private final Options options;
    private final Outbox outbox;
    private final S3StandIn s3;
    private final AppServerStandIn app;
    private final AnalyticsStandIn analytics = new AnalyticsStandIn();
    private final HttpServer server;
    private final TlsFront front;
    private final ExecutorService executor;
    private final List<String> requestLog = new ArrayList<>();

    private StandInServers(Options options) throws Exception {
        this.options = options;
        String awsToken = awsToken();
        outbox = new Outbox(options.outboxFile);
        s3 = new S3StandIn(options.s3Dir, "cmt-" + awsToken + "-mobile-uploads", "cmt-" + options.backend + "-mobile-results");
        app = new AppServerStandIn(outbox, s3, options.backend, awsToken);
        if (options.dataFile != null) app.load(options.dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        front = new TlsFront(TlsContexts.serverContext(), options.port, executor, s3::port,
                () -> server.getAddress().getPort(), this::logS3);
    }

    /** Starts the servers with the settings from system properties. */
    public static StandInServers start() throws Exception {
        return new StandInServers(new Options());
    }

    public static StandInServers start(Options options) throws Exception {
        return new StandInServers(options);
    }

    private String awsToken() {
        return options.awsToken != null ? options.awsToken : options.backend;
    }

    /** The app server: inputs (putDrive, putBadge, createAccount, load...) and what it kept. */
    public AppServerStandIn appServer() {
        return app;
    }

    /** Mail the servers sent (login PINs, invitations, support mail). */
    public Outbox outbox() {
        return outbox;
    }

    /** The analytics hits the app's tracker posted. */
    public AnalyticsStandIn analytics() {
        return analytics;
    }

    public S3StandIn s3() {
        return s3;
    }

    public String uploadsBucket() {
        return "cmt-" + awsToken() + "-mobile-uploads";
    }

    /** "METHOD host path -> status" for every request served, in order (S3: the first request line of each connection). */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** How many requests to the app server's /mobile/v3/<call> were answered with this status. */
    public int answered(String call, int status) {
        int n = 0;
        for (String l : requestLog()) if (l.matches("\\w+ [^/]+/mobile/v3/" + call + "(\\?\\S*)? -> " + status)) n++;
        return n;
    }

    private void logS3(String host, String requestLine) {
        synchronized (requestLog) {
            requestLog.add(requestLine.replaceFirst(" ", " " + host) + " (s3proxy)");
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = Wire.host(ex);
        try {
            // An S3 name that reaches this server directly gets 421 and nothing is stored, unlike
            // real S3; S3 traffic is served only when it arrives through TlsFront.
            if (S3StandIn.isS3Host(host)) {
                Wire.text(ex, 421, "S3 requests are served through the TLS front");
            } else if (host.equals(PROXY_HOST)) {
                app.proxyUpload(ex);
            } else if (host.equals(STORE_HOST)) {
                app.storePage(ex);
            } else if (host.equals(AnalyticsStandIn.HOST)) {
                analytics.collect(ex);
            } else if (host.equals("log.service.example") || host.equals("mobile-log." + APP_DOMAIN)) {
                app.logUpload(ex, Wire.readBody(ex));
            } else {
                app.handle(ex);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("stand-in servers: " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + ": " + e);
            try {
                Wire.text(ex, 500, String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                ex.close();
            }
        } finally {
            synchronized (requestLog) {
                requestLog.add(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + ex.getResponseCode());
            }
        }
    }

    @Override
    public void close() {
        front.close();
        server.stop(0);
        executor.shutdownNow();
        try {
            s3.close();
        } catch (Exception e) {
            System.err.println("stand-in servers: s3proxy stop: " + e);
        }
    }
}
