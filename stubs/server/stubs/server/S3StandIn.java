/*
 * Stand-in for Amazon S3 (the app's uploads bucket cmt-<aws_token>-mobile-uploads and results
 * bucket cmt-<backend>-mobile-results on s3.amazonaws.com): the served org.gaul:s3proxy, run on a
 * local plain-http port with an in-memory (or directory) store, virtual-host style under
 * s3.amazonaws.com, checking AWS V2/V4 signatures against the temporary credentials that the app
 * server stand-in issues through get_aws_tokens. The shared HTTPS front (TlsFront) hands every
 * connection for an S3 host on to it unchanged (Host header included, so signatures verify).
 */
package stubs.server;

import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;

import org.gaul.s3proxy.AccessGrant;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.blobstore.BlobStore;
import org.gaul.s3proxy.blobstore.domain.Blob;
import org.gaul.s3proxy.blobstore.domain.StorageMetadata;
import org.gaul.s3proxy.blobstore.options.CreateContainerOptions;
import org.gaul.s3proxy.blobstore.options.GetOptions;
import org.gaul.s3proxy.blobstore.options.ListContainerOptions;
import org.gaul.s3proxy.blobstore.options.PutOptions;
import org.gaul.s3proxy.nio2blob.FilesystemNio2BlobStore;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class S3StandIn implements AutoCloseable {
    /** The S3 host the app's SDK uses for us-east-1 (virtual-host style: <bucket>.s3.amazonaws.com). */
    public static final String S3_HOST = "s3.amazonaws.com";
    private static final String ROOT_IDENTITY = "standin-root";

    private final BlobStore store;
    private final S3Proxy proxy;
    private final String rootCredential;
    /** access key -> issued temporary credentials */
    private final Map<String, Credentials> issued = new ConcurrentHashMap<>();

    /** Temporary credentials as get_aws_tokens hands them out. */
    public static final class Credentials {
        public final String accessKey;
        public final String secretKey;
        public final String sessionToken;
        public final long expirationMs;
        public final String userId;

        Credentials(String accessKey, String secretKey, String sessionToken, long expirationMs, String userId) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
            this.expirationMs = expirationMs;
            this.userId = userId;
        }
    }

    /** @param dir null: in-memory store; otherwise objects are files under dir */
    S3StandIn(Path dir, String... buckets) throws Exception {
        if (dir == null) {
            store = new TransientNio2BlobStore();
        } else {
            Files.createDirectories(dir);
            store = new FilesystemNio2BlobStore(dir.toAbsolutePath().toString());
        }
        for (String bucket : buckets) {
            if (!store.containerExists(bucket)) store.createContainer(bucket, CreateContainerOptions.NONE);
        }
        rootCredential = randomHex(20);
        proxy = S3Proxy.builder()
                .blobStore(store)
                .endpoint(new URI("http://127.0.0.1:0"))
                .virtualHost(S3_HOST)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ROOT_IDENTITY, rootCredential)
                .ignoreUnknownHeaders(true)
                .build();
        // The locator reads only the access key, so the session token is never checked here, while
        // real S3 rejects temporary (ASIA) keys sent without their matching session token. The
        // container and blob arguments are ignored too, so any unexpired issued key reaches every
        // bucket and object, with no policy limiting it.
        proxy.setBlobStoreLocator((identity, container, blob) -> {
            if (ROOT_IDENTITY.equals(identity)) return new AccessGrant(rootCredential, store);
            Credentials c = identity == null ? null : issued.get(identity);
            if (c == null || c.expirationMs < System.currentTimeMillis()) return null;
            return new AccessGrant(c.secretKey, store);
        });
        proxy.start();
        for (int i = 0; i < 100 && !"STARTED".equals(proxy.getState()); i++) Thread.sleep(50);
    }

    /** The local plain-http port of s3proxy. */
    public int port() {
        return proxy.getPort();
    }

    /** Issues new temporary credentials for a user, valid for validMs. */
    Credentials issue(String userId, long validMs) {
        Credentials c = new Credentials("ASIA" + randomHex(8).toUpperCase(Locale.ROOT), randomHex(20),
                randomHex(32), System.currentTimeMillis() + validMs, userId);
        issued.put(c.accessKey, c);
        return c;
    }

    /** Stores an object; returns its ETag (hex MD5). */
    public String putObject(String bucket, String key, byte[] data, String contentType) {
        if (!store.containerExists(bucket)) store.createContainer(bucket, CreateContainerOptions.NONE);
        Blob blob = Blob.builder(key).payload(ByteSource.wrap(data)).contentLength(data.length)
                .contentMD5(HashCode.fromBytes(md5(data))).contentType(contentType).build();
        return store.putBlob(bucket, blob, PutOptions.NONE);
    }

    /** The object's bytes, or null when it does not exist. */
    public byte[] getObject(String bucket, String key) throws IOException {
        if (!store.blobExists(bucket, key)) return null;
        Blob blob = store.getBlob(bucket, key, GetOptions.NONE);
        if (blob == null) return null;
        try (InputStream in = blob.getPayload()) {
            return readAll(in);
        }
    }

    public boolean exists(String bucket, String key) {
        return store.containerExists(bucket) && store.blobExists(bucket, key);
    }

    /** The newest lastModified (ms) of the objects under a prefix, or 0. */
    public long lastModified(String bucket, String prefix) {
        long newest = 0;
        if (!store.containerExists(bucket)) return 0;
        String marker = null;
        do {
            Object page = store.list(bucket, new ListContainerOptions(null, marker, null, prefix));
            for (StorageMetadata md : entries(page)) {
                if (md.lastModified() != null && md.name() != null && md.name().startsWith(prefix)) {
                    newest = Math.max(newest, md.lastModified().getTime());
                }
            }
            marker = nextMarker(page);
        } while (marker != null);
        return newest;
    }

    // s3proxy's PageSet is a record; reached reflectively so that this file also compiles with --release 8
    @SuppressWarnings("unchecked")
    private static List<StorageMetadata> entries(Object pageSet) {
        try {
            return (List<StorageMetadata>) pageSet.getClass().getMethod("entries").invoke(pageSet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nextMarker(Object pageSet) {
        try {
            return (String) pageSet.getClass().getMethod("nextMarker").invoke(pageSet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for a Host that names S3 (s3.amazonaws.com, <bucket>.s3.amazonaws.com, s3-<region>...). */
    static boolean isS3Host(String host) {
        return host.equals(S3_HOST) || host.endsWith("." + S3_HOST)
                || (host.endsWith(".amazonaws.com") && (host.startsWith("s3-") || host.contains(".s3-")));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new java.security.SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    @Override
    public void close() throws Exception {
        proxy.stop();
        store.close();
    }
}
