/*
 * Gson TypeToken capturing the LocationTuple type, holding its owning DriveManager.
 */
package com.talvario.drivewell.service;

final class LocationTupleTypeToken extends com.google.gson.reflect.TypeToken < LocationTuple >{

    final DriveManager owner;

    LocationTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
