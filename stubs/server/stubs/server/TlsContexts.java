/*
 * Stand-in infrastructure (test-side): the TLS server context for the stand-in servers that
 * replace the app's remote hosts. Key material comes from the system properties
 * test.tls.keystore (PKCS12) and test.tls.password. Under Robolectric, Conscrypt is security
 * provider #1 and breaks SunJSSE's server engine the first time it is built; so the context is
 * either Conscrypt's own, or SunJSSE warmed up once while Conscrypt is out of the provider list.
 */
package stubs.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

final class TlsContexts {
    private TlsContexts() {
    }

    static KeyManagerFactory keyManagers() throws Exception {
        String path = System.getProperty("test.tls.keystore");
        String pass = System.getProperty("test.tls.password");
        if (path == null || pass == null) {
            throw new IllegalStateException("system properties test.tls.keystore and test.tls.password are required");
        }
        char[] password = pass.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        return kmf;
    }

    /** The server context: Conscrypt's when it is installed (Robolectric), otherwise SunJSSE. */
    static SSLContext serverContext() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            SSLContext ctx = SSLContext.getInstance("TLS", conscrypt);
            ctx.init(keyManagers().getKeyManagers(), null, null);
            return ctx;
        }
        return jdkContext(conscrypt);
    }

    private static SSLContext jdkContext(Provider conscrypt) throws Exception {
        int position = 1 + Arrays.asList(Security.getProviders()).indexOf(conscrypt);
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        try {
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(keyManagers().getKeyManagers(), null, null);
            SSLEngine engine = ctx.createSSLEngine();
            engine.setUseClientMode(false);
            engine.beginHandshake();
            return ctx;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
        }
    }
}
