/*
 * Gson TypeToken capturing the common NetworkStateTuple type for serialization, holding its owning
 * DriveManager.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.NetworkStateTuple;

final class NetworkStateTupleTypeToken extends com.google.gson.reflect.TypeToken < NetworkStateTuple >{

    final DriveManager owner;

    NetworkStateTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
