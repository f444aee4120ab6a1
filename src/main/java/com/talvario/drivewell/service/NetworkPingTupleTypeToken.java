/*
 * Gson TypeToken capturing the common NetworkPingTuple type for serialization, holding its owning
 * DriveManager.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.NetworkPingTuple;

final class NetworkPingTupleTypeToken extends com.google.gson.reflect.TypeToken < NetworkPingTuple >{

    final DriveManager owner;

    NetworkPingTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
