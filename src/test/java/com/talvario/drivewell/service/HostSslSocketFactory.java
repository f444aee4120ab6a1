package com.talvario.drivewell.service;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Android's SSLCertificateSocketFactory as a device gives it: TLS sockets from the platform's own
 * provider. Robolectric's casts the JVM's Conscrypt sockets to the platform's socket class and
 * fails, so every HttpsURLConnection after the app installs this factory as the default would die.
 */
@Implements(SSLCertificateSocketFactory.class)
public class HostSslSocketFactory {
    private static SSLSocketFactory platform() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Implementation
    protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return platform().createSocket(socket, host, port, autoClose);
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        return platform().createSocket();
    }

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        return platform().createSocket(host, port);
    }

    @Implementation
    protected Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return platform().createSocket(host, port, localAddress, localPort);
    }

    @Implementation
    protected Socket createSocket(InetAddress address, int port) throws IOException {
        return platform().createSocket(address, port);
    }

    @Implementation
    protected Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return platform().createSocket(address, port, localAddress, localPort);
    }

    @Implementation
    protected String[] getDefaultCipherSuites() {
        return platform().getDefaultCipherSuites();
    }

    @Implementation
    protected String[] getSupportedCipherSuites() {
        return platform().getSupportedCipherSuites();
    }
}
