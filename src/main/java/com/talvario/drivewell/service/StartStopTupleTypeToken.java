/*
 * Gson TypeToken capturing the StartStopTuple type, holding its owning DriveManager.
 */
package com.talvario.drivewell.service;

final class StartStopTupleTypeToken extends com.google.gson.reflect.TypeToken < StartStopTuple >{

    final DriveManager owner;

    StartStopTupleTypeToken(DriveManager drivemanager)
    {
        owner = drivemanager;
    }
}
