/*
 * Stand-in infrastructure (test-side): the HTTPS side of the stand-in hosts. It terminates TLS on the
 * loopback address (port 443) with the stand-ins' certificate and passes the decrypted bytes,
 * unchanged, to a plain-http backend chosen by the Host header of the connection's first request:
 * S3 names go to s3proxy, every other name to the stand-ins' own HttpServer (which then dispatches
 * on the Host header itself). Clients keep one connection per host, so later requests on the same
 * connection go to the same backend.
 * Bytes pass unchanged so that S3 answers keep their header spelling (the AWS SDK 2.2.22 looks up
 * "ETag" case-sensitively, while the JDK HttpServer would send "Etag").
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

final class TlsFront implements AutoCloseable {
    private final SSLServerSocket serverSocket;
    private final ExecutorService executor;
    private final IntSupplier s3Port;
    private final IntSupplier plainPort;
    private final BiConsumer<String, String> s3Log;
    private volatile boolean closed;

    TlsFront(SSLContext ctx, int port, ExecutorService executor, IntSupplier s3Port, IntSupplier plainPort,
             BiConsumer<String, String> s3Log) throws IOException {
        this.executor = executor;
        this.s3Port = s3Port;
        this.plainPort = plainPort;
        this.s3Log = s3Log;
        // a loopback address of its own (standin.address), so that builds side by side don't meet on port 443
        InetAddress loopback = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        s.setReuseAddress(true);
        try {
            s.bind(new InetSocketAddress(loopback, port), 50);
        } catch (BindException e) {
            System.err.println("stand-in servers: port " + port + " not available (" + e + "), using an ephemeral port");
            s.close();
            s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
            s.bind(new InetSocketAddress(loopback, 0), 50);
        }
        serverSocket = s;
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-tls-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = serverSocket.accept();
                executor.execute(() -> serve((SSLSocket) client));
            } catch (IOException e) {
                if (!closed) System.err.println("stand-in servers: accept: " + e);
            } catch (RuntimeException e) {
                if (!closed) System.err.println("stand-in servers: accept: " + e);
                return;
            }
        }
    }

    private void serve(SSLSocket client) {
        try {
            client.startHandshake();
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0;
            while (state < 4 && head.size() < 65536) {
                int c = in.read();
                if (c < 0) {
                    close(client);
                    return;
                }
                head.write(c);
                state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : (c == '\r' ? 1 : 0);
            }
            String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            // The backend is chosen once per connection, from the first request's Host. Later
            // requests on that connection go to the same backend whatever Host they name, unlike
            // separate real hosts.
            String host = hostOf(text);
            boolean s3 = S3StandIn.isS3Host(host);
            if (s3) s3Log.accept(host, text.substring(0, Math.max(0, text.indexOf("\r\n"))));
            int backendPort = s3 ? s3Port.getAsInt() : plainPort.getAsInt();
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
            backend.setTcpNoDelay(true);
            backend.getOutputStream().write(head.toByteArray());
            backend.getOutputStream().flush();
            executor.execute(() -> pump(backend, client, true));
            pump(client, backend, false);
        } catch (IOException | RuntimeException e) {
            // also a late request reaching servers already closed (no backend port any more)
            close(client);
        }
    }

    /** The Host header's name, lower case, without port. */
    private static String hostOf(String head) {
        for (String line : head.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase("Host")) {
                String h = line.substring(c + 1).trim().toLowerCase(Locale.ROOT);
                int p = h.lastIndexOf(':');
                return p > 0 && h.indexOf(']') < p ? h.substring(0, p) : h;
            }
        }
        return "";
    }

    /** Copies from one socket to the other; the end of the client's data half-closes the backend. */
    private static void pump(Socket from, Socket to, boolean closeBoth) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            if (closeBoth) {
                close(from);
                close(to);
            } else {
                try {
                    to.shutdownOutput();
                } catch (IOException | UnsupportedOperationException e) {
                    close(to);
                }
            }
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException | RuntimeException ignored) {
            // already closed
        }
    }
}
