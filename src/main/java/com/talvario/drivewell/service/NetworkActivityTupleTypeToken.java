/*
 * Gson TypeToken capturing the NetworkActivityTuple type for serialization, holding its owning
 * DriveManager.
 */
package com.talvario.drivewell.service;

final class NetworkActivityTupleTypeToken extends com.google.gson.reflect.TypeToken < NetworkActivityTuple >
{

    final DriveManager owner;

    NetworkActivityTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
