package com.talvario.drivewell.common;

import com.talvario.drivewell.service.CLog;

// tracks seen tag connections, trip counts, and tag macs
public class BtTripID {
    /**
     * Remembers the tag connection this trip started with, so a later connection can be checked
     * against it.
     */
    String TAG = "BtTripID";

    private int tripNumber;
    private int connectionCount;
    public String macAddress;

    public BtTripID() {
        clear();
    }

    /**
     * checks whether this new connection matches the one i have on file
     *
     * @return boolean - if this new connection matches what i have or not
     */
    public synchronized boolean doesMatch( TagStatus status ) {
        boolean isOK = true; //innocent until proven guilty
        if ( tripNumber != status.getTripCount() ) {
            CLog.w( TAG, "New connection has mismatched trip count: " + tripNumber + " <> " + status.getTripCount() );
            isOK = false;
        }

        // A null MAC on file matches only a null MAC on the new connection.
        if ( macAddress == null ? status.tagMacAddress != null : !macAddress.equals( status.tagMacAddress ) ) {
            CLog.w( TAG, "New connection has mismatched mac address: " + macAddress + " <> " + status.tagMacAddress );
            isOK = false;
        }

        return isOK;
    }

    public synchronized void set( TagStatus status ) {
        tripNumber = status.getTripCount();
        macAddress = status.tagMacAddress;
        connectionCount = status.getCountConnections();
    }

    public synchronized void clear() {
        tripNumber = 0;
        connectionCount = 0;
        macAddress = null;
    }

    /**
     * No MAC on file is treated as no trip recorded, whatever the counters hold.
     */
    public synchronized boolean isNull() {
        return ( macAddress == null );
    }

    public synchronized String getMac() {
        return macAddress;
    }

    public synchronized int getTripNumber() {
        return tripNumber;
    }

    public synchronized int getCountConnections() {
        return connectionCount;
    }

}
