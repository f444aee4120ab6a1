package be.fleetanddrivercare.drivingapp.launcher;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android's SSLCertificateSocketFactory as the host gives it: the platform's TLS socket factory.
 * Robolectric's own wraps the JVM's Conscrypt sockets as Android's internal socket class, and every
 * connection that the app makes after it sets this factory as the default fails with a
 * ClassCastException.
 */
@Implements(SSLCertificateSocketFactory.class)
public class HostSslSocketFactory {

    @Implementation
    protected static SocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        return SSLSocketFactory.getDefault();
    }
}
