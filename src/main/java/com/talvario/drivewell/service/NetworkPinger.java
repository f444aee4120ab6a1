/*
 * Measures reachability by timing TCP connects at a rate set by the recording level. maybePing
 * starts a round once the driving or background period has passed since lastPingTime. startPing
 * reports a failed tuple to DriveManager at once when offline, or else runs PingTask on a new
 * thread. PingTask calls pingHost, stores the tuple in lastResult and posts PingResultPoster to
 * the handler, which delivers it to DriveManager.addPingTuple on the handler's thread. Until
 * loadConfig runs, the periods, deadline and count are all zero.
 */
package com.talvario.drivewell.service;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.NetworkPingTuple;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class NetworkPinger {
    SyncedClock timeSource;

    DriveManager callback;
    ConnectivityManager connectivityManager;
    PingResultPoster resultPoster;
    Handler handler;
    /**
     * Stamped when a round starts, not when it finishes, so the period is measured between starts.
     */
    long lastPingTime;
    PingTask pingTask;
    long drivingPeriodMs;
    long backgroundPeriodMs;
    int deadlineSec;
    int maxCount;
    private RecordingLevel recordingLevel;
    /**
     * Written by the ping thread in PingTask and read by PingResultPoster on the handler thread.
     */
    public NetworkPingTuple lastResult;

    final void loadConfig(SharedPreferences config) {
        synchronized (this) {
            backgroundPeriodMs = DriveWellConfiguration.getLongPref(config, 1800000L, "ping_period_background", "1800000");
            drivingPeriodMs = DriveWellConfiguration.getLongPref(config, 600000L, "ping_period_driving", "600000");
            deadlineSec = DriveWellConfiguration.getIntPref(config, 1, "ping_deadline_sec", "5");
            maxCount = DriveWellConfiguration.getIntPref(config, 5, "ping_max_count", "5");
        }
    }

    private boolean isConnected() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        boolean conn =  ni!=null && ni.isConnected();
        return conn;
    }

    /**
     * Returns the network type of the active connection
     */
    private int getNetworkType() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // Gives -1 when there is no active network, otherwise the ConnectivityManager type
        // constant.
        return (ni == null) ? -1 : ni.getType();
    }

    final void maybePing() {
        long now = timeSource.now();
        // With HIGH and the default 600000, a ping starts once more than ten minutes have passed.
        // Any other level, including null before setRecordingLevel, uses backgroundPeriodMs. The
        // strict comparison means exactly one period later does not yet ping.
        long deltaMs = (recordingLevel ==RecordingLevel.HIGH)? drivingPeriodMs:backgroundPeriodMs;
        if (now>lastPingTime+deltaMs) {
            startPing();
        }
    }

    final void startPing() {
        // it'll do the ping on a bg thread and post to the ui thread when that's complete
        lastPingTime = timeSource.now();
        boolean conn = isConnected();
        if (!conn) {
            // can't do the ping, so go ahead and post the message back right now.
            NetworkPingTuple failedPing = new NetworkPingTuple(false);
            callback.addPingTuple(failedPing);
        } else {
            new Thread(pingTask).start();
        }
    }

    /**
     * Does the ping.
     */
    final NetworkPingTuple pingHost(String host, int port, int timeoutSec, int count) {
        NetworkPingTuple networkPing = new NetworkPingTuple();
        networkPing.setStatus(false);

        if (isConnected()) {
            try {
                InetAddress ia = InetAddress.getByName(host);
                // The loop runs maxCount times, each on a fresh socket, recording the connect
                // duration as one RTT. A timeoutSec of 5 gives a 5000 ms connect timeout. Any
                // exception ends the loop, and RTTs already recorded remain.
                for (int i = 0; i < maxCount; i++) {
                    Socket oSocket = new Socket();
                    oSocket.setTcpNoDelay(true);
                    long start = timeSource.now();
                    oSocket.connect(new InetSocketAddress(ia, port), timeoutSec * 1000);
                    long delta = timeSource.now() - start;
                    networkPing.addRTT(delta);
                    oSocket.close();
                }
                networkPing.setStatus(true);
            } catch (UnknownHostException exception) {
                networkPing.setErrorMsg("UnknownHostException");
            } catch (SocketException exception) {
                networkPing.setErrorMsg("SocketException");
            } catch (IOException exception) {
                networkPing.setErrorMsg("IOException");
            } catch (Exception exception) {
            }
            // Status is true only when every connect succeeded; the error message records what failed.
            networkPing.setNwkType(getNetworkType());
        }
        return networkPing;
    }

    public void setRecordingLevel(RecordingLevel recordingLevel) {
        this.recordingLevel = recordingLevel;
    }
}
